package com.torvaren.client.core.network

import android.content.Context
import com.torvaren.client.core.storage.OfflineCache
import com.torvaren.client.core.storage.TokenStore

/** The app's client API on the network stack that its graph joins (interceptors, authenticator, logger), at [base]. */
fun appClientApi(ctx: Context, tokens: TokenStore, base: BaseUrlProvider): ClientApi {
    val json = NetworkModule.provideJson()
    val client = NetworkModule.provideOkHttp(
        AuthInterceptor(tokens), DeviceCountryInterceptor(DeviceCountry(ctx)),
        OfflineResponseInterceptor(OfflineCache(ctx)), TokenAuthenticator(tokens, json, base),
        NetworkModule.provideHttpLogger(),
    )
    return NetworkModule.provideClientApi(NetworkModule.provideRetrofit(client, json, base))
}
