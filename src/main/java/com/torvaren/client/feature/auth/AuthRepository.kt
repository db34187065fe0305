/*
 * Runs the client's sign-in flows (password registration and login, Google ID-token login, and the
 * two-step e-mail code) and keeps the returned tokens. Most flows trim and lowercase the e-mail,
 * and each attaches the device UUID and model name; all but password login and code request also
 * send the device fingerprint. A response counts as failed when its success flag is false or, for
 * token-issuing calls, its data is null, and then an ApiException carries the server's error text
 * or a fallback message. Tokens reach TokenStore only after those checks pass.
 */
package com.torvaren.client.feature.auth

import android.os.Build
import com.torvaren.client.core.network.ApiException
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.GoogleLoginBody
import com.torvaren.client.core.network.LoginBody
import com.torvaren.client.core.network.RegisterBody
import com.torvaren.client.core.network.RequestOtpBody
import com.torvaren.client.core.network.VerifyOtpBody
import com.torvaren.client.core.storage.DeviceFingerprintProvider
import com.torvaren.client.core.storage.DeviceIdProvider
import com.torvaren.client.core.storage.TokenStore
import javax.inject.Inject

/**
 * Holds no state of its own; session state lives entirely in the injected TokenStore.
 */
class AuthRepository @Inject constructor(
    private val api: ClientApi,
    private val tokenStore: TokenStore,
    private val deviceIdProvider: DeviceIdProvider,
    private val fingerprintProvider: DeviceFingerprintProvider,
) {
    /**
     * The body is built positionally, so the argument order must match RegisterBody's constructor;
     * a null name is passed through as is.
     */
    suspend fun register(email: String, password: String, name: String?) {
        val res = api.register(
            RegisterBody(
                email.trim().lowercase(),
                password,
                name,
                deviceIdProvider.getDeviceUuid(),
                "android",
                Build.MODEL,
                fingerprintProvider.getFingerprint(),
            ),
        )
        val data = res.data
        if (!res.success || data == null) {
            // The server's error text wins over the fallback message whenever it is present.
            throw ApiException(0, res.code, res.error ?: "Registration failed")
        }
        // Saving happens only after the checks, so a failed call leaves any previously stored
        // tokens untouched.
        tokenStore.save(data.accessToken, data.refreshToken)
    }

    /**
     * Unlike registration and the Google and code-verification flows, this body carries no device
     * fingerprint.
     */
    suspend fun login(email: String, password: String) {
        val res = api.login(
            LoginBody(
                email = email.trim().lowercase(),
                password = password,
                deviceUuid = deviceIdProvider.getDeviceUuid(),
                platform = "android",
                deviceName = Build.MODEL,
            ),
        )
        val data = res.data
        if (!res.success || data == null) {
            throw ApiException(0, res.code, res.error ?: "Login failed")
        }
        tokenStore.save(data.accessToken, data.refreshToken)
    }

    suspend fun loginWithGoogle(idToken: String) {
        val res = api.loginWithGoogle(
            GoogleLoginBody(
                idToken = idToken,
                deviceUuid = deviceIdProvider.getDeviceUuid(),
                devicePlatform = "android",
                deviceName = Build.MODEL,
                deviceFingerprint = fingerprintProvider.getFingerprint(),
            ),
        )
        val data = res.data
        if (!res.success || data == null) {
            throw ApiException(0, res.code, res.error ?: "Google login failed")
        }
        tokenStore.save(data.accessToken, data.refreshToken)
    }

    /**
     * Reports where the one-time code went, so the caller can tell the user which channel to
     * check.
     */
    data class OtpRequest(
        val deliveryChannel: String,
        val deviceLabel: String?,
    )

    suspend fun requestOtp(email: String): OtpRequest {
        val res = api.requestOtp(
            RequestOtpBody(
                email = email.trim().lowercase(),
                deviceUuid = deviceIdProvider.getDeviceUuid(),
                deviceName = Build.MODEL,
            ),
        )
        /**
         * Only the success flag is checked here, because this call issues no tokens and its data
         * may be absent.
         */
        if (!res.success) {
            throw ApiException(0, res.code, res.error ?: "Не удалось отправить код")
        }
        val data = res.data
        // Falls back to e-mail delivery when the server doesn't say otherwise
        return OtpRequest(
            deliveryChannel = data?.deliveryChannel ?: "email",
            deviceLabel = data?.deviceLabel,
        )
    }

    /**
     * Completes the code flow started by requestOtp; the e-mail is normalized the same way so both
     * calls name the same account.
     */
    suspend fun verifyOtp(email: String, code: String) {
        val res = api.verifyOtp(
            VerifyOtpBody(
                email = email.trim().lowercase(),
                code = code,
                deviceUuid = deviceIdProvider.getDeviceUuid(),
                devicePlatform = "android",
                deviceName = Build.MODEL,
                deviceFingerprint = fingerprintProvider.getFingerprint(),
            ),
        )
        val data = res.data
        if (!res.success || data == null) {
            throw ApiException(0, res.code, res.error ?: "Неверный код")
        }
        tokenStore.save(data.accessToken, data.refreshToken)
    }

    /**
     * Clears only local tokens; no request is sent to the server.
     */
    suspend fun logout() {
        tokenStore.clear()
    }
}
