package com.alravo.core.p2p

import com.alravo.core.abs.Playlist
import com.alravo.core.segment.SegmentBase
import com.alravo.core.tracking.HealthTracker
import com.alravo.core.tracking.PeerInfo
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.ByteBuffer

interface Scheduler {
    var p2pListener: P2pStatisticsListener?
    val p2pDownloaded: Int
    val httpDownloaded: Int
    val p2pUploaded: Int
    val mediaRequests: Int
    val loadingSN: Long
    val health: HealthTracker
    val streamingType: String
    val peers: List<DataChannel>
    val peersNum: Int

    /** A fresh list: callers may remove from it. */
    val inactivePeers: List<DataChannel>
    val mediaLoadTs: Long
    fun destroy()
    fun addPeer(peer: DataChannel, metadata: JsonObject)
    fun breakOffPeer(peer: DataChannel)
    fun requestPeers()
    fun decreHttpDownloadedBy(traffic: Int)
    fun decreP2pDownloadedBy(traffic: Int)
    fun decreP2pUploadedBy(traffic: Int)
    fun decreMediaRequestsBy(traffic: Int)
    fun broadcastPlaylist(url: String, data: String, sequence: Long)
    fun getPlaylistFromPeer(url: String): Playlist?
    fun handshakePeer(peer: DataChannel)

    /** Blocks until the segment is loaded or the download timeout passes. */
    fun loadSegment(segment: SegmentBase): SegmentBase?
}

/** Messages about segments from one peer, handled by the scheduler. */
interface DataChannelMsgListener {
    fun onDataChannelDisconnect(peer: DataChannel)
    fun onDataChannelPieceAbort(peer: DataChannel, sn: Long, segId: String, index: Int, errMsg: String?)

    /** size > 0 counts as uploaded traffic; length is the rate. */
    fun onDataChannelPieceAck(peer: DataChannel, segId: String, sn: Long, pieceId: Int, size: Int, length: Int)
    fun onDataChannelDownloadError(peer: DataChannel, segId: String?, sn: Long, level: Int)
    fun onDataChannelHave(peer: DataChannel, sn: Long, segId: String, level: Int, isReverse: Boolean, isComplete: Boolean)
    fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int)
    fun onDataChannelPiece(peer: DataChannel, msg: PieceMsg)
    fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int)
    fun onDataChannelPieceNotFound(peer: DataChannel, segId: String?, sn: Long, level: Int)
    fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, startPacket: Boolean, reverse: Boolean)
}

/** Life of a channel and the messages about the swarm, handled by the Tracker. */
interface DataChannelListener {
    fun onDataChannelClose(peer: DataChannel, fatal: Boolean)
    fun onDataChannelFail(peer: DataChannel, fatal: Boolean)
    fun onDataChannelGetPeers(peer: DataChannel)
    fun onDataChannelMetaData(peer: DataChannel, fields: JsonObject)
    fun onDataChannelOpen(channel: DataChannel)

    /** action is "signal" or "reject"; a null msg means the target was not found. */
    fun onDataChannelPeerSignal(
        peer: DataChannel, action: String, toPeerId: String, fromPeerId: String,
        msg: JsonObject?, reason: String?, fatal: Boolean
    )
    fun onDataChannelPeers(peer: DataChannel, peers: List<PeerInfo>)
    fun onDataChannelSignal(peer: DataChannel, data: JsonObject)
    fun onDataChannelTimeout(peer: DataChannel)
}

interface PeerChannelListener {
    fun onSignal(data: JsonObject)
    fun peerChannelDidDisconnect()
    fun peerChannelDidFail()
    fun peerChannelDidClose()
    fun peerChannelDidOpen()
    fun didReceiveBinaryMessage(data: ByteBuffer)
    fun didReceiveJSONMessage(json: JsonObject)
}

interface SynthesizerListener {
    fun onSynthesizerAbort(pieceMsg: PieceMsg)
    fun onSynthesizerError(pieceMsg: PieceMsg, base: SegmentBase?)
    fun onSynthesizerOutput(segment: SegmentBase, info: LoadStats)
}

interface StreamListenerAdder {
    fun addStreamListener(reverse: Boolean, handler: StreamListener)
    fun removeStreamListener(peerId: String)
}

interface Destroyer {
    fun destroy()
}

interface LoaderCallback {
    fun onFailure(segId: String, code: Int, noRetry: Boolean)
    fun onResponse(httpPayload: ByteArray, contentType: String)
}

/** Called on the main thread; sizes in KB. */
interface P2pStatisticsListener {
    fun onHttpDownloaded(kb: Int) {}
    fun onP2pDownloaded(kb: Int, rate: Int) {}
    fun onP2pUploaded(kb: Int, rate: Int) {}
    fun onPeers(ids: List<String>) {}
    fun onServerConnected(connected: Boolean) {}
}

/** Receives the packets of a segment that this node relays to one peer. */
interface StreamListener {
    fun getPeerId(): String
    fun onData(data: ByteBuffer, last: Boolean)
    fun onAbort(reason: String)
    fun onInitialBufferArray(bufArr: List<ByteBuffer>)
}

val StreamListener.peerId: String get() = getPeerId()
