// Stand-in for the gateway server, which cannot be had here: a small working replacement on
// the JDK's HTTP server, on 127.0.0.1, serving only what SmsGatewayService calls.
// POST /pending hands out the outbox's queued messages, each once; POST /report records the
// status and error of each id. Its settings and queue come from an outbox JSON file, such as
// stubs/outbox.json: {device_key, enabled, poll_interval, tenant_name, messages: [{id, phone, message}]}.
package com.cylatia.mobile.cylatia_mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentSkipListMap
import org.json.JSONArray
import org.json.JSONObject

class GatewayServer(private val outbox: JSONObject) {
    private val queue = ArrayDeque<JSONObject>()
    /** What /report recorded: id to {status, error}. */
    val results = ConcurrentSkipListMap<Long, JSONObject>()
    /** Polls answered with 200. */
    @Volatile var polls = 0
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        val messages = outbox.optJSONArray("messages")
        for (i in 0 until (messages?.length() ?: 0)) queue.add(messages!!.getJSONObject(i))
        http.createContext("/pending") { ex -> pending(ex) }
        http.createContext("/report") { ex -> report(ex) }
        http.start()
    }

    fun stop() = http.stop(0)

    @Synchronized
    private fun pending(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-Device-Key") != outbox.getString("device_key")) {
            return answer(ex, 401, JSONObject().put("error", "unknown device"))
        }
        polls++
        val messages = JSONArray()
        while (queue.isNotEmpty()) messages.put(queue.removeFirst())
        answer(ex, 200, JSONObject()
            .put("enabled", outbox.optBoolean("enabled", true))
            .put("poll_interval", outbox.optInt("poll_interval", 15))
            .put("tenant_name", outbox.optString("tenant_name", ""))
            .put("messages", messages))
    }

    @Synchronized
    private fun report(ex: HttpExchange) {
        val results = JSONObject(ex.requestBody.reader().readText()).getJSONArray("results")
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            this.results[r.getLong("id")] = JSONObject()
                .put("status", r.getString("status"))
                .put("error", r.optString("error", null))
        }
        answer(ex, 200, JSONObject().put("ok", true))
    }

    private fun answer(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
