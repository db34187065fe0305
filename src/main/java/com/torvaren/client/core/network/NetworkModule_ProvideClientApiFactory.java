/*
 * Exposes NetworkModule's provideClientApi to Dagger: get resolves the Retrofit dependency, lets
 * the module's single INSTANCE build the ClientApi from it, and rejects a null result.
 */
package com.torvaren.client.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideClientApiFactory implements Factory<ClientApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideClientApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ClientApi get() {
    return provideClientApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideClientApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideClientApiFactory(retrofitProvider);
  }

  public static ClientApi provideClientApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module returns null, so consumers never receive a
    // null ClientApi.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideClientApi(retrofit));
  }
}
