/*
 * Starts and stops a sing-box service by calling the libbox `Libbox` class through reflection, so
 * nothing is launched when that class can't be loaded. `start` runs a one-time setup, builds a
 * service from the config string, starts it and keeps it in `service`. `stop` closes that service
 * and clears the field. Setup state sits in the companion and is shared by all instances. Failures
 * are logged, not thrown.
 */
package com.torvaren.client.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.lang.reflect.Method

/**
 * Тонкая обёртка над `libbox`. Держит ссылку на запущенный сервис sing-box, чтобы
 * корректно выключить его, когда сервис останавливается.
 *
 * Если `libbox.aar` нет на classpath, [start] ничего не запускает и работает
 * как заглушка; иначе [start]/[stop] вызывают Libbox.newService() через рефлексию.
 */
class SingBoxRunner {
    @Volatile private var service: Any? = null

    fun start(context: Context, config: String) {
        // While a service is held, repeated calls do nothing.
        if (service != null) return
        val libboxClass: Class<*>? = runCatching {
            Class.forName(LIBBOX_FQN)
        }.getOrNull()
        if (libboxClass == null) {
            Log.i(TAG, "libbox.aar not on classpath — running as stub")
            return
        }
        runCatching {
            ensureSetup(context, libboxClass)
            val newService = libboxClass.getMethod("newService", String::class.java)
            val instance = newService.invoke(null, config)
                ?: error("Libbox.newService returned null")
            // The field is set only after `start` succeeds, so a failed start leaves it null and a
            // later call can retry.
            instance.javaClass.getMethod("start").invoke(instance)
            service = instance
            Log.i(TAG, "sing-box started")
        }.onFailure { Log.e(TAG, "sing-box start failed", it) }
    }

    fun stop() {
        val s = service ?: return
        runCatching { s.javaClass.getMethod("close").invoke(s) }
            .onFailure { Log.w(TAG, "sing-box close failed", it) }
        // The field is cleared even when `close` throws, so the next `start` builds a fresh
        // service.
        service = null
        Log.i(TAG, "sing-box stopped")
    }

    private fun ensureSetup(context: Context, libboxClass: Class<*>) {
        if (setupDone) return
        // Double-checked locking: the volatile flag skips the lock once setup is done, and the
        // second check stops two threads from both calling `setup`.
        synchronized(SingBoxRunner::class) {
            if (setupDone) return
            val workDir = File(context.filesDir, "singbox").apply { mkdirs() }
            val tempDir = File(context.cacheDir, "singbox").apply { mkdirs() }
            val setup = libboxClass.getMethod(
                "setup", String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
            )
            setup.invoke(null, workDir.absolutePath, tempDir.absolutePath, false)
            setupDone = true
        }
    }

    companion object {
        private const val TAG = "SingBoxRunner"
        private const val LIBBOX_FQN = "io.nekohasekai.libbox.Libbox"
        @Volatile private var setupDone = false

        /** Есть ли реальный `Libbox` на classpath. */
        val LIBRARY_PRESENT: Boolean by lazy {
            // `initialize = false` loads the class without running its static initializers; `lazy`
            // evaluates this only once.
            runCatching { Class.forName(LIBBOX_FQN, false, SingBoxRunner::class.java.classLoader) }
                .isSuccess
        }
    }
}
