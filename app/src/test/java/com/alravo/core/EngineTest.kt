/*
 * Runs the peer-to-peer engine end to end under Robolectric: each test builds a P2pRun of named
 * nodes with an HLS origin and a tracker server, drives trackers and schedulers directly, and
 * waits with waitFor for results that arrive on other threads. Every segment is 150000 bytes of
 * HlsOrigin.bytes content, so a loaded segment can be compared byte for byte. The helpers read a
 * node's id and the HlsChannel one node holds to another, which tests use to check which segments
 * a node believes its peer has.
 */
package com.alravo.core

import com.alravo.core.P2pRun.Companion.waitFor
import com.alravo.core.hls.HlsChannel
import com.alravo.core.p2p.Coordinator
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PacketSplitter
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.segment.SegmentKey
import com.alravo.core.stubs.HlsOrigin
import com.alravo.core.tracking.PeerInfo
import com.alravo.core.tracking.Tracker
import com.google.gson.JsonParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's jobs, run as P2pExample joins them: origin and tracker stand-ins, engine nodes. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val size = 150000
    private fun bytes(sn: Int) = HlsOrigin.bytes(sn, size)
    /**
     * Fails if the node has not been given an id by the server.
     */
    private fun P2pRun.id(name: String) = this[name].tracker.nodeId!!
    /**
     * The channel that node `of` holds towards node `from`, seen from `of`'s side.
     */
    private fun P2pRun.view(of: String, from: String) = this[of].tracker.channels[id(from)] as HlsChannel

    /**
     * The server's nodes and the nodes' own ids must match in order; B, joined after A, holds a
     * channel to A alone.
     */
    @Test
    fun announceSetsNodeIdConnectsSignalingAndQueuedPeers() = P2pRun(1, listOf(size)).use { r ->
        assertEquals(r.server.nodes.map { it.id }, r.nodes.map { it.tracker.nodeId })
        assertTrue(r["A"].tracker.signaling!!.isOpen)
        assertEquals(setOf(r.id("A")), r["B"].tracker.channels.keys)
    }

    @Test
    fun rejectedOrWronglySignedAnswerLeavesNodeIdle() = P2pRun(1, listOf(size), listOf("A")).use {
        val t = Tracker("t", "other", P2pConfig(), null, "full", "hls", false, false)
        t.onChannelResponse(JsonParser.parseString("""{"ret":0,"data":{"rejected":true}}""").asJsonObject)
        assertNull(t.nodeId)
        t.onChannelResponse(JsonParser.parseString(
            """{"ret":0,"data":{"id":"n1","v":"00000000","report_interval":20,"peers":[{"id":"p1"}]}}"""
        ).asJsonObject)
        assertNull(t.signaling)
        assertTrue(t.pendingPeers.isEmpty())
        // Stops the standalone tracker so its work does not outlive the test.
        t.stop()
    }

    @Test
    fun answerAskingForDebugSendsTheLogToItsSocketUntilStop() = P2pRun(1, listOf(size), listOf("A"), debug = true).use { r ->
        r.load(r["A"], 0)
        waitFor { r.server.logLines.isNotEmpty() }
        r["A"].tracker.stop()
        assertTrue(r["A"].tracker.wsLogger!!.stopped)
    }

    @Test
    fun statsReportSubtractsWhatWasSentAndStopReportsOff() = P2pRun(1, listOf(size)).use { r ->
        val a = r["A"]
        r.load(a, 0)
        r.load(r["B"], 0)
        waitFor { a.scheduler.p2pUploaded > 0 }
        val node = r.server.node(r.id("A"))!!
        a.tracker.reportStats(false)
        // 146 is size / 1024 with integer division, the segment in whole KiB; after reporting, A's
        // HTTP counter drops to zero because what was reported is subtracted.
        waitFor { node.totals["http"] == 146L && a.scheduler.httpDownloaded == 0 }
        assertEquals(146L, node.totals["share"])
        // A's upload counter drops to zero as well, having been reported as share.
        assertEquals(0, a.scheduler.p2pUploaded)
        a.tracker.stop()
        // stop reports the node off to the server.
        waitFor { node.off }
    }

    @Test
    fun failedStatsReportDisconnectsAndKeepsCounters() = P2pRun(1, listOf(size), listOf("A")).use { r ->
        val a = r["A"]
        r.load(a, 0)
        r.server.node(r.id("A"))!!.off = true
        a.tracker.reportStats(false)
        waitFor { !a.tracker.serverConnected }
        assertEquals(146, a.scheduler.httpDownloaded)
    }

    @Test
    fun serverPeersAreFilteredAndKeptQueuedAtTheLimit() = P2pRun(1, listOf(size), config = { n, c ->
        if (n == "A") c.maxPeerConns = 6
    }).use { r ->
        val a = r["A"].tracker
        a.blockedPeers.add("blocked")
        // The answer lists A itself, B (already connected), a blocked id and two new ids.
        val peers = listOf(a.nodeId, r.id("B"), "blocked", "new1", "new2").joinToString(",") { """{"id":"$it"}""" }
        Tracker.onPeersResponse(a, JsonParser.parseString("""{"ret":0,"data":{"peers":[$peers]}}""").asJsonObject)
        // new2 stays queued even with the limit reached, while self, the connected peer and the
        // blocked id are dropped.
        assertTrue(a.pendingPeers.map { it.peerId }.contains("new2"))
        assertTrue(a.pendingPeers.none { it.peerId in setOf(a.nodeId, r.id("B"), "blocked") })
        // No new channel is opened from the answer alone.
        assertEquals(setOf(r.id("B")), a.channels.keys)
    }

    @Test
    fun peerIntroducedByAPeerConnectsThroughIt() = P2pRun(1, listOf(size)).use { r ->
        val c = r.join("C") { it.blockedPeers.add(r.id("A")) }.tracker
        waitFor { c.scheduler!!.peersNum == 1 }
        c.blockedPeers.clear()
        // B introduces A to C over their channel; C then connects to A through B.
        c.onDataChannelPeers(c.channels[r.id("B")]!!, listOf(PeerInfo().apply { peerId = r.id("A") }))
        waitFor { c.scheduler!!.peersNum == 2 && r["A"].tracker.scheduler!!.peersNum == 2 }
        // A records B as the peer that relayed C's offer.
        assertEquals(r.id("B"), r.view("A", "C").intermediator)
    }

    @Test
    fun lowMemoryBlockedAndFullNodesReject() = P2pRun(1, listOf(size), listOf("A")).use { r ->
        val a = r["A"].tracker
        val b = r.join("B") { it.blockedPeers.add(r.id("A")) }.tracker
        // Queues A at B, tries to connect and waits until the rejected channel is gone; the result
        // says whether B ended up blocking A.
        fun offer(): Boolean {
            b.blockedPeers.clear()
            b.pendingPeers.add(PeerInfo().apply { peerId = a.nodeId })
            b.tryConnectPending()
            waitFor { b.channels.isEmpty() }
            // Waits for reject messages that arrive after the channel has closed.
            Thread.sleep(300) // the rejects of later signals
            return b.blockedPeers.contains(a.nodeId)
        }
        // A reports low memory: it rejects, and B does not block it.
        a.config.playerInteractor = object : P2pConfig.PlayerInteractor {
            override fun onStateLowMemory() = true
        }
        assertFalse(offer())
        a.config.playerInteractor = object : P2pConfig.PlayerInteractor {}
        // A allows no connections: it rejects, and B does not block it.
        a.config.maxPeerConns = 0
        assertFalse(offer())
        a.config.maxPeerConns = 20
        // A has blocked B: B then blocks A in turn.
        a.blockedPeers.add(b.nodeId!!)
        assertTrue(offer())
        assertTrue(a.channels.isEmpty())
    }

    @Test
    fun offersCrossingEachOtherLeaveOneChannel() = P2pRun(1, listOf(size), listOf("A")).use { r ->
        val a = r["A"].tracker
        val b = r.join("B") { it.blockedPeers.add(r.id("A")) }.tracker
        // Both nodes offer to each other at the same time.
        b.blockedPeers.clear()
        a.pendingPeers.add(PeerInfo().apply { peerId = b.nodeId })
        b.pendingPeers.add(PeerInfo().apply { peerId = a.nodeId })
        a.tryConnectPending()
        b.tryConnectPending()
        waitFor { a.scheduler!!.peersNum == 1 && b.scheduler!!.peersNum == 1 }
        val greater = if (a.nodeId!! > b.nodeId!!) a else b
        // Of two crossing offers the node with the greater id gives way and answers, so exactly
        // one channel remains on each side.
        assertFalse(greater.channels.values.single().isInitiator)
    }

    @Test
    fun nonTrickleChannelCarriesMetadataAndPieces() = P2pRun(1, listOf(size), listOf()).use { r ->
        for (n in listOf("A", "B")) r.join(n) { it.overloaded = true }
        waitFor { r.nodes.all { it.tracker.scheduler!!.peersNum == 1 } }
        r.load(r["A"], 0)
        val (got, source) = r.load(r["B"], 0)
        assertArrayEquals(bytes(0), got)
        assertEquals("P2P", source)
    }

    @Test
    fun segmentComesFromCacheHttpAndPeer() = P2pRun(1, listOf(size)).use { r ->
        assertEquals("HTTP", r.load(r["A"], 0).second)
        val (cached, source) = r.load(r["A"], 0)
        assertArrayEquals(bytes(0), cached)
        assertEquals("P2P", source) // no request to the origin
        // B then gets the segment from A.
        val (got, from) = r.load(r["B"], 0)
        assertArrayEquals(bytes(0), got)
        assertEquals("P2P", from)
    }

    @Test
    fun segmentOfUnknownLengthReachesThePlayerByHttpWellInsideTheTimeout() =
        P2pRun(1, listOf(size), listOf("A"), chunked = true).use { r ->
            val start = System.currentTimeMillis()
            val (got, source) = r.load(r["A"], 0)
            assertTrue(System.currentTimeMillis() - start < r["A"].tracker.config.downloadTimeout / 10)
            assertArrayEquals(bytes(0), got)
            assertEquals("HTTP", source)
        }

    @Test
    fun pieceNotFoundFallsBackToHttp() = P2pRun(1, listOf(size)).use { r ->
        r.load(r["A"], 0)
        // Waits until B sees A holding segment 0 and A's cache really has it.
        waitFor { r.view("B", "A").hasSegment(0, 0) && r["A"].scheduler.cacheManager.contains("seg-0") }
        // Emptying A's cache makes A's answer to B's request "not found".
        r["A"].scheduler.cacheManager.release()
        val (got, source) = r.load(r["B"], 0)
        assertArrayEquals(bytes(0), got)
        assertEquals("HTTP", source)
        // The failed request also clears B's record that A had the segment.
        assertFalse(r.view("B", "A").hasSegment(0, 0))
    }

    @Test
    fun runningSynthesizerServesARequestWithWhatItHasAndWhatFollows() = P2pRun(1, listOf(size)).use { r ->
        val b = r["B"].scheduler
        val toA = r.view("B", "A")
        val packets = PacketSplitter.split(bytes(0))
        val head = PieceMsg(0, "seg-0", 0, size, packets.size, false)
        val syn = Synthesizer(Coordinator(), P2pConfig(), 0, 0, "seg-0", false, b)
        // Registering the synthesizer is what lets the request below find the running download.
        b.requestingMap.put(SegmentKey.of(0, 0), syn)
        syn.setForwardPeer(toA)
        syn.receivePiece(toA, head)
        // Packet 1 of the split segment arrives before A's request.
        toA.pieceDataCallback!!(packets[0], 1, head)
        b.onDataChannelRequest(toA, "seg-0", 0, 0, true, false)
        // Feeds packets 2 and 3, which covers the whole segment when it splits into three packets.
        for (n in 2..3) toA.pieceDataCallback!!(packets[n - 1], n, head)
        // B counts the upload once A has acknowledged the whole segment, 146 KiB.
        waitFor { b.p2pUploaded == size / 1024 } // acknowledged whole by the requester
        assertTrue(b.cacheManager.contains("seg-0"))
    }

    @Test
    fun haveMetadataAndLostKeepPeerBitmaps() = P2pRun(3, listOf(size), config = { n, c ->
        if (n == "A") {
            c.memoryCacheCountLimit = 1
            c.diskCacheLimit = size.toLong()
        }
    }).use { r ->
        r.load(r["A"], 0)
        waitFor { r.view("B", "A").hasSegment(0, 0) }
        r.join("C")
        // C, joining later, learns of A's segment 0 from the metadata sent when the channel opens.
        waitFor { r["C"].tracker.channels.size == 2 && r.view("C", "A").hasSegment(0, 0) }
        r.load(r["A"], 1)
        r.load(r["A"], 2)
        // After A evicts segment 0, B hears it is lost yet keeps A's newer segment 2.
        waitFor { !r.view("B", "A").hasSegment(0, 0) }
        assertTrue(r.view("B", "A").hasSegment(2, 0))
    }

    @Test
    fun vodPrefetchLoadsNextSegmentFromPeer() {
        // A static setting shared by all trackers; reset in finally so later tests see -1.
        Tracker.pendingPosition = 2
        try {
            P2pRun(3, listOf(size)).use { r ->
                for (sn in 0..2) r.load(r["A"], sn)
                waitFor { r.view("B", "A").hasSegment(2, 0) }
                r.load(r["B"], 1)
                // The second load comes from the cache and marks segment 1 loaded at B.
                r.load(r["B"], 1) // from the cache, which marks it loaded here
                // Checking peers starts the prefetch of the next segment from A.
                r["B"].scheduler.checkPeers()
                waitFor { r["B"].scheduler.cacheManager.contains("seg-2") }
                // Once prefetched, segment 2 is reported as P2P.
                assertEquals("P2P", r.load(r["B"], 2).second)
            }
        } finally {
            Tracker.pendingPosition = -1
        }
    }

    @Test
    fun livePlaylistComesFromPeerAtOrAboveLastBroadcast() = P2pRun(1, listOf(size), live = true).use { r ->
        val a = r["A"].scheduler
        val b = r["B"].scheduler
        // B has broadcast sequence 5; A's playlist at 4 is below it.
        b.broadcastPlaylist("live.m3u8", "#EXTM3U b", 5)
        a.broadcastPlaylist("live.m3u8", "#EXTM3U a4", 4)
        Thread.sleep(300)
        // A playlist below B's last broadcast is not offered to B.
        assertNull(b.getPlaylistFromPeer("live.m3u8"))
        a.broadcastPlaylist("live.m3u8", "#EXTM3U a6", 6)
        // A playlist at 6 is at or above B's 5, so B takes it.
        waitFor { b.getPlaylistFromPeer("live.m3u8")?.data == "#EXTM3U a6" }
    }

    @Test
    fun stopClosesChannelsSignalingAndScheduler() = P2pRun(1, listOf(size)).use { r ->
        val a = r["A"].tracker
        // stop clears the scheduler and the signaling, and B sees its channel to A close.
        a.stop()
        assertNull(a.scheduler)
        assertNull(a.signaling)
        waitFor { r["B"].tracker.channels.isEmpty() && r["B"].tracker.scheduler!!.peersNum == 0 }
    }
}
