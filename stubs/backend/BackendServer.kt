/*
 * Stand-in for the app's HTTP backend, which is not part of this project: a small working server
 * on this machine for the endpoints in zz/api, answering in the app's ResponseJson envelope.
 * It issues and refreshes tokens, answers HTTP 401 to a stale or unknown Authorization, stores
 * uploaded runs and opens / closes GPS sign-in per record id.
 * Run beside the app: BackendServer.main([port]) binds 127.0.0.1 (a free port when none is given).
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = Gson()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** Uploaded run results, as received. */
    val uploads = CopyOnWriteArrayList<JsonObject>()

    /** GPS sign-in records by id. */
    val gpsRecords = ConcurrentHashMap<String, JsonObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/authorization/user/refreshToken") { refreshToken(it) }
        server.createContext("/education/attainability/gps/switch") { gpsSwitch(it, 0) }
        server.createContext("/education/activity/simple/attainability/gps/switch") { gpsSwitch(it, 1) }
        server.createContext("/running/app/uploadRunningDetails") { upload(it) }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Signs a user in: a new access / refresh token pair, as the mini program's login gets it. */
    fun issueTokens(userId: String): Map<String, Any> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        return mapOf(
            "accessToken" to access, "refreshToken" to refresh, "tokenType" to "Bearer",
            "accessTokenExpires" to System.currentTimeMillis() + 7200_000
        )
    }

    /** Lets an access token go stale, as when it expires. */
    fun expireAccessToken(token: String) {
        accessTokens.remove(token)
    }

    private fun refreshToken(exchange: HttpExchange) = handle(exchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            val parts = it.split("=", limit = 2)
            parts[0] to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
        val userId = refreshTokens.remove(query["refreshToken"] ?: "")
            ?: return@handle envelope(1001, "refresh token is invalid", null)
        envelope(0, "", issueTokens(userId))
    }

    private fun gpsSwitch(exchange: HttpExchange, type: Int) = authorized(exchange) { body ->
        val id = body.get("id")?.asString ?: return@authorized envelope(1002, "missing record id", null)
        val record = gpsRecords.getOrPut(id) {
            JsonObject().apply {
                addProperty("id", id)
                addProperty("attainabilitySwitch", 0)
                addProperty("times", 1)
                addProperty("weekIndex", 1)
            }
        }
        synchronized(record) {
            val open = record.get("attainabilitySwitch").asInt == 1
            record.addProperty("attainabilitySwitch", if (open) 0 else 1)
            record.addProperty("attainabilityType", type)
            if (!open) {
                record.addProperty("locationLatitude", body.get("locationLatitude").asDouble)
                record.addProperty("locationLongitude", body.get("locationLongitude").asDouble)
                record.addProperty("radius", body.get("radius").asInt)
            }
            envelope(0, "", record.deepCopy())
        }
    }

    private fun upload(exchange: HttpExchange) = authorized(exchange) { body ->
        uploads.add(body)
        envelope(0, "", true)
    }

    private fun authorized(exchange: HttpExchange, block: (JsonObject) -> String) = handle(exchange) {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().substringAfterLast(' ')
        if (!accessTokens.containsKey(token)) return@handle null
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        block(gson.fromJson(text, JsonObject::class.java) ?: JsonObject())
    }

    /** A null answer is HTTP 401. */
    private fun handle(exchange: HttpExchange, block: () -> String?) {
        val answer = try {
            block()
        } catch (e: Exception) {
            envelope(1000, e.message ?: "error", null)
        }
        val bytes = (answer ?: envelope(401, "unauthorized", null)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(if (answer == null) 401 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, message: String, data: Any?): String =
        gson.toJson(mapOf("code" to code, "message" to message, "data" to data))

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer(args.firstOrNull()?.toInt() ?: 0).start()
            println("Backend stand-in listening at ${server.url}")
            println("Tokens for user \"1\": ${server.gson.toJson(server.issueTokens("1"))}")
        }
    }
}
