package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.SeedPeerPool

class HlsChannel(
    nodeId: String, peerId: String, initiator: Boolean, config: P2pConfig, listener: DataChannelListener,
    live: Boolean, channelId: String, intermediator: String?, overloaded: Boolean, pool: SeedPeerPool?
) : DataChannel(nodeId, peerId, initiator, config, listener, live, channelId, intermediator, overloaded, pool) {
    /** What the peer holds, from its metadata and have/lost messages. */
    @Volatile
    var peerBitmap: HlsBitmap? = null

    /** "sn-level-state" of the have messages sent to this peer, oldest first. */
    val notifySet: MutableSet<String> = LinkedHashSet()

    fun sendMsgHave(sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean) =
        send("have", "sn" to sn, "seg_id" to segId, "level" to level, "reverse" to reverse, "complete" to complete)

    fun hasSegment(sn: Long, level: Int) = peerBitmap?.has(sn, level) ?: false

    fun removeSegment(sn: Long, level: Int) {
        peerBitmap?.remove(sn, level)
    }

    /** field maps each level to the SNs held here. */
    fun sendMetaData(field: Map<Int, Array<Long>>, flag: Boolean, peersNum: Int, cellular: Boolean) =
        send("metadata", "field" to field, "peers" to peersNum, "mobile" to cellular, "live" to isLive, "channel" to channelId)
}
