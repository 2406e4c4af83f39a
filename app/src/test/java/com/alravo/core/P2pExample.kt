package com.alravo.core

import com.alravo.core.p2p.P2pConfig
import com.alravo.core.segment.HlsSegment
import com.alravo.core.stubs.HlsOrigin
import com.alravo.core.stubs.TrackerServer
import com.alravo.core.tracking.Tracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.pm.Signature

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
                val (size, source) = run.load(node, sn)
                println("node ${node.name} segment $sn: $size bytes by $source")
            }
            Thread.sleep(500) // the last counts and acks land just after the load returns
            for (node in run.nodes) {
                val s = node.tracker.scheduler!!
                println("node ${node.name}: http ${s.httpDownloaded} KB, p2p ${s.p2pDownloaded} KB, upload ${s.p2pUploaded} KB")
            }
        }
    }
}

/** Two engine nodes, A and B, joined to one tracker, on one origin of count segments. */
class P2pRun(count: Int, sizes: List<Int>, live: Boolean = false, configure: (P2pConfig) -> Unit = {}) : AutoCloseable {
    class Node(val name: String, val tracker: Tracker)

    val app = RuntimeEnvironment.getApplication()!!
    val origin = HlsOrigin((0 until count).associateWith { sizes[minOf(it, sizes.size - 1)] }).apply { start() }
    val server = TrackerServer(TOKEN, app.packageName).apply { start() }
    val nodes: List<Node>

    init {
        Tracker.appContext = app
        // A signed app, as the host is.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("30820122"))
        nodes = listOf("A", "B").map { name ->
            val config = P2pConfig().apply { announce = server.announce }
            configure(config)
            Node(name, Tracker(TOKEN, "channel-1", config, null, "full", "hls", false, live)).also {
                it.tracker.doChannelRequest()
                waitFor { it.tracker.serverConnected }
            }
        }
        waitFor { nodes.all { it.tracker.scheduler!!.peersNum == 1 } }
    }

    /** Loads segment sn on node; returns the size returned and whether it came by HTTP or P2P. */
    fun load(node: Node, sn: Int): Pair<Int, String> {
        val before = origin.requests.get()
        val seg = node.tracker.scheduler!!.loadSegment(HlsSegment(sn.toLong(), "seg-$sn", 0, origin.url(sn)))
        val size = seg?.buffer?.size ?: seg?.stream?.readBytes()?.size ?: -1
        return size to if (origin.requests.get() == before) "P2P" else if (origin.rangeRequests.get() > 0) "P2P+HTTP" else "HTTP"
    }

    override fun close() {
        nodes.forEach { it.tracker.stop() }
        server.shutdown()
        origin.shutdown()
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
