/*
 * Exposes NetworkModule's provideOkHttp to Dagger, assembling an OkHttpClient from five
 * collaborators: the auth, device-country and offline-response interceptors, the token
 * authenticator and the HTTP logger. The factory holds one provider per collaborator, resolves all
 * five on each get and passes them to the module's INSTANCE, which does the actual client
 * configuration. A null client from the module is turned into an exception rather than handed on.
 */
package com.torvaren.client.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<AuthInterceptor> authProvider;

  private final Provider<DeviceCountryInterceptor> countryProvider;

  private final Provider<OfflineResponseInterceptor> offlineProvider;

  private final Provider<TokenAuthenticator> authenticatorProvider;

  private final Provider<HttpLoggingInterceptor> loggerProvider;

  public NetworkModule_ProvideOkHttpFactory(Provider<AuthInterceptor> authProvider,
      Provider<DeviceCountryInterceptor> countryProvider,
      Provider<OfflineResponseInterceptor> offlineProvider,
      Provider<TokenAuthenticator> authenticatorProvider,
      Provider<HttpLoggingInterceptor> loggerProvider) {
    this.authProvider = authProvider;
    this.countryProvider = countryProvider;
    this.offlineProvider = offlineProvider;
    this.authenticatorProvider = authenticatorProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public OkHttpClient get() {
    // All five providers are resolved before the module call, left to right in parameter order; an
    // exception from any of them aborts the build before the module runs.
    return provideOkHttp(authProvider.get(), countryProvider.get(), offlineProvider.get(), authenticatorProvider.get(), loggerProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(Provider<AuthInterceptor> authProvider,
      Provider<DeviceCountryInterceptor> countryProvider,
      Provider<OfflineResponseInterceptor> offlineProvider,
      Provider<TokenAuthenticator> authenticatorProvider,
      Provider<HttpLoggingInterceptor> loggerProvider) {
    return new NetworkModule_ProvideOkHttpFactory(authProvider, countryProvider, offlineProvider, authenticatorProvider, loggerProvider);
  }

  public static OkHttpClient provideOkHttp(AuthInterceptor auth, DeviceCountryInterceptor country,
      OfflineResponseInterceptor offline, TokenAuthenticator authenticator,
      HttpLoggingInterceptor logger) {
    // Throws when the module yields null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(auth, country, offline, authenticator, logger));
  }
}
