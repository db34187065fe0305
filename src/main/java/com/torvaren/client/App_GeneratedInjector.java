/*
 * Interface whose one method lets a component inject dependencies into an App.
 */
package com.torvaren.client;

public interface App_GeneratedInjector {
  void injectApp(App app);
}
