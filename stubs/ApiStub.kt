package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID

/**
 * Stand-in for the app's backend, which cannot be had here: one HTTP server on loopback that answers
 * for all three API hosts (content, account and logging; the "hybrid.api" setting points the app at
 * it). It serves the navigation from stubs/navigation.json, logs players in from stubs/players.json,
 * hands out and checks password-reset codes, and keeps the log entries that the app posts.
 * A number may come as 27... (login) or 0... (reset): both name the same player.
 */
class ApiStub(private val dataDir: File = File("stubs"), port: Int = 0) {

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val players: MutableMap<String, String> = HashMap()
    val resetCodes: MutableMap<String, String> = HashMap()
    val logEntries: MutableList<JsonObject> = ArrayList()
    val requests: MutableList<String> = ArrayList()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val file = File(dataDir, "players.json")
        if (file.exists()) {
            val list: List<Map<String, String>> = gson.fromJson(file.readText(), object : TypeToken<List<Map<String, String>>>() {}.type)
            list.forEach { players[number(it.getValue("mobileNumber"))] = it.getValue("password") }
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                log("error: $e")
                reply(exchange, 500, "\"Internal Server Error\"")
            }
        }
    }

    fun start(): ApiStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        synchronized(requests) { requests.add("$method $path") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        log("$method $path")
        when {
            method == "GET" && path == "/api/v1/Navigation/region/ZA/iOS" ->
                reply(exchange, 200, File(dataDir, "navigation.json").readText())
            method == "POST" && path == "/Authentication/Login" -> {
                val login = gson.fromJson(body, JsonObject::class.java)
                val player = number(login["userName"].asString)
                if (players[player] != null && players[player] == login["password"].asString) {
                    reply(exchange, 200, gson.toJson(UUID.randomUUID().toString()))
                } else {
                    refuse(exchange, 401, "Your mobile number or password is incorrect.")
                }
            }
            method == "GET" && path.startsWith("/Authentication/ResetPassword/") -> {
                val player = number(path.substringAfterLast('/'))
                if (players.containsKey(player)) {
                    val code = String.format("%06d", SecureRandom().nextInt(1000000))
                    synchronized(resetCodes) { resetCodes[player] = code }
                    log("reset code for 0$player: $code")
                    reply(exchange, 200, "true")
                } else {
                    refuse(exchange, 404, "No account is registered for that mobile number.")
                }
            }
            method == "POST" && path == "/Authentication/ResetPassword" -> {
                val reset = gson.fromJson(body, JsonObject::class.java)
                val player = number(reset["MobileNumber"].asString)
                val code = synchronized(resetCodes) { resetCodes[player] }
                if (code != null && code == reset["PasswordResetCode"].asString) {
                    synchronized(resetCodes) { resetCodes.remove(player) }
                    players[player] = reset["NewPassword"].asString
                    reply(exchange, 200, "true")
                } else {
                    refuse(exchange, 400, "The reset code is incorrect.")
                }
            }
            method == "POST" && path == "/api/v1/logstash/log" -> {
                val entry = gson.fromJson(body, JsonObject::class.java)
                synchronized(logEntries) { logEntries.add(entry) }
                log("log entry: $entry")
                reply(exchange, 200, "{}")
            }
            else -> reply(exchange, 404, "\"Not Found\"")
        }
    }

    /** A refusal comes with status 200 and the body that the app reads as LoginErrorResponse. */
    private fun refuse(exchange: HttpExchange, code: Long, message: String) {
        val payload = mapOf("ResponseCode" to code, "ResponseMessage" to message)
        reply(exchange, 200, gson.toJson(mapOf("HasTemplate" to false, "Payload" to payload)))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun log(line: String) = println("[api stub] $line")

    /** 27821234567, 0821234567 and 821234567 are one player. */
    private fun number(mobileNumber: String): String {
        val digits = mobileNumber.trim()
        return when {
            digits.length == 11 && digits.startsWith("27") -> digits.substring(2)
            digits.length == 10 && digits.startsWith("0") -> digits.substring(1)
            else -> digits
        }
    }
}
