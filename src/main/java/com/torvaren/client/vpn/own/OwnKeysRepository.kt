package com.torvaren.client.vpn.own

import android.content.Context
import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.domain.models.OwnServer
import com.torvaren.client.core.domain.models.OwnSource
import com.torvaren.client.core.domain.models.OwnSourceKind
import com.torvaren.client.core.storage.OwnKeysStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Репозиторий «Мои ключи»: хранит пользовательские подписки и свободные
 * ссылки, даёт список «мест» для подключения и поиск сервера по идентификатору местоположения
 * (см. [OwnKeyIds]).
 *
 * Состояние хранится в памяти ([StateFlow]) и пишется на диск ([OwnKeysStore]).
 * [init] запускает первоначальную загрузку, [find] дожидается её завершения.
 */
@Singleton
class OwnKeysRepository @Inject constructor(
    private val store: OwnKeysStore,
    @ApplicationContext private val context: Context,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val loaded = CompletableDeferred<Unit>()
    // Загрузчик подписок; секрет устройства берётся из хранилища.
    private val fetcher = SubscriptionFetcher(context) { store.deviceSecret() }

    private val _sources = MutableStateFlow<List<OwnSource>>(emptyList())

    /** Все источники (подписки и свободные ключи). */
    val sources: StateFlow<List<OwnSource>> = _sources.asStateFlow()

    /**
     * Все свои серверы, развёрнутые в [LocationItem] для общего выбора местоположения.
     */
    val locations: StateFlow<List<LocationItem>> = _sources
        .map { list -> list.flatMap { it.servers.map { server -> server.toLocationItem(it) } } }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    init {
        scope.launch {
            // The load runs on the IO scope. loaded is completed only after _sources is filled, so
            // everything that awaits it sees the stored data rather than the empty initial list.
            _sources.value = store.load()
            loaded.complete(Unit)
            scheduleBackgroundRefresh(_sources.value)
        }
    }

    // Перепланируем фоновое обновление подписок (OwnKeysRefreshWorker), только когда меняется
    // признак «есть ли подписки».
    private fun scheduleBackgroundRefresh(sources: List<OwnSource>) {
        val hasSubscriptions = sources.any { it.kind == OwnSourceKind.SUBSCRIPTION }
        // scheduledFor starts as null, so the first call always schedules. After that the worker
        // is rescheduled only when the presence of subscriptions changes, not on every commit.
        if (scheduledFor == hasSubscriptions) return
        scheduledFor = hasSubscriptions
        OwnKeysRefreshWorker.schedule(context, hasSubscriptions)
    }

    @Volatile
    private var scheduledFor: Boolean? = null

    /**
     * Найти сервер и его источник по идентификатору «своего» местоположения. Дожидается
     * первоначальной загрузки.
     *
     * @return пара «источник + сервер» или `null`, если такого сервера больше нет
     *         (источник удалён/подписка больше не содержит сервер).
     */
    suspend fun find(locationId: String): Pair<OwnSource, OwnServer>? {
        // Suspends until the first load completes. findNow called before then sees an empty list
        // and returns null.
        loaded.await()
        return findNow(locationId)
    }

    /** То же, что [find], но без ожидания загрузки. */
    fun findNow(locationId: String): Pair<OwnSource, OwnServer>? {
        // Ids that OwnKeyIds does not treat as its own are rejected at once, without scanning the
        // sources.
        if (!OwnKeyIds.isOwn(locationId)) return null
        val serverId = OwnKeyIds.serverId(locationId)
        // Sources are scanned in list order, so when the same server id appears in several sources
        // the first one wins.
        for (source in _sources.value) {
            val server = source.servers.firstOrNull { it.id == serverId }
            if (server != null) return source to server
        }
        return null
    }

    // ─── Добавление ───────────────────────────────────────────────────────────────────────────

    /**
     * Результат добавления из одного поля ввода.
     */
    sealed interface AddResult {
        /** Добавлено. [locationId] — куда сразу можно вести подключение, если разобрался сервер. */
        data class Added(val message: String, val locationId: String?) : AddResult
        /** Не удалось. */
        data class Failed(val message: String) : AddResult
    }

    /**
     * Добавить то, что вставил пользователь в одно поле: ссылку на подписку, либо один/несколько
     * прокси-ключей. Передаётся сырой текст из буфера обмена как есть — тип (подписка или ключи)
     * определяется по составу.
     *
     * Логика:
     *  • если это похоже на ссылку подписки (и ключей нет) — подтянуть её и добавить как источник;
     *  • иначе разобрать текст как набор ключей и слить их в источник «Мои ключи» (создав его,
     *    если ещё нет); повторный вставленный ключ пропускается, без ошибки.
     */
    suspend fun add(text: String): AddResult {
        loaded.await()
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return AddResult.Failed("Буфер обмена пуст — скопируйте ключ или адрес подписки.")
        }

        // Похоже на ссылку подписки — подтягиваем её и добавляем отдельным источником.
        if (OwnKeyParser.links(trimmed).isEmpty()) {
            SubscriptionFetcher.subscriptionUrl(trimmed)?.let { return addSubscription(it) }
        }

        val parsed = OwnKeyParser.servers(trimmed)
        if (parsed.isEmpty()) {
            return AddResult.Failed("Не похоже на ссылку на подписку или ключ.")
        }

        // Reading, merging and saving happen under one mutex, so two concurrent adds cannot both
        // create a separate "Мои ключи" source or overwrite each other's keys.
        val (added, firstId) = mutex.withLock {
            val current = _sources.value
            val existing = current.firstOrNull { it.kind == OwnSourceKind.LINKS }
            val knownKeys = existing?.servers.orEmpty().associateBy { it.link ?: it.xrayConfig.orEmpty() }
            // Operator precedence: this parses as `link ?: (xrayConfig.orEmpty() !in knownKeys)`,
            // so any server with a non-null link passes the filter and is treated as new even if
            // it is already known.
            val unique = parsed.filter { it.link ?: it.xrayConfig.orEmpty() !in knownKeys }
            // Идентификатор первого сервера — новый или уже имевшийся.
            val firstId = parsed.first().let { incoming ->
                knownKeys[incoming.link ?: incoming.xrayConfig.orEmpty()] ?: unique.first()
            }.id

            val updated = if (existing != null) {
                current.map { if (it.id == existing.id) it.copy(servers = it.servers + unique) else it }
            } else {
                current + OwnSource(
                    id = UUID.randomUUID().toString(),
                    kind = OwnSourceKind.LINKS,
                    title = "Мои ключи",
                    servers = unique,
                )
            }
            commit(updated)
            unique to firstId
        }

        val message = when {
            added.isEmpty() -> "Этот ключ уже добавлен."
            added.size == 1 -> "Ключ добавлен."
            else -> "Добавлено ключей: ${added.size}."
        }
        return AddResult.Added(message, OwnKeyIds.locationId(firstId))
    }

    /** Добавить ссылку на подписку отдельным источником (или обновить существующий). */
    private suspend fun addSubscription(url: String): AddResult {
        // Уже добавлена такая подписка — освежаем её вместо дубля.
        val existing = _sources.value.firstOrNull { it.kind == OwnSourceKind.SUBSCRIPTION && it.url == url }
        if (existing != null) {
            // refresh returns null on success, so any non-null value is an error message to pass
            // on.
            refresh(existing.id)?.let { return AddResult.Failed(it) }
            val firstId = _sources.value.firstOrNull { it.id == existing.id }?.servers?.firstOrNull()?.id
            return AddResult.Added("Эта подписка уже добавлена — обновили её.", firstId?.let(OwnKeyIds::locationId))
        }

        val fetched = try {
            fetcher.fetch(url)
        } catch (e: OwnKeyException) {
            return AddResult.Failed(e.message ?: "Подписка не загрузилась.")
        }

        val source = OwnSource(
            id = UUID.randomUUID().toString(),
            kind = OwnSourceKind.SUBSCRIPTION,
            title = fetched.title?.takeIf { it.isNotBlank() } ?: "Подписка",
            url = url,
            servers = fetched.servers,
            updatedAt = System.currentTimeMillis(),
            info = fetched.info,
            supportUrl = fetched.supportUrl,
            webPageUrl = fetched.webPageUrl,
            announce = fetched.announce,
            updateIntervalHours = fetched.updateIntervalHours,
        )
        // The new subscription goes in front of the list. The list is read under the lock, so an
        // entry committed concurrently is not lost.
        mutex.withLock { commit(listOf(source) + _sources.value) }
        val firstId = source.servers.firstOrNull()?.id
        return AddResult.Added(
            "Подписка добавлена: серверов — ${source.servers.size}.",
            firstId?.let(OwnKeyIds::locationId),
        )
    }

    // ─── Обновление / удаление ────────────────────────────────────────────────────────────────

    /**
     * Загрузить источник-подписку по его адресу заново и обновить его серверы, сохраняя
     * идентификаторы уже имевшихся серверов (см. [merged]).
     *
     * @return null при успехе, а также если источника нет или у него нет адреса;
     *         иначе текст ошибки.
     */
    suspend fun refresh(sourceId: String): String? {
        loaded.await()
        val source = _sources.value.firstOrNull { it.id == sourceId } ?: return null
        val url = source.url ?: return null
        val result = try {
            fetcher.fetch(url)
        } catch (e: OwnKeyException) {
            return e.message ?: "Подписка не загрузилась."
        }

        // The network fetch runs outside the lock. The source is looked up again under the lock,
        // so a removal during the fetch is not undone; in that case null is returned, the same as
        // success.
        mutex.withLock {
            val current = _sources.value.firstOrNull { it.id == sourceId } ?: return null
            val merged = current.merged(result)
            commit(_sources.value.map { if (it.id == sourceId) merged else it })
        }
        return null
    }

    /**
     * Тихо освежить все подписки, которые давно не обновлялись.
     * Порог — интервал из источника (по умолчанию [AUTO_REFRESH_HOURS]), ограниченный
     * от 1 до [AUTO_REFRESH_HOURS] часов, и не больше [maxAgeMs], если он задан.
     * Подписки, обновившиеся не так давно, пропускаются.
     *
     * @return число успешно обновлённых подписок.
     */
    suspend fun refreshStale(maxAgeMs: Long? = null): Int {
        loaded.await()
        val now = System.currentTimeMillis()
        var refreshed = 0
        for (source in _sources.value) {
            if (source.kind != OwnSourceKind.SUBSCRIPTION) continue
            // A missing interval defaults to 12 hours, and any interval is clamped to 1..12.
            // Example: 0 becomes 1 and 48 becomes 12.
            val interval = (source.updateIntervalHours ?: AUTO_REFRESH_HOURS)
                .coerceIn(1, AUTO_REFRESH_HOURS)
            val threshold = minOf(interval * 3_600_000L, maxAgeMs ?: Long.MAX_VALUE)
            // A source counts as fresh only when its age falls in [0, threshold). A negative age,
            // from an updatedAt in the future, is treated as stale and gets refreshed. Example:
            // with a 24-hour interval it is clamped to 12, so the threshold is 43,200,000 ms; with
            // maxAgeMs = 3,600,000 the threshold is one hour.
            if (now - source.updatedAt in 0 until threshold) continue // ещё свежая
            // Only successful refreshes are counted. Errors are swallowed and the loop moves on to
            // the remaining sources.
            if (refresh(source.id) == null) refreshed++
        }
        return refreshed
    }

    /** Удалить источник целиком. */
    suspend fun remove(sourceId: String) {
        loaded.await()
        mutex.withLock {
            commit(_sources.value.filter { it.id != sourceId })
        }
    }

    /**
     * Удалить один сервер сразу из всех источников. Пустые источники свободных
     * ключей убираем целиком. [locationId] — идентификатор «своего» местоположения (см. [OwnKeyIds]).
     */
    suspend fun removeServer(locationId: String) {
        loaded.await()
        val serverId = OwnKeyIds.serverId(locationId)
        mutex.withLock {
            val updated = _sources.value.mapNotNull { source ->
                val servers = source.servers.filterNot { it.id == serverId }
                // An emptied links source is dropped entirely. An emptied subscription is kept,
                // because its next refresh may bring servers back.
                if (servers.isEmpty() && source.kind == OwnSourceKind.LINKS) null
                else source.copy(servers = servers)
            }
            commit(updated)
        }
    }

    // ─── Внутреннее ───────────────────────────────────────────────────────────────────────────

    /**
     * Вписать свежезагруженное в существующий источник, сохранив идентификаторы уже имевшихся
     * серверов. Отождествляем по ключу подключения ([OwnServer.link]); если совпадения нет —
     * по «подпечатку» `имя|хост|порт|протокол`. Найденным даётся старый [OwnServer.id],
     * новым — свежий из парсера; один старый идентификатор не переиспользуется дважды.
     */
    private fun OwnSource.merged(result: SubscriptionFetcher.Result): OwnSource {
        val byKey = servers.associateBy { it.link ?: it.xrayConfig.orEmpty() }
        val byFingerprint = servers.associateBy { it.fingerprint() }
        val reused = mutableSetOf<String>()
        val newServers = result.servers.map { incoming ->
            val match = byKey[incoming.link ?: incoming.xrayConfig.orEmpty()]
                ?: byFingerprint[incoming.fingerprint()]
            // reused.add returns false when an old id has already been handed out. A later
            // duplicate match then keeps the parser's fresh id, so two servers never share one id.
            if (match != null && reused.add(match.id)) {
                incoming.copy(id = match.id)
            } else {
                incoming
            }
        }
        return copy(
            title = result.title?.takeIf { it.isNotBlank() } ?: title,
            servers = newServers,
            updatedAt = System.currentTimeMillis(),
            info = result.info,
            supportUrl = result.supportUrl,
            webPageUrl = result.webPageUrl,
            announce = result.announce,
            updateIntervalHours = result.updateIntervalHours,
        )
    }

    /** Подпечаток сервера вне ключа — для сопоставления при обновлении, если ссылка сменилась. */
    private fun OwnServer.fingerprint() = "$name|$host|$port|$protocol"

    /**
     * Memory is updated before the disk write, so observers see the change even if save later
     * fails. Callers hold the mutex, which keeps writes ordered.
     */
    private suspend fun commit(sources: List<OwnSource>) {
        _sources.value = sources
        store.save(sources)
        scheduleBackgroundRefresh(sources)
    }

    private companion object {
        /** Верхний предел интервала автообновления подписки, в часах (он же интервал по умолчанию). */
        const val AUTO_REFRESH_HOURS = 12
    }

}

internal fun OwnServer.toLocationItem(source: OwnSource): LocationItem {
    // The location id is derived from the server id through OwnKeyIds, not taken from it directly.
    val locationId = OwnKeyIds.locationId(id)
    return LocationItem(
        id = locationId,
        country = name,
        countryCode = countryCode.orEmpty(),
        ip = host,
        tag = OwnKeyIds.TAG,
        serverName = source.title,
        serverActive = true,
        protocol = protocol,
        port = port,
        sni = sni,
        transport = transport,
        security = security,
    )
}
