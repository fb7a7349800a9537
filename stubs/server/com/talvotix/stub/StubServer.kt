// Stand-in for the Talvotix SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1 with
// the paths of the SDK's server (auth/token, campaigns/context, analytics/events, purchases/validate,
// currency/rates). It serves the context and rates it is given and keeps what it receives for tests.
package com.talvotix.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Started at construction on a free port. Every path but auth/token and currency/rates needs a token it
 * issued ("Authorization: Bearer <token>"), else 401; [down] makes every answer a 503.
 */
class StubServer(@Volatile var context: String, @Volatile var rates: String) {

    constructor(contextFile: File, ratesFile: File) : this(contextFile.readText(), ratesFile.readText())

    @Volatile var down = false
    val tokens: MutableList<String> = CopyOnWriteArrayList()
    /** Bodies of auth/token and campaigns/context requests, in arrival order. */
    val tokenRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    val contextRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Each analytics event received: {"type": ..., "data": {...}}. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Each PurchaseRecord body received on purchases/validate. */
    val validations: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url: String = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val route = exchange.requestMethod + " " + exchange.requestURI.path.trimStart('/')
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            down -> reply(exchange, 503, """{"error":"down"}""")
            route == "POST auth/token" -> {
                tokenRequests.add(body)
                val token = UUID.randomUUID().toString().also { tokens.add(it) }
                reply(exchange, 200, """{"token":"$token"}""")
            }
            route == "GET currency/rates" -> reply(exchange, 200, rates)
            bearer == null || bearer !in tokens -> reply(exchange, 401, """{"error":"unauthorized"}""")
            route == "POST campaigns/context" -> {
                contextRequests.add(body)
                reply(exchange, 200, context)
            }
            route == "POST analytics/events" -> {
                val batch = body.getAsJsonArray("events")?.map { it.asJsonObject }.orEmpty()
                events.addAll(batch)
                reply(exchange, 200, """{"accepted":${batch.size}}""")
            }
            route == "POST purchases/validate" -> {
                validations.add(body)
                reply(exchange, 200, """{"validated":false}""")
            }
            else -> reply(exchange, 404, """{"error":"not found"}""")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
