/*
 * Declares an empty final class that cannot be subclassed and holds no members.
 */
package org.amnezia.awg.backend;

public final class AbstractBackendBackport {
}
