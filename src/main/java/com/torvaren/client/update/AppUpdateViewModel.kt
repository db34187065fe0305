/*
 * Checks a version endpoint, offers newer builds, downloads the APK into the cache and hands it to
 * the system installer, with every step reported through one state flow. A screen calls onStart
 * each time it returns, reads state, and calls download, postpone or install. check and
 * fetchVersionInfo produce Available, fetch streams progress into Downloading and validates the
 * archive, and install either launches the installer or first opens the unknown-sources settings
 * screen. The installAfterPermission flag carries that detour over to the next onStart, and
 * postponedCode lasts only as long as this ViewModel.
 */
package com.torvaren.client.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvaren.client.BuildConfig
import com.torvaren.client.core.network.AppVersionInfo
import com.torvaren.client.core.network.ClientApi
import com.torvaren.client.core.network.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Обновление приложения без Google Play: при новой версии скачивает APK в кэш,
 * проверяет имя пакета и версию и отдаёт системному установщику через [FileProvider]
 * (`{packageName}.updates`).
 *
 * [onStart]: проверка версии и доустановка скачанного после возврата с экрана
 * разрешения «установка из неизвестных источников».
 */
@HiltViewModel
class AppUpdateViewModel @Inject constructor(
    private val api: ClientApi,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Usual path is Idle, Available, Downloading, Ready; download, the settings screen or the
     * installer can end in Failed, from which download or postpone can be called again.
     */
    sealed interface State {
        data object Idle : State
        data class Available(val info: AppVersionInfo) : State
        data class Downloading(val info: AppVersionInfo, val progress: Float) : State
        data class Ready(val info: AppVersionInfo, val file: File) : State
        data class Failed(val info: AppVersionInfo, val message: String) : State
    }

    /**
     * Written from both the main thread and the IO dispatcher during fetch; MutableStateFlow
     * accepts concurrent writes.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** Необязательная версия, от которой пользователь отказался — больше не спрашиваем. */
    private var postponedCode: Int? = null

    /**
     * Set only when install sends the user to settings, and read by the next onStart to finish the
     * install.
     */
    private var installAfterPermission = false
    private var checkJob: Job? = null

    /** Проверка версии и установка, отложенная до получения разрешения. */
    fun onStart() {
        // Runs first but returns at once while a file is Ready, so it cannot replace the Ready
        // state the block below needs.
        check()
        val ready = _state.value as? State.Ready
        if (installAfterPermission && ready != null && canInstall()) {
            installAfterPermission = false
            launchInstaller(ready.file)
        }
    }

    /** Запускает проверку версии, если не идёт загрузка и проверка ещё не выполняется. */
    private fun check() {
        // Keeps a background check from overwriting a download in progress or a finished file.
        if (_state.value is State.Downloading || _state.value is State.Ready) return
        if (checkJob?.isActive == true) return
        checkJob = viewModelScope.launch {
            // Both a failure after every retry and a null payload leave the state untouched.
            val info = fetchVersionInfo().getOrNull() ?: return@launch
            _state.value = when {
                // версия текущей сборки
                info.versionCode <= BuildConfig.VERSION_CODE -> State.Idle
                // A mandatory version ignores postponement and is offered again on every check.
                !info.mandatory && postponedCode == info.versionCode -> State.Idle
                else -> State.Available(info)
            }
        }
    }

    /**
     * При неудаче молча ждём и спрашиваем снова (паузы 3/10/30 с).
     */
    private suspend fun fetchVersionInfo(): Result<AppVersionInfo?> {
        // Replaced on the first pass because the pause list is non-empty; otherwise the last
        // failure is returned.
        var result: Result<AppVersionInfo?> = Result.failure(IllegalStateException("не проверяли"))
        // Up to four attempts, waiting at most 43 s in total before giving up.
        for (pauseMs in CHECK_RETRY_PAUSES_MS) {
            if (pauseMs > 0) delay(pauseMs)
            result = runCatching { api.appVersion().data }
            if (result.isSuccess) break
        }
        return result
    }

    fun postpone() {
        val current = _state.value
        // Accepts only Available or Failed, so the user can dismiss an offer or a failed download.
        val info = (current as? State.Available)?.info ?: (current as? State.Failed)?.info ?: return
        if (info.mandatory) return
        postponedCode = info.versionCode
        _state.value = State.Idle
    }

    fun download() {
        // Failed is accepted too, which makes this the retry action.
        val info = (_state.value as? State.Available)?.info ?: (_state.value as? State.Failed)?.info ?: return
        _state.value = State.Downloading(info, 0f)
        viewModelScope.launch {
            // Any exception from fetch, including the archive check, becomes a Failure instead of
            // escaping the coroutine.
            withContext(Dispatchers.IO) { runCatching { fetch(info) } }
                .onSuccess { file ->
                    _state.value = State.Ready(info, file)
                    // Install starts immediately after a successful download, without another user
                    // action.
                    install()
                }
                .onFailure {
                    _state.value = State.Failed(info, it.userMessage("Не удалось скачать обновление"))
                }
        }
    }

    /**
     * Скачивает APK, показывает прогресс и проверяет, что файл — пакет этого приложения
     * не ниже ожидаемой версии; иначе удаляет его.
     */
    @Throws(IOException::class)
    internal fun fetch(info: AppVersionInfo): File {
        val dir = File(context.cacheDir, "updates")
        dir.mkdirs()
        // Clears earlier APKs so the cache keeps only the file being downloaded.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "update-${info.versionCode}.apk")
        val connection = URL(info.downloadUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            check(connection.responseCode in 200..299) {
                "Сервер ответил ${connection.responseCode}"
            }
            // Falls back to the advertised size when the response has no length; -1 disables
            // progress updates.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: info.sizeBytes ?: -1L
            var downloaded = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0) {
                            // Example: 505 of 1000 bytes gives 50, emitted as 0.5f; the state is
                            // written only when the whole percent changes.
                            val percent = (downloaded * 100 / total).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                _state.value = State.Downloading(info, percent / 100f)
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when the status check or the stream fails.
            connection.disconnect()
        }
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        val archiveVersion = archive?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
        } ?: 0L
        // Rejects a file that the package manager cannot parse, that belongs to another package,
        // or whose version is lower than promised.
        if (archive == null || archive.packageName != context.packageName || archiveVersion < info.versionCode) {
            file.delete()
            error("Скачанный файл повреждён — попробуйте ещё раз")
        }
        return file
    }

    /** Перепроверка разрешения → системный инсталлятор. */
    fun install() {
        val ready = _state.value as? State.Ready ?: return
        // Also reached from onStart once the flag is set, because launchInstaller repeats no check
        // there.
        if (!canInstall()) {
            // Разрешения нет: открываем настройки, установка продолжится в onStart.
            installAfterPermission = true
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without a settings screen to handle this intent, the update fails with a message.
            runCatching { context.startActivity(intent) }.onFailure {
                // Cleared so a later onStart does not try to install without the user having seen
                // settings.
                installAfterPermission = false
                _state.value = State.Failed(ready.info, it.userMessage("Не удалось открыть настройки установки"))
            }
            return
        }
        launchInstaller(ready.file)
    }

    /**
     * Before Android O there is no per-app install permission, so this is always true there.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    private fun launchInstaller(file: File) {
        // The content URI lets the installer read a file inside this app's private cache.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { context.startActivity(intent) }
            .onFailure {
                // Only a Ready state is turned into Failed; if the state has changed meanwhile,
                // the error is dropped.
                val ready = _state.value as? State.Ready ?: return@onFailure
                _state.value = State.Failed(ready.info, it.userMessage("Не удалось открыть установщик"))
            }
    }

    private companion object {
        /**
         * 64 KiB read chunk.
         */
        const val DOWNLOAD_BUFFER = 64 * 1024
        const val APK_MIME = "application/vnd.android.package-archive"

        /** Паузы перед попытками проверки версии; первая попытка — сразу. */
        val CHECK_RETRY_PAUSES_MS = listOf(0L, 3_000L, 10_000L, 30_000L)
    }
}
