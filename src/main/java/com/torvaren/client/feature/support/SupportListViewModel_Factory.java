/*
 * Builds SupportListViewModel objects for Dagger from a SupportRepository provider. get() fetches
 * the repository and calls newInstance, which invokes the constructor, so each call produces a new
 * view model.
 */
package com.torvaren.client.feature.support;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SupportListViewModel_Factory implements Factory<SupportListViewModel> {
  private final Provider<SupportRepository> repoProvider;

  public SupportListViewModel_Factory(Provider<SupportRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public SupportListViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static SupportListViewModel_Factory create(Provider<SupportRepository> repoProvider) {
    return new SupportListViewModel_Factory(repoProvider);
  }

  /**
   * Callers that already hold a repository can construct the view model directly, without a
   * provider.
   */
  public static SupportListViewModel newInstance(SupportRepository repo) {
    return new SupportListViewModel(repo);
  }
}
