// Stand-in for the P2P tracker and signaling servers the engine announces to (P2pConfig.announce =
// [announce]). One mockwebserver on 127.0.0.1 does the work that Tracker asks of it: it checks the
// announce request's "v", assigns node ids, signs its answer the way Tracker checks it, keeps each
// channel's nodes for peer lists, sums stats reports and drops a node on "off", relays signals
// between nodes by id over WebSocket (/signal, /signal2 as backup) and takes the remote debug log.
package com.alravo.core.stubs

import com.alravo.core.utils.HashUtils
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Accepts nodes of the app that [token] and [packageName] name. [backupSignal] also hands out a
 * backup signaling url; [debug] asks nodes for the remote log, whose lines land in [logLines].
 */
class TrackerServer(
    private val token: String,
    private val packageName: String,
    private val reportInterval: Int = 20,
    private val backupSignal: Boolean = false,
    private val debug: Boolean = false,
) {
    class Node(val id: String, val channel: String, val signalToken: String) {
        /** Sums of the counters in this node's stats reports ("p2p", "share", "http"...). */
        val totals = ConcurrentHashMap<String, Long>()
        @Volatile var off = false
    }

    private val server = MockWebServer()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val opened = CopyOnWriteArrayList<WebSocket>()
    val nodes = CopyOnWriteArrayList<Node>()
    val logLines = CopyOnWriteArrayList<String>()
    private val host get() = "127.0.0.1:${server.port}"
    val announce get() = "http://$host/v1"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Ends the WebSockets still open from this side too, then the server. */
    fun shutdown() {
        opened.forEach { it.close(1001, "tracker shutting down") }
        server.shutdown()
    }

    fun node(id: String): Node? = nodes.firstOrNull { it.id == id }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.joinToString("/", "/")
        val node = url.queryParameter("id")?.let { node(it) }
        return when {
            path == "/signal" || path == "/signal2" ->
                if (node == null || node.off || url.queryParameter("token") != node.signalToken) {
                    MockResponse().setResponseCode(403)
                } else {
                    MockResponse().withWebSocketUpgrade(Relay(path.substring(1), node.id))
                }
            path == "/log" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened.add(webSocket)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    logLines.add(text)
                }
            })
            request.method != "POST" -> MockResponse().setResponseCode(404)
            path.endsWith("/channel") -> answer(0, announce(body(request)))
            else -> {
                val m = Regex(".*/channel/(.+)/node/([^/]+)/(stats|peers)").matchEntire(path)
                    ?: return MockResponse().setResponseCode(404)
                val (channel, id, what) = m.destructured
                val n = node(id)
                if (n == null || n.off || n.channel != channel) {
                    answer(-1, mapOf("msg" to "node $id not in channel $channel"))
                } else if (what == "stats") {
                    answer(0, stats(n, body(request)))
                } else {
                    answer(0, peers(n, body(request)))
                }
            }
        }
    }

    private fun announce(req: JsonObject): Map<String, Any> {
        val channel = req["channel"].asString
        val version = req["version"].asString
        val ts = req["ts"].asLong.toString()
        val key = "$token-$packageName$version$host$channel".toByteArray()
        val v = req["v"]?.asString
        if (v == null || req["announce"]?.asString != host ||
            v != HashUtils.digest(key, ts.toByteArray()).substring(0, 8)
        ) {
            return mapOf("rejected" to true, "warn" to "announce check failed for channel $channel")
        }
        val node = Node(newId(), channel, newId())
        val peers = live(channel, node, emptySet(), 20)
        nodes.add(node)
        val signed = HashUtils.digest("$channel${node.id}$ts$SALT".toByteArray(), version.toByteArray())
        val data = mutableMapOf<String, Any>(
            "id" to node.id, "v" to signed.substring(0, 8), "report_interval" to reportInterval,
            "peers" to peers, "signal" to "ws://$host/signal", "token" to node.signalToken,
            "stun" to listOf("stun:$host"),
        )
        if (backupSignal) {
            data["signal2"] = "ws://$host/signal2"
            data["token2"] = node.signalToken
        }
        if (debug) {
            data["debug"] = true
            data["log_url"] = "ws://$host/log"
        }
        return data
    }

    private fun stats(node: Node, req: JsonObject): Map<String, Any> {
        for (k in listOf("p2p", "share", "http", "failConns", "requests", "rebuffers")) {
            req[k]?.let { v -> node.totals.merge(k, v.asLong, Long::plus) }
        }
        if (req["off"]?.asBoolean == true) {
            node.off = true
            sockets.keys.removeIf { it.endsWith(":${node.id}") }
        }
        return emptyMap()
    }

    private fun peers(node: Node, req: JsonObject): Map<String, Any> {
        val exclusions = req["exclusions"]?.asJsonArray?.map { it.asString }?.toSet() ?: emptySet()
        return mapOf("peers" to live(node.channel, node, exclusions, req["num_want"]?.asInt ?: 20))
    }

    /** The channel's other nodes still on, newest first. */
    private fun live(channel: String, self: Node, exclusions: Set<String>, limit: Int) =
        nodes.reversed().filter { it.channel == channel && !it.off && it !== self && it.id !in exclusions }
            .take(limit).map { mapOf("id" to it.id) }

    /** One node's signaling connection: relays its signals and rejects to the node they name. */
    private inner class Relay(private val name: String, private val id: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets["$name:$id"] = webSocket
            opened.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JsonParser.parseString(text).asJsonObject
            val action = msg["action"]?.asString
            val to = msg["to_peer_id"]?.asString ?: return
            val out = JsonObject()
            out.addProperty("action", action)
            out.addProperty("from_peer_id", id)
            if (action == "signal") {
                out.add("data", msg["data"])
                if (sockets["$name:$to"]?.send(out.toString()) != true) {
                    // not found: the sender gets a signal from the target with no data
                    out.addProperty("from_peer_id", to)
                    out.add("data", JsonNull.INSTANCE)
                    webSocket.send(out.toString())
                }
            } else if (action == "reject") {
                out.add("reason", msg["reason"])
                out.add("fatal", msg["fatal"])
                sockets["$name:$to"]?.send(out.toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            sockets.remove("$name:$id", webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove("$name:$id", webSocket)
        }
    }

    private fun body(request: RecordedRequest) =
        JsonParser.parseString(request.body.readUtf8()).asJsonObject

    private fun answer(ret: Int, data: Map<String, Any>) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(JsonObject().apply {
            addProperty("ret", ret)
            add("data", GSON.toJsonTree(data))
        }.toString())

    private fun newId() = UUID.randomUUID().toString().replace("-", "").substring(0, 16)

    companion object {
        private val GSON = com.google.gson.Gson()

        /** The suffix Tracker appends when it checks the answer's "v". */
        private const val SALT = "j<nb&)#9!*@A+"
    }
}
