// Stand-in for an HLS origin server: serves /seg/<n>.ts on 127.0.0.1 with deterministic bytes of
// the size set for each segment, honours "Range: bytes=a-b" (206 with Content-Range), and counts
// requests so a run can tell HTTP traffic from P2P traffic. A chunked origin sends no Content-Length.
package com.alravo.core.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger

/** Serves segment n with sizes[n] bytes. */
class HlsOrigin(private val sizes: Map<Int, Int>, private val chunked: Boolean = false) {
    private val server = MockWebServer()
    val requests = AtomicInteger()
    val rangeRequests = AtomicInteger()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    fun url(n: Int) = "http://127.0.0.1:${server.port}/seg/$n.ts"

    private fun handle(request: RecordedRequest): MockResponse {
        val n = Regex("/seg/(\\d+)\\.ts").matchEntire(request.requestUrl!!.encodedPath)
            ?.groupValues?.get(1)?.toInt()
        val size = n?.let { sizes[it] } ?: return MockResponse().setResponseCode(404)
        requests.incrementAndGet()
        var from = 0
        var to = size - 1
        val range = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (range != null) {
            rangeRequests.incrementAndGet()
            val (a, b) = range.destructured
            from = a.toInt()
            if (b.isNotEmpty()) to = minOf(b.toInt(), size - 1)
        }
        val body = Buffer().write(bytes(n, size).copyOfRange(from, to + 1))
        val response = MockResponse().setResponseCode(if (range == null) 200 else 206)
            .setHeader("Content-Type", "video/mp2t")
        if (chunked) response.setChunkedBody(body, 8192) else response.setBody(body)
        if (range != null) response.setHeader("Content-Range", "bytes $from-$to/$size")
        return response
    }

    companion object {
        /** The content of segment n: the same bytes on every run. */
        fun bytes(n: Int, size: Int) = ByteArray(size) { i -> ((n * 131 + i + i / 251) % 256).toByte() }
    }
}
