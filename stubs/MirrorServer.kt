// Stand-in for the image mirrors, which are on the internet: an HTTP server on 127.0.0.1 that
// serves the stand-in image (stubs/build-image.sh) under its file name, and 404 for anything else.
package com.fendanor.ai.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class MirrorServer(private val image: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                if (exchange.requestURI.path == "/${image.name}" && image.isFile) {
                    exchange.sendResponseHeaders(200, image.length())
                    image.inputStream().use { it.copyTo(exchange.responseBody) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
            }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/${image.name}"

    override fun close() = server.stop(0)
}
