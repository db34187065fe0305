package com.torvaren.client.vpn.own

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit

/**
 * Фоновое обновление собственных подписок.
 *
 * [schedule] ставит периодическую задачу раз в 12 ч, только когда подписок хотя бы одна
 * и только по сети, и оставляет в работе уже стоящую. Сам воркер делает всё одним вызовом
 * репозитория: обновляет устаревшие подписки.
 */
class OwnKeysRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val deps = EntryPointAccessors.fromApplication(applicationContext, Dependencies::class.java)
        // Подписки моложе 11 ч репозиторий пропускает.
        val updated = deps.ownKeys().refreshStale(TimeUnit.HOURS.toMillis(11))
        Log.i(TAG, "фоновое обновление подписок: обновлено $updated")
        // Success is returned regardless of how many were updated, so the worker is never retried
        // here.
        return Result.success()
    }

    /**
     * Dependencies are pulled from the application entry point because the worker is built with
     * only a context and parameters.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun ownKeys(): OwnKeysRepository
    }

    companion object {
        private const val TAG = "OwnKeysRefresh"
        private const val WORK_NAME = "own-keys-refresh"
        private const val REFRESH_EVERY_HOURS = 12L

        fun schedule(context: Context, hasSubscriptions: Boolean) {
            // If WorkManager cannot be obtained, scheduling is skipped silently instead of
            // throwing.
            val workManager = runCatching { WorkManager.getInstance(context) }.getOrNull() ?: return
            // With no subscriptions the unique work is cancelled, so no periodic refresh stays
            // queued.
            if (!hasSubscriptions) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }

            val request = PeriodicWorkRequestBuilder<OwnKeysRefreshWorker>(
                REFRESH_EVERY_HOURS,
                TimeUnit.HOURS,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()

            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                // KEEP: не сбрасываем таймер на каждом изменении подписок.
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
