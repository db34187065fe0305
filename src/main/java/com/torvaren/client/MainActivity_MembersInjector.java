/*
 * Fills MainActivity's systemPushNotifier field. injectMembers asks the held provider for a value
 * on each call and passes it to the static setter, which assigns the field directly, so that field
 * has to stay reachable from this package.
 */
package com.torvaren.client;

import com.torvaren.client.feature.notifications.SystemPushNotifier;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SystemPushNotifier> systemPushNotifierProvider;

  public MainActivity_MembersInjector(Provider<SystemPushNotifier> systemPushNotifierProvider) {
    this.systemPushNotifierProvider = systemPushNotifierProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<SystemPushNotifier> systemPushNotifierProvider) {
    return new MainActivity_MembersInjector(systemPushNotifierProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The provider is read here at injection time, not in the constructor.
    injectSystemPushNotifier(instance, systemPushNotifierProvider.get());
  }

  public static void injectSystemPushNotifier(MainActivity instance,
      SystemPushNotifier systemPushNotifier) {
    instance.systemPushNotifier = systemPushNotifier;
  }
}
