/*
 * Empty final class with no members, fields or methods.
 */
package com.torvaren.client;

public final class App_ComponentTreeDeps {

}
