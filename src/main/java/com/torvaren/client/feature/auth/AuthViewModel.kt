/*
 * Holds the auth screen's state as one AuthUiState in a StateFlow and runs email/password,
 * one-time-code and Google sign-in through AuthRepository and GoogleSignInHelper. Setters edit a
 * field and usually clear the error. Each action first checks its input locally and, if that
 * fails, sets error and returns without a network call. Otherwise it launches in viewModelScope,
 * sets loading, calls the repository, and on success sets done or otpSent; exceptions become a
 * message in error. The code flow needs requestOtp to succeed before verifyOtp, and resetOtp goes
 * back to the email step.
 */
package com.torvaren.client.feature.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.core.domain.OAuthConfig
import com.torvaren.client.core.network.isUserFacingText
import com.torvaren.client.core.network.userFacingOr
import com.torvaren.client.core.network.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val repo: AuthRepository,
    private val google: GoogleSignInHelper,
    private val oauthConfig: OAuthConfig,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state

    /**
     * Read from oauthConfig on every access rather than kept in the state flow, so changing it
     * does not emit a new state.
     */
    val googleEnabled: Boolean get() = oauthConfig.googleEnabled

    /**
     * Typing clears any shown error, so an old validation message goes away as soon as the user
     * edits the field.
     */
    fun setEmail(value: String) { _state.value = _state.value.copy(email = value, error = null) }
    fun setPassword(value: String) {
        _state.value = _state.value.copy(password = value, error = null)
    }
    fun toggleTerms() { _state.value = _state.value.copy(acceptTerms = !_state.value.acceptTerms) }

    fun setOtpCode(value: String) {
        // Keeps only digits, at most six: "12-34 5678" becomes "123456". verifyOtp depends on
        // this, because it only checks the length.
        val clean = value.filter { it.isDigit() }.take(6)
        _state.value = _state.value.copy(otpCode = clean, error = null)
    }

    fun resetOtp() {
        // deliveryChannel and deviceLabel from the last request are left as they are.
        _state.value = _state.value.copy(otpSent = false, otpCode = "", error = null)
    }

    fun requestOtp() {
        val s = _state.value
        if (!s.email.contains("@") || s.email.length < 5) {
            _state.value = s.copy(error = "Введите корректный email")
            return
        }
        viewModelScope.launch {
            // Built from the snapshot s taken before launch, so the email sent is the one that was
            // validated.
            _state.value = s.copy(loading = true, error = null)
            // runCatching turns any exception from the repository into the onFailure branch, so
            // the coroutine never fails outward.
            runCatching { repo.requestOtp(s.email) }
                .onSuccess { otp ->
                    _state.value = _state.value.copy(
                        loading = false,
                        otpSent = true,
                        deliveryChannel = otp.deliveryChannel,
                        deviceLabel = otp.deviceLabel,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, error = friendlyOtpError(e))
                }
        }
    }

    fun verifyOtp() {
        val s = _state.value
        // Because setOtpCode stores only digits, a length of six means the code is complete.
        if (s.otpCode.length != 6) {
            _state.value = s.copy(error = "Введите 6 цифр")
            return
        }
        viewModelScope.launch {
            _state.value = s.copy(loading = true, error = null)
            // A failed check clears the code so the user types it again, but keeps otpSent and the
            // email so the code screen stays.
            runCatching { repo.verifyOtp(s.email, s.otpCode) }
                .onSuccess { _state.value = _state.value.copy(loading = false, done = true) }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = friendlyOtpError(e),
                        otpCode = "",
                    )
                }
        }
    }

    // Prefers the server's "error" text when it is fit to show, otherwise maps the HTTP status.
    private fun friendlyOtpError(e: Throwable): String = when {
        e is HttpException -> when {
            // Checked before the body is read, so a 429 always shows the rate-limit message and
            // server text never replaces it.
            e.code() == 429 -> "Слишком много попыток. Подождите пару минут и повторите."
            else -> {
                val serverMsg = runCatching {
                    // Text is used only when the body is a JSON object whose "error" is a
                    // primitive. An exception while reading or parsing gives null.
                    val body = e.response()?.errorBody()?.string()
                    (Json.parseToJsonElement(body ?: "") as? JsonObject)
                        ?.get("error")
                        ?.let { it as? JsonPrimitive }
                        ?.content
                }.getOrNull()
                // If isUserFacingText rejects the server text, the message comes from the status
                // code instead.
                if (isUserFacingText(serverMsg)) serverMsg ?: ""
                else when (e.code()) {
                    401 -> "Неверный код. Попробуйте ввести ещё раз."
                    410 -> "Срок действия кода истёк. Запросите новый."
                    429 -> "Слишком много попыток. Подождите минуту."
                    else -> if (e.code() >= 500) "Сервис временно недоступен. Попробуйте позже."
                    else "Не удалось проверить код. Попробуйте ещё раз."
                }
            }
        }
        // Network failures that never got an HTTP response land here.
        e is IOException -> "Не получилось подключиться. Проверьте интернет и попробуйте позже."
        else -> userFacingOr(e.message, "Не удалось проверить код. Попробуйте ещё раз.")
    }

    fun signUp() {
        val s = _state.value
        // Checks run in order and the first failure wins: a valid email with a five-character
        // password shows the password error even if terms are unchecked.
        when {
            !s.email.contains("@") || s.email.length < 5 ->
                _state.value = s.copy(error = "Введите корректный email")
            s.password.length < 6 ->
                _state.value = s.copy(error = "Пароль не короче 6 символов")
            !s.acceptTerms ->
                _state.value = s.copy(error = "Подтвердите согласие с условиями")
            else -> viewModelScope.launch {
                _state.value = s.copy(loading = true, error = null)
                runCatching { repo.register(s.email, s.password, null) }
                    .onSuccess { _state.value = _state.value.copy(loading = false, done = true) }
                    .onFailure { e ->
                        _state.value = _state.value.copy(loading = false, error = userMessage(e))
                    }
            }
        }
    }

    fun signIn() {
        val s = _state.value
        // Sign-in only needs an "@" and a non-blank password, a weaker check than signUp.
        if (!s.email.contains("@") || s.password.isBlank()) {
            _state.value = s.copy(error = "Введите email и пароль")
            return
        }
        viewModelScope.launch {
            _state.value = s.copy(loading = true, error = null)
            runCatching { repo.login(s.email, s.password) }
                .onSuccess { _state.value = _state.value.copy(loading = false, done = true) }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, error = userMessage(e))
                }
        }
    }

    fun signInWithGoogle(activityContext: Context) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // If the helper throws, loading ends with a Google-specific fallback message, and the
            // launch returns before the repository is called.
            val idToken = runCatching { google.requestIdToken(activityContext) }
                .getOrElse { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = userMessage(e, "Не удалось войти через Google. Попробуйте ещё раз."),
                    )
                    return@launch
                }
            // A null token ends loading with no error and without setting done.
            if (idToken == null) {
                _state.value = _state.value.copy(loading = false)
                return@launch
            }
            runCatching { repo.loginWithGoogle(idToken) }
                .onSuccess { _state.value = _state.value.copy(loading = false, done = true) }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, error = userMessage(e))
                }
        }
    }
}
