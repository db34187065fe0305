/*
 * Supplies OAuthConfig with the Google web client id taken from the build. It has no scope, so
 * each injection gets a new instance.
 */
package com.torvaren.client.di

import com.torvaren.client.BuildConfig
import com.torvaren.client.core.domain.OAuthConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Google sign-in settings from the build. */
@Module
@InstallIn(SingletonComponent::class)
object OAuthModule {
    @Provides
    fun provideOAuthConfig(): OAuthConfig = OAuthConfig(BuildConfig.GOOGLE_WEB_CLIENT_ID)
}
