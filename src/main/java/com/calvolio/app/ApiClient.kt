/*
 * Posts a JSON object to a path under baseUrl and returns the reply parsed as one JSON object,
 * with one thin wrapper per endpoint that only builds the request body. baseUrl is read again on
 * every call, so reassigning it redirects all later requests. Each call blocks its thread for up
 * to the connect and read timeouts.
 */
package com.calvolio.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Blocking calls to the CalvoLio API, each returning the answer's JSON. A non-2xx status throws an
 * IOException with the status code in its message.
 */
object ApiClient {

    /**
     * The API's address. By default the stub API server on this machine (stubs/api).
     */
    var baseUrl = "http://localhost:8765"

    /**
     * Sends an empty object, which goes out as the body {}.
     */
    fun createUser() = post("/users", JSONObject())

    fun getConfig(userKey: String, location: String) =
        post("/config", JSONObject().put("user_key", userKey).put("location", location))

    fun createUzUser() = post("/uz/users", JSONObject())

    fun getUzConfig(userKey: String) = post("/uz/config", JSONObject().put("user_key", userKey))

    fun getAuthenticatedConfig(userKey: String, location: String) =
        post("/auth/config", JSONObject().put("user_key", userKey).put("location", location))

    fun getAuthenticatedQuota(userKey: String) = post("/auth/quota", JSONObject().put("user_key", userKey))

    fun requestOtp(email: String, deviceId: String) =
        post("/auth/otp", JSONObject().put("email", email).put("device_id", deviceId))

    fun register(email: String, password: String, code: String, deviceId: String) =
        post(
            "/auth/register",
            JSONObject().put("email", email).put("password", password).put("code", code).put("device_id", deviceId)
        )

    fun login(email: String, password: String, deviceId: String) =
        post("/auth/login", JSONObject().put("email", email).put("password", password).put("device_id", deviceId))

    /**
     * The body is written as UTF-8 and the whole reply is read as text. A 2xx reply that is not a
     * JSON object makes the JSONObject constructor throw JSONException.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Both values are milliseconds: 10 s to connect and 15 s per read. Running out of
            // either time throws SocketTimeoutException, which is an IOException.
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // The reply body of a failed status is dropped. For example, a 403 carrying a detail
            // field reaches the caller only as "HTTP 403". Reading the status first also avoids
            // inputStream, which throws for error statuses.
            if (status !in 200..299) throw IOException("HTTP $status")
            return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            // Runs even when a status or parse error is thrown, so no connection is left open.
            connection.disconnect()
        }
    }
}
