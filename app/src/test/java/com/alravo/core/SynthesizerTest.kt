/*
 * Feeds a Synthesizer the packets of one 200000-byte segment from a forward peer, a reverse peer
 * and an HTTP range request, and checks what its listener receives. Peers are HlsChannel objects
 * whose DataChannelListener is a proxy returning null for every call. The test plays the remote
 * side by calling the pieceDataCallback that the Synthesizer installs on each channel. output,
 * stats and failed record the listener's calls.
 */
package com.alravo.core

import com.alravo.core.P2pRun.Companion.waitFor
import com.alravo.core.hls.HlsChannel
import com.alravo.core.p2p.Coordinator
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.LoadStats
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PacketSplitter
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.segment.SegmentBase
import com.alravo.core.stubs.HlsOrigin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

/** A segment put together from a forward peer, a reverse peer and an HTTP range request. */
@RunWith(RobolectricTestRunner::class)
class SynthesizerTest {
    private val data = HlsOrigin.bytes(1, 200000) // 4 packets, the last of 8000 bytes
    /**
     * Indexed from 0, while deliver takes packet numbers from 1.
     */
    private val packets = PacketSplitter.split(data)
    /**
     * Segment 1 announced in the forward direction, with its byte size of 200000 and its packet
     * count of 4.
     */
    private val head = PieceMsg(1, "seg-1", 0, data.size, packets.size, false)
    private var output: SegmentBase? = null
    private var stats: LoadStats? = null
    private var failed = false
    private val listener = object : SynthesizerListener {
        override fun onSynthesizerAbort(pieceMsg: PieceMsg) {}
        override fun onSynthesizerError(pieceMsg: PieceMsg, base: SegmentBase?) {
            failed = true
        }

        override fun onSynthesizerOutput(segment: SegmentBase, info: LoadStats) {
            output = segment
            stats = info
        }
    }

    private fun peer(id: String) = HlsChannel(
        "me", id, false, P2pConfig(), Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DataChannelListener::class.java))
        { _, _, _ -> null } as DataChannelListener, false, "c", null, false, null
    )

    /**
     * Sends packets by number; for example, deliver(4, 3) passes packets[3] and then packets[2],
     * each with a copy of head carrying the given direction.
     */
    private fun HlsChannel.deliver(vararg n: Int, reverse: Boolean = false) =
        n.forEach { pieceDataCallback!!(packets[it - 1], it, head.copy(reverse = reverse)) }

    @Test
    fun forwardAndReversePeersMeetInTheMiddle() {
        val syn = Synthesizer(Coordinator(), P2pConfig(), 1, 0, "seg-1", false, listener)
        val f = peer("f")
        val r = peer("r")
        syn.setForwardPeer(f)
        syn.setReversePeer(r)
        syn.receivePiece(f, head)
        f.deliver(1, 2)
        // The reverse peer starts from the end; packet 3 is still missing, so nothing is output
        // yet.
        r.deliver(4, reverse = true)
        assertNull(output)
        // Packet 3 closes the gap between the two directions, and all 200000 bytes count as P2P.
        r.deliver(3, reverse = true)
        assertArrayEquals(data, output!!.buffer)
        assertEquals(data.size, stats!!.p2pBytes)
    }

    @Test
    fun peersAskingAfterTheReverseDirectionFinishedGetEachPacketOnce() {
        val syn = Synthesizer(Coordinator(), P2pConfig(), 1, 0, "seg-1", false, listener)
        val r = peer("r")
        syn.setReversePeer(r)
        syn.receivePiece(r, head)
        // The reverse peer sends all four packets from the last to the first, so the segment is
        // complete before anyone asks.
        r.deliver(4, 3, 2, 1, reverse = true)
        for (reverse in listOf(true, false)) {
            var initial = listOf<ByteBuffer>()
            syn.addStreamListener(reverse, object : StreamListener {
                override fun getPeerId() = "late"
                override fun onData(data: ByteBuffer, last: Boolean) {}
                override fun onAbort(reason: String) {}
                override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
                    initial = bufArr
                }
            })
            // A late listener in either direction gets all four packets at once in its initial
            // array, each of them once.
            assertEquals(packets.size, initial.size)
        }
    }

    @Test
    fun httpRangeRequestLoadsWhatPeersDidNotSend() {
        val origin = HlsOrigin(mapOf(1 to data.size)).apply { start() }
        try {
            val seg = SegmentBase(1, "seg-1", 0, origin.url(1))
            // Only here does the Synthesizer get the segment with its URL, through
            // SynthesizerExtra, so terminate can load the rest from the origin.
            val syn = Synthesizer(Coordinator(), P2pConfig(), 1, 0, "seg-1", true, listener, SynthesizerExtra(seg, 0))
            val f = peer("f")
            syn.setForwardPeer(f)
            syn.receivePiece(f, head)
            f.deliver(1)
            // After one 64000-byte packet, the rest is asked for with an open-ended range from
            // byte 64000; the load runs off this thread, hence the waitFor.
            syn.terminate(seg)
            waitFor { output != null }
            assertArrayEquals(data, output!!.buffer)
            assertEquals("bytes=64000-", seg.headers["Range"])
            // 200000 - 64000 = 136000 bytes came by HTTP.
            assertEquals(data.size - 64000, stats!!.httpBytes)
        } finally {
            origin.shutdown()
        }
    }

    @Test
    fun headerWithMorePacketsThanItsSizeDropsThePeerAndFails() {
        val syn = Synthesizer(Coordinator(), P2pConfig(), 1, 0, "seg-1", false, listener)
        val f = peer("f")
        syn.setForwardPeer(f)
        // The header still claims four packets but only 1000 bytes. The failure is reported before
        // receivePiece returns: the listener sees an error, the Synthesizer is left empty and the
        // peer's data callback is removed.
        syn.receivePiece(f, head.copy(size = 1000))
        assertTrue(failed)
        assertTrue(syn.isEmpty())
        assertNull(f.pieceDataCallback)
    }
}
