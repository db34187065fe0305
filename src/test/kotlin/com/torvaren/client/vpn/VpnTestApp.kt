/*
 * Stands in for the Hilt application in unit tests, handing the app's own storage, API and VPN
 * classes to the generated injectors by hand. Hilt's lookups cast the object returned by
 * generatedComponent() to the injector or entry-point interface they need. That object covers
 * application-level injection and, through its builder, hands out the single services object.
 * build(baseUrl) must run before any receiver, worker or service is injected, because the
 * injectors read the lateinit fields, which throw if still unset.
 */
package com.torvaren.client.vpn

import android.app.Application
import android.app.Service
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.network.BaseUrlProvider
import com.torvaren.client.core.network.appClientApi
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.storage.LastLocationStore
import com.torvaren.client.core.storage.OfflineCache
import com.torvaren.client.core.storage.OwnKeysStore
import com.torvaren.client.core.storage.PerAppStore
import com.torvaren.client.core.storage.SettingsRepository
import com.torvaren.client.core.storage.TokenStore
import com.torvaren.client.tile.VpnTileService
import com.torvaren.client.tile.VpnTileService_GeneratedInjector
import com.torvaren.client.vpn.own.OwnKeysRefreshWorker
import com.torvaren.client.vpn.own.OwnKeysRepository
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager

/**
 * Test host: plays the Hilt graph for the vpn entry points (the Hilt_* bases inject through it)
 * with the app's own classes, the API pointed at the backend stand-in.
 */
class VpnTestApp : Application(), GeneratedComponentManager<Any> {
    lateinit var tokens: TokenStore
    lateinit var settings: SettingsRepository
    lateinit var perApp: PerAppStore
    lateinit var ownKeys: OwnKeysRepository
    lateinit var controller: VpnController
    lateinit var api: ClientApi
    val xray = XrayRunner()
    val hy2 = Hysteria2Runner()

    /**
     * Installs the fake key store and sets the base-URL system property before BaseUrlProvider,
     * the stores and the API client are created. Calling it again replaces every graph object
     * except the xray and hy2 runners.
     */
    fun build(baseUrl: String) {
        FakeAndroidKeyStore.install()
        System.setProperty("torvaren.api.base.url", baseUrl)
        val base = BaseUrlProvider()
        tokens = TokenStore(this)
        api = appClientApi(this, tokens, base)
        settings = SettingsRepository(this)
        perApp = PerAppStore(this)
        ownKeys = OwnKeysRepository(OwnKeysStore(this), this)
        // The WireGuardRunner is created inline and is not kept on the app, unlike xray and hy2,
        // which are also injected into SingBoxService.
        controller = VpnController(
            this, api, settings, xray, WireGuardRunner(), hy2, perApp,
            LastLocationStore(this), OfflineCache(this), ownKeys,
        )
    }

    private val component = object : GeneratedComponent, BootReceiver_GeneratedInjector,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint, OwnKeysRefreshWorker.Dependencies {
        override fun injectBootReceiver(r: BootReceiver) {
            r.controller = controller
            r.settingsRepo = settings
        }
        override fun ownKeys() = ownKeys
        // Ignores which service asks and returns the one shared services object, so all services
        // get the same bindings.
        override fun serviceComponentBuilder(): ServiceComponentBuilder = object : ServiceComponentBuilder {
            override fun service(service: Service) = this
            override fun build(): ServiceComponent = services
        }
    }

    private val services = object : ServiceComponent, GeneratedComponent,
        SingBoxService_GeneratedInjector, VpnTileService_GeneratedInjector {
        override fun injectSingBoxService(s: SingBoxService) {
            s.xrayRunner = xray
            s.hysteria2Runner = hy2
        }
        override fun injectVpnTileService(t: VpnTileService) {
            t.controller = controller
            t.tokenStore = tokens
        }
    }

    override fun generatedComponent(): Any = component
}
