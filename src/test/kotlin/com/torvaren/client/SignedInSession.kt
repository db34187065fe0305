package com.torvaren.client

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.storage.OnboardingStore
import com.torvaren.client.core.storage.TokenStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.rules.ExternalResource
import stubs.backend.BackendStandIn

/**
 * Before the activity starts: the backend stand-in serves, onboarding is done and the app holds a session
 * of [email] on "Pixel 8" (signed in with the stand-in's e-mail code); [prepare] then sets up the stand-in.
 */
class SignedInSession(private val backend: BackendStandIn, private val email: String, private val prepare: () -> Unit = {}) : ExternalResource() {
    lateinit var access: String

    override fun before() {
        FakeAndroidKeyStore.install()
        backend.start()
        System.setProperty("torvaren.api.base.url", backend.baseUrl)
        post("api/client/auth/request-otp", """{"email":"$email"}""")
        val tokens = post("api/client/auth/verify-otp",
            """{"email":"$email","code":"${backend.lastOtp(email)}","deviceUuid":"uuid-1","deviceName":"Pixel 8","devicePlatform":"android"}""")
        access = tokens.getValue("accessToken")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            OnboardingStore(ctx).markCompleted()
            TokenStore(ctx).save(access, tokens.getValue("refreshToken"))
        }
        prepare()
    }

    override fun after() {
        System.clearProperty("torvaren.api.base.url")
        backend.stop()
    }

    /** A POST to the stand-in in this session's name; gives the answer's data fields. */
    fun post(path: String, json: String): Map<String, String> {
        val c = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (::access.isInitialized) c.setRequestProperty("Authorization", "Bearer $access")
        c.outputStream.use { it.write(json.toByteArray()) }
        val data = Json.parseToJsonElement(c.inputStream.reader().readText()).jsonObject["data"]!!.jsonObject
        return data.mapValues { it.value.toString().trim('"') }
    }
}
