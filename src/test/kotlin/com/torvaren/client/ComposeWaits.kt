package com.torvaren.client

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/** Waits up to 15 s until a node matching [m] is on screen ([present]) or none is. */
fun ComposeTestRule.waitFor(m: SemanticsMatcher, present: Boolean = true) =
    waitUntil(15_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() == present }

/**
 * Waits up to 15 s for a condition off the UI. The test runs on the main thread, so the main looper is run
 * on each check: what the app posted to it (coroutine resumptions, collectors) happens meanwhile.
 */
fun ComposeTestRule.waitOffUi(condition: () -> Boolean) =
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
