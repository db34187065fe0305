// Stand-in for the app's server (BuildConfig.API_BASE_URL): the client API on the JDK's HTTP server, state in memory.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStandIn(private val port: Int = 0) {
    val state = StandInState()
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService
    private val routes = mutableListOf<Route>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        authRoutes()
        shopRoutes()
        contentRoutes()
        referralRoutes()
    }

    fun start(): BackendStandIn {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = executor
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The last one-time code 'mailed' to [email] (also printed to stdout), or null. */
    fun lastOtp(email: String): String? = synchronized(state) { state.mailbox[email.trim().lowercase()] }

    internal fun on(method: String, path: String, auth: Boolean = true, handler: Call.() -> Any?) {
        routes += Route(method, path.split('/'), auth, handler)
    }

    private fun handle(ex: HttpExchange) {
        val segs = ex.requestURI.path.trim('/').split('/')
        val route = routes.firstOrNull { r ->
            r.method == ex.requestMethod && r.pattern.size == segs.size &&
                r.pattern.indices.all { r.pattern[it] == "{}" || r.pattern[it] == segs[it] }
        }
        val (status, body) = try {
            if (route == null) throw ApiError(404, "NOT_FOUND", "Не найдено")
            val params = route.pattern.indices.filter { route.pattern[it] == "{}" }.map { segs[it] }
            val text = ex.requestBody.readBytes().decodeToString()
            val json = if (text.isBlank()) JsonObject(emptyMap())
                else runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: bad("Некорректный запрос")
            val call = Call(ex, params, json, query(ex.requestURI.rawQuery))
            when (val out = synchronized(state) { call.authorize(route.auth); route.handler(call) }) {
                is Raw -> out.status to out
                else -> 200 to obj("success" to true, "data" to out)
            }
        } catch (e: ApiError) {
            e.status to obj("success" to false, "error" to e.message, "code" to e.code)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to obj("success" to false, "error" to "Внутренняя ошибка сервера", "code" to "INTERNAL")
        }
        val (type, bytes) = if (body is Raw) body.type to body.bytes
            else "application/json; charset=utf-8" to body.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handler: Call.() -> Any?)

    inner class Call(val ex: HttpExchange, val params: List<String>, val body: JsonObject, val query: Map<String, String>) {
        var token: Token? = null
        val account: Account get() = token?.account ?: throw ApiError(401, "UNAUTHORIZED", "Требуется вход в аккаунт")
        val device: Device get() = token!!.device
        val state get() = this@BackendStandIn.state
        val baseUrl get() = this@BackendStandIn.baseUrl
        val serverPort get() = server.address.port
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)

        /** [required] routes need a live access token; elsewhere a bad one is ignored (guest). */
        fun authorize(required: Boolean) {
            val bearer = header("Authorization")?.removePrefix("Bearer ")?.trim()
            if (bearer.isNullOrEmpty()) { if (required) account; return }
            val t = state.tokens[bearer]?.takeIf { !it.refresh && !it.revoked }
            val error = when {
                t == null -> ApiError(401, "INVALID_TOKEN", "Сессия недействительна, войдите снова")
                t.expiresAt.isBefore(Instant.now()) -> ApiError(401, "TOKEN_EXPIRED", "Срок действия сессии истёк")
                else -> null
            }
            if (error != null) { if (required) throw error; return }
            t!!.device.lastSeenAt = Instant.now()
            token = t
        }
    }
}

class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

class Raw(val status: Int, val type: String, val bytes: ByteArray)

fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("no JSON for $v")
}

fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })

fun main(args: Array<String>) {
    val backend = BackendStandIn(args.firstOrNull()?.toInt() ?: 0).start()
    println(backend.baseUrl)
    Thread.currentThread().join()
}
