package com.torvaren.client.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torvaren.client.MainActivity
import com.torvaren.client.core.FakeAndroidKeyStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** The update overlay through MainActivity against the backend stand-in; the test plays the system's package parser and installer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn
    /**
     * Null until launch(), so tearDown closes only a scenario that a test actually started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Where the download is expected to land, named after the version code 229 that setUp offers.
     */
    private val apk get() = File(app.cacheDir, "updates/update-229.apk")
    /**
     * 300 000 bytes whose values wrap through the Byte range; the overlay is expected to show this
     * size as "1 МБ".
     */
    private val goodBytes = ByteArray(300_000) { it.toByte() }

    @Before fun setUp() {
        FakeAndroidKeyStore.install()
        // Starts without install permission, so the first install attempt has to ask for it
        // through settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        backend = BackendStandIn().start()
        System.setProperty("torvaren.api.base.url", backend.baseUrl)
        backend.state.app.apply { versionCode = 229; versionName = "2.2.18"; changelog = "- Быстрее подключение\n- Новые локации"; apk = goodBytes }
    }

    @After fun tearDown() {
        scenario?.close()
        System.clearProperty("torvaren.api.base.url")
        backend.stop()
    }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    /**
     * Going to CREATED and back to RESUMED stops and restarts the activity, as when the user
     * returns to the app.
     */
    private fun restart() = scenario!!.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED).also { rule.waitForIdle() }

    // The system's package parser reading the good file: this app at the offered version.
    private fun systemReadsGoodFile() = shadowOf(app.packageManager).setPackageArchiveInfo(apk.path,
        PackageInfo().apply { packageName = app.packageName; longVersionCode = 229 })

    // First the unknown-sources settings screen; once the permission is granted, the next start hands the file over.
    private fun assertInstallerGetsTheFile() {
        waitFor("Установить")
        // Without the permission, the app must open the unknown-sources settings for its own
        // package.
        assertTrue(started().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES && it.data.toString() == "package:com.torvaren.client" })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        restart()
        // After the grant and a restart, exactly one ACTION_VIEW start must hand over the file.
        val intent = started().single { it.action == Intent.ACTION_VIEW }
        // The file is shared through the app's content provider, not as a file path.
        assertEquals("content://com.torvaren.client.updates/updates/update-229.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer needs the read grant on the content URI; the flag is checked with a
        // bitmask.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file on disk must match the served bytes exactly.
        assertTrue(apk.readBytes().contentEquals(goodBytes))
    }

    /**
     * Drains Robolectric's queue of started activities, so each call returns only the starts made
     * since the previous call.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test fun optionalUpdateShowsChangelogAndLaterHidesItUntilRestart() {
        launch()
        waitFor("Доступно обновление")
        rule.onNodeWithText("Быстрее подключение").assertExists()
        rule.onNodeWithText("Новые локации").assertExists()
        // 2.2.17 is the installed version shown next to the offered 2.2.18.
        rule.onNodeWithText("v2.2.17  →  v2.2.18  ·  1 МБ").assertExists()
        click("Позже")
        rule.waitForIdle()
        gone("Доступно обновление")
        // After a stop-start cycle, plus time for a new check, the dismissed overlay must still
        // stay hidden.
        restart()
        Thread.sleep(500)
        rule.waitForIdle()
        gone("Доступно обновление")
    }

    @Test fun downloadShowsProgressAndAGoodFileReachesTheInstaller() {
        launch()
        waitFor("Обновить")
        systemReadsGoodFile()
        val progress = CopyOnWriteArrayList<Float>()
        scenario!!.onActivity {
            val vm = ViewModelProvider(it)[AppUpdateViewModel::class.java]
            // Unconfined runs the collector at once on each emission, so every Downloading
            // progress value is recorded.
            it.lifecycleScope.launch(Dispatchers.Unconfined) { vm.state.collect { s -> if (s is AppUpdateViewModel.State.Downloading) progress += s.progress } }
        }
        // The stand-in serves nothing while its state is held: the bar stays at its start.
        synchronized(backend.state) {
            click("Обновить")
            waitFor("Загрузка… 0%")
            gone("Позже")
        }
        assertInstallerGetsTheFile()
        // At least one intermediate value proves progress was reported during the download, and
        // the last must be exactly 1.
        assertTrue(progress.any { it > 0f && it < 1f })
        assertEquals(1f, progress.last())
    }

    @Test fun aDamagedFileIsDeletedAndShowsItsErrorWithRetry() {
        // Bytes that no archive info is registered for, so the downloaded file counts as damaged.
        backend.state.app.apk = "not an apk".toByteArray()
        launch()
        waitFor("Обновить")
        click("Обновить")
        waitFor("Скачанный файл повреждён — попробуйте ещё раз")
        // The damaged file must be deleted, not left in the cache.
        assertFalse(apk.exists())
        // Swapped under the lock, so the retry downloads the good bytes.
        synchronized(backend.state) { backend.state.app.apk = goodBytes }
        systemReadsGoodFile()
        click("Повторить")
        waitFor("Установить")
        assertTrue(apk.readBytes().contentEquals(goodBytes))
    }

    @Test fun aMandatoryUpdateCannotBeDismissed() {
        backend.state.app.mandatory = true
        launch()
        waitFor("Время обновиться")
        gone("Позже")
        // Back must not dismiss a mandatory update; instead the task has to move to the back.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.onNodeWithText("Время обновиться").assertExists()
        scenario!!.onActivity { assertTrue(shadowOf(it).isTaskMovedToBack) }
        // A restart must show the mandatory overlay again.
        restart()
        rule.onNodeWithText("Время обновиться").assertExists()
    }

    @Test fun noNewerVersionShowsNothing() {
        // With 228 offered instead of 229, neither overlay may appear.
        backend.state.app.versionCode = 228
        launch()
        // The check answers within a second or two elsewhere; here nothing shows for three.
        repeat(15) {
            Thread.sleep(200)
            rule.waitForIdle()
            gone("Доступно обновление")
            gone("Время обновиться")
        }
    }
}
