/*
 * Supplies the OAuthConfig produced by OAuthModule.INSTANCE through one shared, stateless factory
 * instance; get() and the static provideOAuthConfig() both end up calling the module.
 */
package com.torvaren.client.di;

import com.torvaren.client.core.domain.OAuthConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OAuthModule_ProvideOAuthConfigFactory implements Factory<OAuthConfig> {
  @Override
  public OAuthConfig get() {
    return provideOAuthConfig();
  }

  public static OAuthModule_ProvideOAuthConfigFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * checkNotNullFromProvides throws if the module returns null, so callers never receive a null
   * config.
   */
  public static OAuthConfig provideOAuthConfig() {
    return Preconditions.checkNotNullFromProvides(OAuthModule.INSTANCE.provideOAuthConfig());
  }

  private static final class InstanceHolder {
    private static final OAuthModule_ProvideOAuthConfigFactory INSTANCE = new OAuthModule_ProvideOAuthConfigFactory();
  }
}
