// Stand-in for the image mirrors, which are on the internet: an HTTP server on 127.0.0.1 that
// serves the stand-in image (stubs/build-image.sh) under its file name, honouring "Range: bytes=N-"
// as mirrors do (206, or 416 from the end of the file on), and 404 for anything else.
package com.fendanor.ai.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class MirrorServer(private val image: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toLong()
                if (exchange.requestURI.path == "/${image.name}" && image.isFile) {
                    if (from != null && from >= image.length()) {
                        exchange.sendResponseHeaders(416, -1)
                    } else {
                        // This 206 carries no Content-Range header, which HTTP range replies
                        // include.
                        exchange.sendResponseHeaders(if (from != null) 206 else 200, image.length() - (from ?: 0))
                        image.inputStream().use { it.skip(from ?: 0); it.copyTo(exchange.responseBody) }
                    }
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
