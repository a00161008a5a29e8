/*
 * Local stand-ins for the servers that the app names by fixed addresses and that can't be had
 * here: the update server, which serves the JSON files of a folder (stubs/servers/files by
 * default), and the purchase check, which always refuses. point() sets the app's server setting
 * (common.utils.ServerAddress) at them.
 */
package com.brarelix.focus

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class LocalServers(private val files: File = File("stubs/servers/files")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/app_updates/") { exchange ->
            val file = File(files, exchange.requestURI.path.removePrefix("/"))
            if (file.isFile) answer(exchange, 200, file.readText()) else answer(exchange, 404, "")
        }
        server.createContext("/iab-verify/") { exchange -> answer(exchange, 200, """{"valid": false}""") }
        server.start()
    }

    /** Points the app's update, mirror and purchase-check hosts at these servers. */
    fun point(): LocalServers = apply {
        for (host in listOf("updates.example", "updates-mirror.example", "purchases.example"))
            System.setProperty("focus.server.$host", address)
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        for (host in listOf("updates.example", "updates-mirror.example", "purchases.example"))
            System.clearProperty("focus.server.$host")
        server.stop(0)
    }
}
