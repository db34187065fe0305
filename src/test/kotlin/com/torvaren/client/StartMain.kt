package com.torvaren.client

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import com.torvaren.client.core.FakeAndroidKeyStore
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn

/** The start command: Robolectric hosts MainActivity against the backend stand-in on loopback. */
object StartMain {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * NATIVE graphics lets the composition draw real pixels for the screenshot taken below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Reads the unmerged tree, so each node's own Text entries and EditableText are collected;
     * blank strings are dropped.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() }
        .filter { it.isNotBlank() }

    @Test fun start() {
        FakeAndroidKeyStore.install()
        val backend = BackendStandIn().start()
        System.setProperty("torvaren.api.base.url", backend.baseUrl)
        println("Backend stand-in: ${backend.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Settle: past the splash, then until the screen's texts stop changing (at most 20 s).
            rule.mainClock.advanceTimeBy(2_500)
            var last = emptyList<String>()
            var stable = 0
            val end = System.currentTimeMillis() + 20_000
            // Three equal non-empty reads in a row count as settled: reads A, A, A, A end the loop
            // at the fourth, and any change resets the count.
            while (stable < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(500)
                rule.mainClock.advanceTimeBy(500)
                val now = texts()
                stable = if (now == last && now.isNotEmpty()) stable + 1 else 0
                last = now
            }
            val png = File("target/start.png")
            // The first root is saved at PNG quality 100 to target/start.png, relative to the
            // working directory.
            png.outputStream().use { out -> rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("Screenshot: ${png.absolutePath}")
            println("Texts on screen:")
            last.forEach { println("  $it") }
        }
        backend.stop()
    }
}
