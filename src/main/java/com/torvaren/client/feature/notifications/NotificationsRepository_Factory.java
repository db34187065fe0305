/*
 * Builds NotificationsRepository objects for Dagger from three providers: client API, token store
 * and base-URL source. create stores the providers without resolving them. get() resolves each one
 * once per call and passes the values to newInstance, which invokes the repository constructor
 * directly. newInstance can also be used on its own when the dependencies are already at hand.
 */
package com.torvaren.client.feature.notifications;

import com.torvaren.client.core.network.BaseUrlProvider;
import com.torvaren.client.core.network.ClientApi;
import com.torvaren.client.core.storage.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NotificationsRepository_Factory implements Factory<NotificationsRepository> {
  private final Provider<ClientApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<BaseUrlProvider> baseUrlProvider;

  public NotificationsRepository_Factory(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public NotificationsRepository get() {
    // No repository is cached here, so every get() returns a new NotificationsRepository. Only the
    // scoping of the binding that uses this factory can make instances shared.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), baseUrlProvider.get());
  }

  public static NotificationsRepository_Factory create(Provider<ClientApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    return new NotificationsRepository_Factory(apiProvider, tokenStoreProvider, baseUrlProvider);
  }

  public static NotificationsRepository newInstance(ClientApi api, TokenStore tokenStore,
      BaseUrlProvider baseUrl) {
    return new NotificationsRepository(api, tokenStore, baseUrl);
  }
}
