/*
 * Constructs SystemPushNotifier from an Android Context and a NotificationsRepository, each taken
 * from its own provider. get() resolves both on every call and delegates to newInstance, which
 * calls the constructor. create only wraps the providers and resolves nothing.
 */
package com.torvaren.client.feature.notifications;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SystemPushNotifier_Factory implements Factory<SystemPushNotifier> {
  private final Provider<Context> contextProvider;

  private final Provider<NotificationsRepository> repoProvider;

  public SystemPushNotifier_Factory(Provider<Context> contextProvider,
      Provider<NotificationsRepository> repoProvider) {
    this.contextProvider = contextProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public SystemPushNotifier get() {
    // The Context is requested before the repository, and both are requested anew on every call.
    // Whether the instances are shared depends on how the providers are scoped, not on this
    // factory.
    return newInstance(contextProvider.get(), repoProvider.get());
  }

  public static SystemPushNotifier_Factory create(Provider<Context> contextProvider,
      Provider<NotificationsRepository> repoProvider) {
    return new SystemPushNotifier_Factory(contextProvider, repoProvider);
  }

  public static SystemPushNotifier newInstance(Context context, NotificationsRepository repo) {
    return new SystemPushNotifier(context, repo);
  }
}
