/*
 * Each provider feeds the next. Json and the OkHttpClient go into Retrofit, and Retrofit creates
 * ClientApi, so all API calls share one client and one Json configuration.
 */
package com.torvaren.client.core.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * HTTP stack: one OkHttpClient (auth, device country, offline cache, refresh on 401), Retrofit
 * over kotlinx.serialization, and the ClientApi.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        // Server fields that the models don't declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Default values are written too, so LoginBody's platform goes out as "android" even when
        // callers leave it unset.
        encodeDefaults = true
    }

    @Provides
    @Singleton
    fun provideHttpLogger(): HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC logs only the request and response lines in debug builds; release builds log
        // nothing.
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Application interceptors run in the order they are added, so the logger sees the request
     * after the auth interceptor and the others have changed it. The authenticator is only asked
     * after a 401 answer.
     */
    @Provides
    @Singleton
    fun provideOkHttp(
        auth: AuthInterceptor,
        country: DeviceCountryInterceptor,
        offline: OfflineResponseInterceptor,
        authenticator: TokenAuthenticator,
        logger: HttpLoggingInterceptor,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(auth)
        .addInterceptor(country)
        .addInterceptor(offline)
        .addInterceptor(logger)
        .authenticator(authenticator)
        .build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, json: Json, baseUrl: BaseUrlProvider): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl.baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides
    @Singleton
    fun provideClientApi(retrofit: Retrofit): ClientApi = retrofit.create(ClientApi::class.java)
}
