/*
 * Tells Dagger to supply LocalReferralNotifier wherever ReferralNotifier is injected.
 */
package com.torvaren.client.feature.subscription

import dagger.Binds
import dagger.Module
import javax.inject.Singleton

/**
 * Привязка [ReferralNotifier] к реализации [LocalReferralNotifier].
 */
@Module
abstract class ReferralNotifierModule {

    @Binds
    @Singleton
    abstract fun bindNotifier(impl: LocalReferralNotifier): ReferralNotifier
}
