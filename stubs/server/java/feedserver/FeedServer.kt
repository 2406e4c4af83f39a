// Stand-in for the app's feed server (not available here): serves one JSON file at the address
// that the app's feed_url setting names (its host on this machine, its port and path).
package feedserver

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.io.File
import java.net.InetAddress

class FeedServer(file: File, feedUrl: String) : Closeable {
    private val url = feedUrl.toHttpUrl()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.requestUrl?.encodedPath == url.encodedPath)
                    MockResponse().setHeader("Content-Type", "application/json").setBody(file.readText())
                else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName(url.host), url.port)
    }

    override fun close() = server.shutdown()
}
