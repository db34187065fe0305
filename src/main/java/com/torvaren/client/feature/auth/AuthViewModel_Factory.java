/*
 * Produces AuthViewModel objects from three providers: the auth repository, the Google sign-in
 * helper and the OAuth configuration. Each get() resolves all three and hands them to the
 * constructor through newInstance.
 */
package com.torvaren.client.feature.auth;

import com.torvaren.client.core.domain.OAuthConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> repoProvider;

  private final Provider<GoogleSignInHelper> googleProvider;

  private final Provider<OAuthConfig> oauthConfigProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> repoProvider,
      Provider<GoogleSignInHelper> googleProvider, Provider<OAuthConfig> oauthConfigProvider) {
    this.repoProvider = repoProvider;
    this.googleProvider = googleProvider;
    this.oauthConfigProvider = oauthConfigProvider;
  }

  @Override
  public AuthViewModel get() {
    // Nothing is cached here, so two get() calls build two separate view models.
    return newInstance(repoProvider.get(), googleProvider.get(), oauthConfigProvider.get());
  }

  /**
   * create() only stores the providers; none of them is resolved until get() runs.
   */
  public static AuthViewModel_Factory create(Provider<AuthRepository> repoProvider,
      Provider<GoogleSignInHelper> googleProvider, Provider<OAuthConfig> oauthConfigProvider) {
    return new AuthViewModel_Factory(repoProvider, googleProvider, oauthConfigProvider);
  }

  public static AuthViewModel newInstance(AuthRepository repo, GoogleSignInHelper google,
      OAuthConfig oauthConfig) {
    return new AuthViewModel(repo, google, oauthConfig);
  }
}
