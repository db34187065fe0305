/*
 * Creates GoogleSignInHelper instances from an OAuthConfig provider. The config is resolved on
 * each get() and passed to the helper's constructor via newInstance.
 */
package com.torvaren.client.feature.auth;

import com.torvaren.client.core.domain.OAuthConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GoogleSignInHelper_Factory implements Factory<GoogleSignInHelper> {
  private final Provider<OAuthConfig> configProvider;

  public GoogleSignInHelper_Factory(Provider<OAuthConfig> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public GoogleSignInHelper get() {
    return newInstance(configProvider.get());
  }

  public static GoogleSignInHelper_Factory create(Provider<OAuthConfig> configProvider) {
    return new GoogleSignInHelper_Factory(configProvider);
  }

  /**
   * Usable directly when a config is already at hand, without going through a provider.
   */
  public static GoogleSignInHelper newInstance(OAuthConfig config) {
    return new GoogleSignInHelper(config);
  }
}
