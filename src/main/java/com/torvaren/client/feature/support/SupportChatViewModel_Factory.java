/*
 * Builds SupportChatViewModel objects for Dagger. get() reads a SupportRepository and a
 * SavedStateHandle from the two providers and passes them to newInstance, which calls the
 * constructor. Each get() call builds a new view model.
 */
package com.torvaren.client.feature.support;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SupportChatViewModel_Factory implements Factory<SupportChatViewModel> {
  private final Provider<SupportRepository> repoProvider;

  private final Provider<SavedStateHandle> handleProvider;

  public SupportChatViewModel_Factory(Provider<SupportRepository> repoProvider,
      Provider<SavedStateHandle> handleProvider) {
    this.repoProvider = repoProvider;
    this.handleProvider = handleProvider;
  }

  @Override
  public SupportChatViewModel get() {
    // Providers are read on every call, repository first, in the same order as the constructor's
    // parameters.
    return newInstance(repoProvider.get(), handleProvider.get());
  }

  public static SupportChatViewModel_Factory create(Provider<SupportRepository> repoProvider,
      Provider<SavedStateHandle> handleProvider) {
    return new SupportChatViewModel_Factory(repoProvider, handleProvider);
  }

  /**
   * Callers that already hold both dependencies can use this to construct the view model without
   * any provider.
   */
  public static SupportChatViewModel newInstance(SupportRepository repo, SavedStateHandle handle) {
    return new SupportChatViewModel(repo, handle);
  }
}
