/*
 * Drives the real client stack that appClientApi builds against a JDK HttpServer on a loopback
 * port, so each request passes through the app's interceptors and authenticator. The server
 * handler logs each request's path and Authorization header into seen, and its device-country
 * header into countries. It answers from the mutable fields validToken and refreshStatus, which
 * each test sets before calling the API. setUp must start the server before BaseUrlProvider is
 * built, because the port reaches it only through a system property that is cleared right
 * afterwards.
 */
package com.torvaren.client.core.network

import android.app.Application
import android.telephony.TelephonyManager
import com.sun.net.httpserver.HttpServer
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.storage.TokenStore
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException

/** The app's OkHttp/Retrofit stack from NetworkModule against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkStackTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Requests in arrival order as (path, Authorization header); a null header means the request
     * carried none, as the refresh call does.
     */
    private val seen = mutableListOf<Pair<String, String?>>()
    private val countries = mutableListOf<String?>()
    /**
     * The only bearer value the handler accepts on protected paths; it starts as a1, so a saved a0
     * is rejected with 401.
     */
    private var validToken = "a1"
    /**
     * Status the refresh endpoint returns; any value other than 200 comes with a failure body
     * instead of new tokens.
     */
    private var refreshStatus = 200
    private lateinit var server: HttpServer
    private lateinit var tokens: TokenStore
    private lateinit var api: ClientApi

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // Port 0 lets the OS pick a free port, which is read back from server.address below; the
        // second 0 asks for the default backlog.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")
            seen += ex.requestURI.path to auth
            countries += ex.requestHeaders.getFirst(DeviceCountryInterceptor.HEADER)
            // Routes by path. Refresh hands out a2/r2 unless refreshStatus says otherwise, tabs
            // answers without any auth, and every other path succeeds only with the current
            // validToken, else 401.
            val (code, body) = when (ex.requestURI.path) {
                "/api/client/auth/refresh" -> if (refreshStatus != 200) refreshStatus to """{"success":false}"""
                    else 200 to """{"success":true,"data":{"accessToken":"a2","refreshToken":"r2"}}"""
                "/api/client/tabs" -> 200 to """{"success":true,"data":{"whitelist":false}}"""
                else -> if (auth == "Bearer $validToken") 200 to """{"success":true,"data":{"id":"u1","countryCode":"DE"}}"""
                    else 401 to """{"success":false,"error":"Unauthorized"}"""
            }
            val bytes = body.toByteArray()
            // HttpExchange needs the status and exact body length before the body stream is
            // written.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // BaseUrlProvider keeps the value it read when it was built, so the property is cleared
        // straight away and does not leak into other tests.
        System.setProperty("torvaren.api.base.url", "http://127.0.0.1:${server.address.port}")
        val base = BaseUrlProvider()
        System.clearProperty("torvaren.api.base.url")
        tokens = TokenStore(ctx)
        api = appClientApi(ctx, tokens, base)
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun bearerHeaderAndSilentRefresh() = runBlocking {
        // Trace: a0 is stale against validToken a2, so /me gets 401. The authenticator then calls
        // refresh with no bearer header, stores a2/r2 and retries /me once with a2, which is
        // exactly the sequence asserted below.
        tokens.save("a0", "r1")
        validToken = "a2"
        assertEquals("DE", api.getMe().data?.countryCode)
        val me = "/api/client/me"
        assertEquals(listOf(me to "Bearer a0", "/api/client/auth/refresh" to null, me to "Bearer a2"), seen)
        assertEquals("a2", tokens.accessToken())
        assertEquals("r2", tokens.refreshToken())
        assertTrue(tokens.authorized.value)
    }

    @Test
    fun rejectedRefreshSignsOut() = runBlocking {
        tokens.save("a0", "r1")
        // A failed refresh means no retry: the original 401 reaches the caller as an
        // HttpException, and the session is cleared.
        refreshStatus = 401
        try {
            api.getMe()
            fail()
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
        assertFalse(tokens.authorized.value)
        assertNull(tokens.refreshToken())
    }

    @Test
    fun deviceCountryHeaderFromSim() = runBlocking {
        // Robolectric's TelephonyManager shadow supplies a lower-case SIM ISO; the header must
        // arrive upper-cased, on the single request made.
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        api.getTabsVisibility()
        assertEquals(listOf("DE"), countries)
    }

    @Test
    fun offlineAnswerFromCache() = runBlocking {
        // The online call lets the offline interceptor keep the response. Once the server stops,
        // the same path is answered from it, while a path never fetched still throws IOException.
        assertEquals(false, api.getTabsVisibility().data?.whitelist)
        server.stop(0)
        assertEquals(false, api.getTabsVisibility().data?.whitelist)
        try {
            api.getLocations()
            fail()
        } catch (e: IOException) {
        }
    }
}
