/*
 * Exposes NetworkModule's provideHttpLogger to Dagger as a dependency-free factory; one shared
 * factory instance is used, and each get asks the module for a logging interceptor, failing on
 * null.
 */
package com.torvaren.client.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideHttpLoggerFactory implements Factory<HttpLoggingInterceptor> {
  @Override
  public HttpLoggingInterceptor get() {
    return provideHttpLogger();
  }

  public static NetworkModule_ProvideHttpLoggerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpLoggingInterceptor provideHttpLogger() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideHttpLogger());
  }

  /**
   * Created lazily on the first call to create.
   */
  private static final class InstanceHolder {
    private static final NetworkModule_ProvideHttpLoggerFactory INSTANCE = new NetworkModule_ProvideHttpLoggerFactory();
  }
}
