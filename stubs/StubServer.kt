/*
 * Stand-in for the platform's HTTP server (compliance configs, play logs, login token, business
 * logs, events), which is not part of this project. It listens on a loopback port, answers each
 * path with the status and JSON body that the run gives it (404 for any other path), and keeps
 * every request it received for the run to read.
 */
package com.taptap.sdk.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubServer : AutoCloseable {
    data class Received(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    val received = CopyOnWriteArrayList<Received>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
            received += Received(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, headers, body)
            val (status, answer) = answers[exchange.requestURI.path] ?: (404 to "{}")
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    fun answer(path: String, status: Int, body: String) {
        answers[path] = status to body
    }

    fun received(path: String) = received.filter { it.path == path }

    override fun close() = server.stop(0)
}
