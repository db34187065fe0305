/*
 * Creates LocalReferralNotifier objects from a stored Context provider. Each get() fetches the
 * current Context and builds a new notifier with it. newInstance does the same from a Context the
 * caller passes in.
 */
package com.torvaren.client.feature.subscription;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalReferralNotifier_Factory implements Factory<LocalReferralNotifier> {
  private final Provider<Context> contextProvider;

  public LocalReferralNotifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalReferralNotifier get() {
    // No instance is kept, so repeated calls return distinct notifiers.
    return newInstance(contextProvider.get());
  }

  public static LocalReferralNotifier_Factory create(Provider<Context> contextProvider) {
    return new LocalReferralNotifier_Factory(contextProvider);
  }

  public static LocalReferralNotifier newInstance(Context context) {
    return new LocalReferralNotifier(context);
  }
}
