/*
 * Round-trips the encrypted storage classes under Robolectric, with FakeAndroidKeyStore installed
 * before each test. Each test writes through one instance and reads through a second one built on
 * the same context, so the data must really persist rather than live only in the first object.
 */
package com.torvaren.client.core.storage

import android.app.Application
import com.torvaren.client.core.FakeAndroidKeyStore
import com.torvaren.client.core.domain.models.LocationItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncryptedStoresTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun offlineCacheKeepsLocationsConfigsAndResponsesUntilCleared() = runBlocking {
        // One location that sets port too, so the equality check on the read-back list covers that
        // field as well.
        val items = listOf(LocationItem("l1", "Германия", "DE", "192.0.2.1", "NORMAL", port = 443))
        OfflineCache(ctx).apply {
            saveLocations(items)
            saveConfig("l1", """{"shareUri":"vless://x"}""")
            saveResponse("/api/client/me", "{}")
        }
        val cache = OfflineCache(ctx)
        assertEquals(items, cache.locations())
        assertEquals("""{"shareUri":"vless://x"}""", cache.config("l1"))
        // configSavedAt is positive once a config is saved and returns 0L after clear().
        assertTrue(cache.configSavedAt("l1") > 0)
        assertEquals("{}", cache.response("/api/client/me"))
        // A single clear() wipes locations, stored responses and config timestamps together.
        cache.clear()
        assertNull(cache.locations())
        assertNull(cache.response("/api/client/me"))
        assertEquals(0L, cache.configSavedAt("l1"))
    }

    @Test
    fun perAppListsToggleAndPersist() = runBlocking {
        PerAppStore(ctx).apply {
            // a.pkg is toggled twice and so drops out again, leaving only b.pkg; setIncluded
            // replaces the included set as a whole.
            toggleExcluded("a.pkg")
            toggleExcluded("b.pkg")
            toggleExcluded("a.pkg")
            setIncluded(setOf("x.pkg"))
        }
        val store = PerAppStore(ctx)
        // excluded is read as a Flow, while included exposes a current value, hence first()
        // against value.
        assertEquals(setOf("b.pkg"), store.excluded.first())
        assertEquals(setOf("x.pkg"), store.included.value)
    }
}
