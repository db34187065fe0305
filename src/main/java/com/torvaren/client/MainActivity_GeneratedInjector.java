/*
 * Interface through which the activity component injects a MainActivity.
 */
package com.torvaren.client;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
