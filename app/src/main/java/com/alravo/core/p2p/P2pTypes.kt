/*
 * Shared value types and small holders for the P2P engine. PacketSplitter and PieceMsg both use
 * PACKET_SIZE, so a header's attachments count equals the number of packets split from its buffer.
 * RequestMap destroys what it removes, PeerManager keeps the open channels by peer id, and
 * SchedulerFactory builds only an HLS scheduler, returning null for any other media type.
 */
package com.alravo.core.p2p

import com.alravo.core.hls.HlsScheduler
import com.alravo.core.segment.SegmentBase
import org.webrtc.PeerConnectionFactory
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

const val PACKET_SIZE = 64000

/** Header of a piece: size in bytes, sent as attachments packets of 64000 bytes. */
data class PieceMsg(
    val sn: Long, val segId: String, val level: Int, val size: Int, val attachments: Int, val reverse: Boolean
)

data class LoadStats(val duplicateBytes: Int, val httpBytes: Int, val p2pBytes: Int)

class SynthesizerExtra(val segment: SegmentBase?, val httpLoadTime: Long)

object PacketSplitter {
    /**
     * 130000 bytes gives offsets 0, 64000 and 128000, so packets of 64000, 64000 and 2000 bytes;
     * each packet is a copy, and an empty array gives no packets.
     */
    fun split(data: ByteArray): List<ByteBuffer> =
        (data.indices step PACKET_SIZE).map { ByteBuffer.wrap(data.copyOfRange(it, minOf(it + PACKET_SIZE, data.size))) }
}

/** Shared HTTP speed estimate in bytes per ms. */
class Coordinator {
    @Volatile
    var speed = 0
}

/** Removing an entry destroys it. */
class RequestMap {
    val map: MutableMap<String, Any> = ConcurrentHashMap()
    fun get(key: String): Any? = map[key]
    fun put(key: String, value: Any) {
        map[key] = value
    }

    /**
     * Only values that implement Destroyer are destroyed; any other value is just dropped.
     */
    fun remove(key: String) {
        (map.remove(key) as? Destroyer)?.destroy()
    }

    fun contains(key: String) = map.containsKey(key)
}

class PeerManager {
    val channels: MutableMap<String, DataChannel> = ConcurrentHashMap()
    /**
     * A copy taken now, unaffected by later changes; allPeers instead returns the live view.
     */
    fun channelList(): List<DataChannel> = ArrayList(channels.values)
    fun allPeers(): Iterable<DataChannel> = channels.values
    fun getChannel(peerId: String) = channels[peerId]
}

class PeerPair(var forward: DataChannel?, val reverse: DataChannel?) {
    fun isEmpty() = forward == null && reverse == null
}

class IceServer(private val url: String, private val username: String? = null, private val password: String? = null) {
    fun url(): String? = url
    fun username() = username
    fun password() = password
}

class PeerConnectionFactoryHolder private constructor() {
    val factory = PeerConnectionFactory()

    companion object {
        // Created on first use and then shared; lazy's default locking makes a single instance
        // across threads.
        val instance by lazy { PeerConnectionFactoryHolder() }
    }
}

object SchedulerFactory {
    fun create(mediaType: String, config: P2pConfig, listener: P2pStatisticsListener?, live: Boolean): Scheduler? =
        if (mediaType == "hls") HlsScheduler(config, listener, live) else null
}

/** Channels kept open to seed peers; nothing in this engine fills it yet. */
class SeedPeerPool(val enabled: Boolean, val config: P2pConfig, val limit: Int) {
    val peers: MutableList<DataChannel> = CopyOnWriteArrayList()
    /**
     * Closes each channel, which tells connected peers, and then empties the list.
     */
    fun close() {
        peers.forEach { it.close() }
        peers.clear()
    }
}
