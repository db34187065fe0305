/*
 * Exposes NetworkModule's provideRetrofit to Dagger: on each get it resolves the OkHttpClient, the
 * kotlinx Json instance and the BaseUrlProvider, then lets the module combine them into a
 * Retrofit. A Retrofit is in turn the sole input of the ClientApi factory, so this step sits
 * between the HTTP client and the API interface.
 */
package com.torvaren.client.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<BaseUrlProvider> baseUrlProvider;

  public NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(clientProvider.get(), jsonProvider.get(), baseUrlProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider, Provider<BaseUrlProvider> baseUrlProvider) {
    return new NetworkModule_ProvideRetrofitFactory(clientProvider, jsonProvider, baseUrlProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient client, Json json, BaseUrlProvider baseUrl) {
    // A null Retrofit from the module raises an exception here instead of reaching consumers.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client, json, baseUrl));
  }
}
