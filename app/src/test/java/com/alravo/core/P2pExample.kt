package com.alravo.core

import com.alravo.core.p2p.P2pConfig
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.segment.HlsSegment
import com.alravo.core.stubs.HlsOrigin
import com.alravo.core.stubs.TrackerServer
import com.alravo.core.tracking.Tracker
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.GlobalInstance
import com.alravo.core.utils.HttpClientBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host's part: an HLS origin and the tracker on loopback, two engine nodes, node A loading
 * each segment, then node B. -Dsegments=N -Dsize=BYTES (one size, or a comma list, one a segment).
 */
@RunWith(RobolectricTestRunner::class)
class P2pExample {
    @Test
    fun run() {
        val sizes = System.getProperty("size", "300000").split(",").map { it.trim().toInt() }
        val count = System.getProperty("segments", "3").toInt()
        P2pRun(count, sizes).use { run ->
            for (node in run.nodes) for (sn in 0 until count) {
                val (bytes, source) = run.load(node, sn)
                println("node ${node.name} segment $sn: ${bytes?.size ?: -1} bytes by $source")
            }
            Thread.sleep(500) // the last counts and acks land just after the load returns
            for (node in run.nodes) {
                val s = node.tracker.scheduler!!
                println("node ${node.name}: http ${s.httpDownloaded} KB, p2p ${s.p2pDownloaded} KB, upload ${s.p2pUploaded} KB")
            }
        }
    }
}

/**
 * Engine nodes (A and B unless named) announced one after the other to one tracker, on one origin
 * of count segments (chunked: sent without Content-Length); config sets each node's P2pConfig,
 * prepare its Tracker before it announces.
 */
class P2pRun(
    count: Int, sizes: List<Int>, names: List<String> = listOf("A", "B"), val live: Boolean = false,
    debug: Boolean = false, chunked: Boolean = false, config: (String, P2pConfig) -> Unit = { _, _ -> }
) : AutoCloseable {
    class Node(val name: String, val tracker: Tracker) {
        val scheduler get() = tracker.scheduler as HlsScheduler
    }

    val app = RuntimeEnvironment.getApplication()!!
    val origin = HlsOrigin((0 until count).associateWith { sizes[minOf(it, sizes.size - 1)] }, chunked).apply { start() }
    val server = TrackerServer(TOKEN, app.packageName, debug = debug).apply { start() }
    val nodes = ArrayList<Node>()

    init {
        Tracker.appContext = app
        // All nodes of this process share one client and one host; each WebSocket holds a call.
        HttpClientBase.client.dispatcher.maxRequestsPerHost = 64
        GlobalInstance.get().exceptionListener = object : GlobalInstance.ExceptionListener {
            override fun onTrackerException(e: EngineException) = println("engine: $e")
        }
        // A signed app, as the host is.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("30820122"))
        val wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).apply {
            setActiveNetworkInfo(wifi)
            setNetworkInfo(TYPE_WIFI, wifi)
        }
        for (name in names) join(name, config = config)
        waitFor { nodes.all { it.tracker.scheduler!!.peersNum == names.size - 1 } }
    }

    /** A node that announces once prepare has set up its Tracker. */
    fun join(
        name: String, connect: Boolean = true, config: (String, P2pConfig) -> Unit = { _, _ -> }, prepare: (Tracker) -> Unit = {}
    ): Node {
        val c = P2pConfig().apply { announce = server.announce }
        config(name, c)
        val node = Node(name, Tracker(TOKEN, "channel-1", c, null, "full", "hls", false, live))
        nodes.add(node)
        prepare(node.tracker)
        node.tracker.doChannelRequest()
        if (connect) waitFor { node.tracker.serverConnected }
        return node
    }

    operator fun get(name: String) = nodes.first { it.name == name }

    /** Loads segment sn on node; returns the size returned and whether it came by HTTP or P2P. */
    fun load(node: Node, sn: Int): Pair<ByteArray?, String> {
        val before = origin.requests.get()
        val ranges = origin.rangeRequests.get()
        val seg = node.tracker.scheduler!!.loadSegment(HlsSegment(sn.toLong(), "seg-$sn", 0, origin.url(sn)))
        val bytes = seg?.buffer ?: seg?.stream?.readBytes()
        return bytes to if (origin.requests.get() == before) "P2P" else if (origin.rangeRequests.get() > ranges) "P2P+HTTP" else "HTTP"
    }

    override fun close() {
        nodes.forEach { if (!it.tracker.stopped) it.tracker.stop() }
        server.shutdown()
        origin.shutdown()
        HttpClientBase.client.connectionPool.evictAll() // the next run's servers may reuse these ports
    }

    companion object {
        const val TOKEN = "example-token"

        fun waitFor(ms: Long = 10000, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
