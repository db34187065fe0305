package com.torvaren.client.vpn

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.SerialExecutor
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import com.sun.net.httpserver.HttpServer
import com.torvaren.client.core.domain.VpnState
import com.torvaren.client.core.domain.models.OwnServer
import com.torvaren.client.core.domain.models.OwnSource
import com.torvaren.client.core.domain.models.OwnSourceKind
import com.torvaren.client.core.domain.settings.PerAppMode
import com.torvaren.client.core.domain.settings.RoutingMode
import com.torvaren.client.core.network.RegisterBody
import com.torvaren.client.core.storage.OwnKeysStore
import com.torvaren.client.tile.VpnTileService
import com.torvaren.client.vpn.own.OwnKeyParser
import com.torvaren.client.vpn.own.OwnKeysRefreshWorker
import com.torvaren.client.vpn.own.OwnKeysRepository
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStandIn

/** Plays the system's TUN hand-out: establish() gives a descriptor of a temp file; what the app asks for is noted. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * The builder is returned from each call, so the app's chained builder calls keep working.
     */
    @RealObject lateinit var real: VpnService.Builder

    /**
     * Addresses and routes are accepted but not recorded, because no test checks them.
     */
    @Implementation fun addAddress(a: String, p: Int): VpnService.Builder = real

    @Implementation fun addRoute(a: String, p: Int): VpnService.Builder = real

    /**
     * Recorded as "dns <address>", the exact form the tests compare against.
     */
    @Implementation fun addDnsServer(a: String): VpnService.Builder = real.also { asked += "dns $a" }

    @Implementation fun setMtu(m: Int): VpnService.Builder = real.also { asked += "mtu $m" }

    @Implementation fun addAllowedApplication(p: String): VpnService.Builder = real.also { asked += "allowed $p" }

    @Implementation fun addDisallowedApplication(p: String): VpnService.Builder = real.also { asked += "disallowed $p" }

    /**
     * Gives a descriptor of a fresh read-write temp file, so the app receives a usable descriptor
     * without a TUN device.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    /**
     * Shared by every builder instance; tests clear it before connecting, so it holds only the
     * next tunnel's requests.
     */
    companion object { val asked = mutableListOf<String>() }
}

/** The TUN's descriptor number handed to the core (the JVM keeps FileDescriptor.fd closed to reflection). */
@Implements(ParcelFileDescriptor::class)
class ShadowTunPfd : ShadowParcelFileDescriptor() {
    @Implementation fun detachFd(): Int = 100_000
}

@RunWith(RobolectricTestRunner::class)
@Config(application = VpnTestApp::class, shadows = [ShadowTunBuilder::class, ShadowTunPfd::class])
class VpnEngineTest {
    /**
     * The cast holds because Config names VpnTestApp as the application.
     */
    private val app = RuntimeEnvironment.getApplication() as VpnTestApp
    /**
     * Started for each test instance and stopped in tearDown.
     */
    private val backend = BackendStandIn().start()
    private val email = "vpn@example.com"
    /**
     * The last SingBoxService that await created; stop intents are passed to it.
     */
    private var core: SingBoxService? = null
    /**
     * A location whose start intents are answered with a core failure instead of a started
     * service.
     */
    private var failLocation: String? = null
    private val c get() = app.controller

    @Before
    fun setUp() = runBlocking<Unit> {
        ShadowVpnService.setPrepareResult(null) // VPN consent granted
        org.robolectric.shadows.ShadowLog.stream = System.out
        app.build(backend.baseUrl)
        val body = RegisterBody(email = email, password = "secret1", deviceUuid = UUID.randomUUID().toString())
        val auth = app.api.register(body).data!!
        app.tokens.save(auth.accessToken, auth.refreshToken)
        // 30 days of active subscription, so connecting is allowed.
        synchronized(backend.state) { backend.state.extend(backend.state.account(email)!!, 30, "ACTIVE") }
    }

    @After
    fun tearDown() {
        // runCatching keeps a failing stop from skipping backend.stop().
        runCatching { c.stopVpn("test-end") }
        backend.stop()
    }

