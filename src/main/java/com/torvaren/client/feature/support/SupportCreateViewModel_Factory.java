/*
 * Builds SupportCreateViewModel objects for Dagger from one SupportRepository provider. get()
 * reads the provider and passes the result to newInstance, which calls the constructor, so each
 * get() call yields a new view model.
 */
package com.torvaren.client.feature.support;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SupportCreateViewModel_Factory implements Factory<SupportCreateViewModel> {
  private final Provider<SupportRepository> repoProvider;

  public SupportCreateViewModel_Factory(Provider<SupportRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public SupportCreateViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static SupportCreateViewModel_Factory create(Provider<SupportRepository> repoProvider) {
    return new SupportCreateViewModel_Factory(repoProvider);
  }

  /**
   * Callers that already hold a repository can construct the view model directly through this.
   */
  public static SupportCreateViewModel newInstance(SupportRepository repo) {
    return new SupportCreateViewModel(repo);
  }
}
