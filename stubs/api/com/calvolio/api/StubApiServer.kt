// Stand-in for the CalvoLio API server, which can't be had here: a small working replacement that
// ApiClient talks to. It keeps accounts, emailed codes (the "email" is its log), devices, user keys
// and each account's free_used_bytes in memory, and makes a fresh config per request.
// Started on its own: mvn -q test-compile exec:java (port 8765, or the first argument).
package com.calvolio.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class Account(val password: String, val userKey: String) {
    var freeUsedBytes = 0L
}

class StubApiServer(port: Int = 8765, private val log: (String) -> Unit = ::println) {

    val accounts = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, String>()
    private val deviceOwners = mutableMapOf<String, String>()
    private val anonymousKeys = mutableSetOf<String>()
    private val uzKeys = mutableSetOf<String>()
    private val random = SecureRandom()
    private val endpointPorts = mapOf("NL" to 51820, "UZ" to 51821)
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, answer) = try {
                val body = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() }.ifBlank { "{}" })
                handle(exchange, exchange.requestURI.path, body)
            } catch (e: Exception) {
                400 to JSONObject().put("ok", false).put("detail", e.message)
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, path: String, body: JSONObject): Pair<Int, JSONObject> {
        val ok = JSONObject().put("ok", true)
        val host = exchange.localAddress.address.hostAddress
        return when (path) {
            "/users" -> 200 to ok.put("user_key", newKey().also { anonymousKeys += it })
            "/uz/users" -> 200 to ok.put("user_key", newKey().also { uzKeys += it })
            "/config" -> {
                val key = body.getString("user_key")
                if (key !in anonymousKeys) return 403 to failure("detail", "Unknown user key")
                config(host, body.getString("location"), null)
            }
            "/uz/config" -> {
                val key = body.getString("user_key")
                if (key !in uzKeys) return 403 to failure("detail", "Unknown user key")
                config(host, "UZ", key)
            }
            "/auth/config" -> {
                val account = accountOf(body) ?: return 200 to failure("error", "Unknown user key")
                val (status, answer) = config(host, body.getString("location"), null)
                status to answer.put("quota", quota(account))
            }
            "/auth/quota" -> {
                val account = accountOf(body) ?: return 200 to failure("error", "Unknown user key")
                200 to ok.put("quota", quota(account))
            }
            "/auth/otp" -> {
                val email = body.getString("email")
                val owner = deviceOwners[body.getString("device_id")]
                if (owner != null && owner != email) return 409 to failure("detail", "Device already registered")
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = code
                log("Email to $email: your CalvoLio code is $code")
                200 to ok
            }
            "/auth/register" -> {
                val email = body.getString("email")
                val password = body.getString("password")
                when {
                    email in accounts -> 200 to failure("detail", "Email already registered")
                    codes[email] != body.getString("code") -> 200 to failure("detail", "Wrong code")
                    password.length < 8 -> 200 to failure("detail", "Password too short")
                    else -> {
                        val account = Account(password, newKey())
                        accounts[email] = account
                        codes.remove(email)
                        deviceOwners[body.getString("device_id")] = email
                        200 to ok.put("user_key", account.userKey)
                    }
                }
            }
            "/auth/login" -> {
                val account = accounts[body.getString("email")]
                if (account == null || account.password != body.getString("password")) {
                    return 200 to failure("detail", "Wrong email or password")
                }
                200 to ok.put("user_key", account.userKey)
            }
            else -> 404 to failure("detail", "Not found")
        }
    }

    private fun accountOf(body: JSONObject) = accounts.values.find { it.userKey == body.getString("user_key") }

    private fun failure(field: String, message: String) = JSONObject().put("ok", false).put(field, message)

    private fun quota(account: Account) = JSONObject().put("free_used_bytes", account.freeUsedBytes)

    private fun newKey() = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    /** A fresh key pair and address per request; UZ configs carry the server's own id= line. */
    private fun config(host: String, location: String, id: String?): Pair<Int, JSONObject> {
        val port = endpointPorts[location] ?: return 200 to failure("error", "Unknown location $location")
        val text = listOfNotNull(
            "[Interface]",
            id?.let { "id=$it" },
            "PrivateKey = ${newKey()}",
            "Address = 10.8.${random.nextInt(256)}.${2 + random.nextInt(250)}/32",
            "Jc = 4", "Jmin = 40", "Jmax = 70", "S1 = 0", "S2 = 0", "H1 = 1", "H2 = 2", "H3 = 3", "H4 = 4",
            "",
            "[Peer]",
            "PublicKey = ${newKey()}",
            "AllowedIPs = 0.0.0.0/0",
            "Endpoint = $host:$port"
        ).joinToString("\n")
        return 200 to JSONObject().put("ok", true).put("config", text)
    }
}

fun main(args: Array<String>) {
    val server = StubApiServer(args.firstOrNull()?.toInt() ?: 8765).start()
    println("CalvoLio stub API server on ${server.url}")
}