    /** Plays the system: starts the service the app asked for and hands it its stop intents. */
    private fun await(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        var n = 0
        while (!cond()) {
            // Fails with the controller's current state once the timeout has passed, which helps
            // show where a flow stalled.
            assertTrue("timed out waiting for $what; state=${c.state.value}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // Only one started-service intent is handled per round; the rest stay queued for later
            // rounds.
            val intent = shadowOf(app).nextStartedService
            if (intent?.component?.className == SingBoxService::class.java.name) {
                // n gives each command a new startId; if no core exists yet, the safe call skips
                // the stop.
                if (intent.action == SingBoxService.ACTION_STOP) core?.onStartCommand(intent, 0, ++n)
                else if (intent.getStringExtra("extra_location_id") == failLocation) {
                    // Sends the failure event from the core side for the failing location, instead
                    // of starting a service.
                    CoreIpc.send(app, CoreIpc.EVENT_CORE_FAILED, SingBoxService.REASON_TUNNEL_DEAD)
                } else core = Robolectric.buildService(SingBoxService::class.java, intent).create().startCommand(0, ++n).get()
            }
            // A short pause gives background work time between rounds.
            Thread.sleep(20)
        }
    }

    /**
     * False for any state other than Connected, and for a connection to another location.
     */
    private fun connected(id: String) = (c.state.value as? VpnState.Connected)?.locationId == id

    @Test
    fun connectThenDisconnect() {
        c.connectTo("loc-nl", "Нидерланды")
        await("Connected") { connected("loc-nl") }
        assertEquals("Нидерланды", (c.state.value as VpnState.Connected).country)
        c.toggle()
        await("Disconnected") { c.state.value == VpnState.Disconnected }
    }

    @Test
    fun changedSettingsAndPerAppListReachTheNextTunnel() = runBlocking<Unit> {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        with(app.settings) {
            // Though 9000 is stored, the builder is expected to receive an MTU of 1500.
            setMtu(9000)
            setAdBlockEnabled(false) // an ad-block DNS would stand in for both servers
            setBypassRu(true) // its DNS entry goes before the chosen servers
            setDnsCustomEnabled(true); setDnsPrimary("9.9.9.9"); setDnsSecondary("149.112.112.112")
            setRoutingMode(RoutingMode.PER_APP); setPerAppMode(PerAppMode.INCLUDE)
        }
        app.perApp.toggleIncluded("org.example.browser")
        ShadowTunBuilder.asked.clear()
        c.connectTo("loc-nl", "Нидерланды")
        await("Connected") { connected("loc-nl") }
        // The expected order of builder calls: MTU, then the two custom DNS servers, then the
        // included app.
        assertEquals(listOf("mtu 1500", "dns 9.9.9.9", "dns 149.112.112.112", "allowed org.example.browser"), ShadowTunBuilder.asked)
        val core = File(app.cacheDir, "xray-config.json").readText()
        // The generated core config must contain both custom DNS servers; the config text is the
        // failure message.
        assertTrue(core, "9.9.9.9" in core && "149.112.112.112" in core)

        c.toggle()
        await("Disconnected") { c.state.value == VpnState.Disconnected }
        app.settings.setPerAppMode(PerAppMode.EXCLUDE)
        app.perApp.toggleExcluded("org.example.browser")
        ShadowTunBuilder.asked.clear()
        c.connectTo("loc-nl", "Нидерланды")
        await("Connected") { connected("loc-nl") }
        // The filter keeps both allowed and disallowed entries, because "allowed" is a substring
        // of both; in exclude mode the app's own package is disallowed first.
        assertEquals(listOf("disallowed ${app.packageName}", "disallowed org.example.browser"), ShadowTunBuilder.asked.filter { "allowed" in it })
    }

    @Test
    fun hysteria2AndWireGuardLocations() {
        c.connectTo("loc-fi", "Финляндия")
        await("hy2 Connected") { connected("loc-fi") }
        // A degraded event from the core must set degraded on the Connected state.
        CoreIpc.send(app, CoreIpc.EVENT_CORE_DEGRADED)
        await("hy2 degraded") { (c.state.value as? VpnState.Connected)?.degraded == true }
        c.connectTo("loc-de", "Германия")
        await("WireGuard Connected") { connected("loc-de") }
        // Switching to another location must reset degraded to false.
        assertEquals(false, (c.state.value as VpnState.Connected).degraded)
    }

    @Test
    fun ownKeyLinkConnects() = runBlocking<Unit> {
        // Four links, one per protocol, to check parser and repository together.
        val links = "vless://${UUID.randomUUID()}@127.0.0.1:443?security=reality&sni=a.example&type=tcp#Mine\n" +
            "trojan://pw@127.0.0.1:8443?type=ws&sni=b.example#T\nhysteria2://pw@127.0.0.1:443/?sni=c.example#H\n" +
            "wireguard://key@127.0.0.1:51820?publickey=x#W"
        assertEquals(listOf("VLESS", "TROJAN", "HYSTERIA2", "WIREGUARD"), OwnKeyParser.servers(links).map { it.protocol })
        val added = app.ownKeys.add(links) as OwnKeysRepository.AddResult.Added
        assertEquals("Добавлено ключей: 4.", added.message)
        // No country name is passed, so the name shown has to come from the link's fragment,
        // "Mine".
        c.connectTo(added.locationId!!, "")
        await("own key Connected") { connected(added.locationId!!) }
        assertEquals("Mine", (c.state.value as VpnState.Connected).country)
    }

    @Test
    fun failedTunnelFailsOverToUdpLocation() {
        // Every start for loc-nl fails, so the controller has to move to another location by
        // itself.
        failLocation = "loc-nl"
        c.connectTo("loc-nl", "Нидерланды")
        // The wider 60-second limit allows for the failover; the selected location must follow it
        // to loc-de.
        await("failover to WireGuard", 60_000) { connected("loc-de") }
        assertEquals("loc-de", c.selectedLocationId.value)
    }

    @Test
    fun usageReportAndQuotaStop() = runBlocking<Unit> {
        val sub = synchronized(backend.state) { backend.state.account(email)!!.subscription!! }
        sub.trafficLimitBytes = 10_000
        c.connectTo("loc-nl", "Нидерланды")
        await("Connected") { connected("loc-nl") }
        // 3000 in + 1000 out = 4000 bytes, which the server must hold after one slice is sent.
        CoreIpc.send(app, CoreIpc.EVENT_TRAFFIC, bytesIn = 3_000, bytesOut = 1_000)
        await("traffic shown") { (c.state.value as? VpnState.Connected)?.bytesIn == 3_000L }
        c.sendSlice(false)
        assertEquals(4_000L, sub.trafficUsedBytes)
        // 9000 + 2000 = 11000 bytes is above the 10000 limit, so the controller must stop with an
        // error.
        CoreIpc.send(app, CoreIpc.EVENT_TRAFFIC, bytesIn = 9_000, bytesOut = 2_000)
        await("quota stop") { c.state.value is VpnState.Error }
        // The server ends at 11000, the totals of the second event, not 4000 + 11000.
        await("final report") { sub.trafficUsedBytes == 11_000L }
    }

    @Test
    fun tileTogglesTunnel() {
        // Only selects the location; the tile's click has to do the connecting.
        c.select("loc-nl", "Нидерланды")
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onClick()
        await("tile connect") { connected("loc-nl") }
        tile.onClick()
        await("tile disconnect") { c.state.value == VpnState.Disconnected }
    }

    @Test
    fun bootAutoConnectFollowsSetting() = runBlocking<Unit> {
        c.select("loc-nl", "Нидерланды")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) // delivered as the system does, with a pending result
        // With auto-connect off, a boot broadcast must leave the state Disconnected after waiting
        // and idling.
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VpnState.Disconnected, c.state.value)
        app.settings.setAutoConnectOnBoot(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) // delivered as the system does, with a pending result
        await("boot connect") { connected("loc-nl") }
        assertEquals("Нидерланды", (c.state.value as VpnState.Connected).country)
    }

    @Test
    fun refreshWorkerUpdatesStaleSubscription() = runBlocking<Unit> {
        // Port 0 takes any free port, which the URL below reads back.
        val sub = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        sub.createContext("/sub") { ex ->
            val body = Base64.getEncoder().encode("vless://${UUID.randomUUID()}@127.0.0.1:443?type=tcp#Fresh".toByteArray())
            // Its total=30 has to end up as the source's info.total.
            ex.responseHeaders.add("subscription-userinfo", "upload=1; download=2; total=30; expire=0")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        sub.start()
        val url = "http://127.0.0.1:${sub.address.port}/sub"
        val old = OwnServer(id = "s1", name = "Old", link = "vless://x@127.0.0.1:1#Old", protocol = "VLESS", host = "127.0.0.1")
        // updatedAt = 0 marks the source as last updated at the epoch, which is the stale case the
        // test is named for.
        OwnKeysStore(app).save(listOf(OwnSource("src", OwnSourceKind.SUBSCRIPTION, "Sub", url, listOf(old), updatedAt = 0L)))
        // A new repository over the same store, so it loads the saved source.
        app.ownKeys = OwnKeysRepository(OwnKeysStore(app), app)
        // Built by hand because doWork is called directly: work runs inline, and both updater
        // lambdas throw if used.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, Executor { it.run() },
            Dispatchers.IO, NoTasks, NoWorkers, { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") },
        )
        OwnKeysRefreshWorker(app, params).doWork()
        sub.stop(0)
        // The refresh must have replaced the old server with the fetched one.
        val src = app.ownKeys.sources.value.single()
        assertEquals(listOf("Fresh"), src.servers.map { it.name })
        assertEquals(30L, src.info?.total)
    }

    private object NoWorkers : WorkerFactory() {
        /**
         * Returns null for any worker class, because no worker is created through the factory.
         */
        override fun createWorker(c: android.content.Context, name: String, p: WorkerParameters) = null
    }

    private object NoTasks : TaskExecutor {
        /**
         * Runs main-thread tasks inline; the serial executor throws if it is ever asked for.
         */
        override fun getMainThreadExecutor(): Executor = Executor { it.run() }
        override fun getSerialTaskExecutor(): SerialExecutor = error("unused")
    }
}
