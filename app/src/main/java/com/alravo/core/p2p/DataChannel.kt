/*
 * Wraps one PeerChannel connection to a peer and turns its JSON events and binary packets into
 * calls on two listeners: the DataChannelListener for connection life and swarm messages, and the
 * DataChannelMsgListener for segment traffic. A shared daemon timer reports a failure if the
 * channel has not opened within CONNECT_TIMEOUT. A download runs as request, then a piece header
 * that resets the packet counters, then attachments binary packets, each passed to
 * pieceDataCallback; the last one triggers piece_ack. An upload sends a piece header and then its
 * packets, and stops once the peer cancels. close and dispose clear the listeners, so later events
 * reach no one.
 */
package com.alravo.core.p2p

import com.alravo.core.abs.Playlist
import com.alravo.core.tracking.PeerInfo
import com.alravo.core.utils.AppUtils
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * One connection to a peer over a PeerChannel. JSON messages carry an "event"; a "piece" header
 * is followed by its packets as binary messages, first to last, or last to first when reverse.
 */
abstract class DataChannel(
    nodeId: String, peerId: String, val isInitiator: Boolean, val config: P2pConfig,
    private var listener: DataChannelListener?, val isLive: Boolean, val channelId: String,
    val intermediator: String?, overloaded: Boolean, pool: SeedPeerPool?
) : PeerChannelListener {
    val remotePeerId: String = peerId

    @Volatile
    var connected = false

    @Volatile
    var msgListener: DataChannelMsgListener? = null

    @Volatile
    var pieceDataCallback: ((ByteBuffer, Int, PieceMsg) -> Unit)? = null
    /**
     * Counts failed requests to this peer; downloadTimeout and checkIfNeedChoke each add one, and
     * nothing in this class resets it.
     */
    var miss = 0
    var signalName = "main"
    var useBackupSignal = false

    /** Signals sent so far, replayed through the backup server when main cannot find the peer. */
    val signalMsgs: MutableCollection<JsonObject> = ConcurrentLinkedQueue()
    /**
     * Construction time until peerChannelDidOpen resets it to the open time.
     */
    var timeJoin = System.currentTimeMillis()
        private set
    /**
     * Last time a packet was sent or received, or the open time if none was.
     */
    var dataExchangeTs = timeJoin
        private set
    /**
     * Set by each stats message from the peer.
     */
    var gotStatsTs = timeJoin
        private set
    var mobileNet = false
        private set
    var mobileWeb = false
        private set
    var superPeer = false
        private set
    /**
     * Taken from the peer's metadata and stats messages.
     */
    var peersConnected = 0
        private set

    /** Header of the piece being downloaded. */
    @Volatile
    var pieceMsg = PieceMsg(-1, "", 0, 0, 0, false)
        private set
    /**
     * Bytes of the current piece received so far; each piece header resets it to 0.
     */
    var loadedBytes = 0
        private set

    @Volatile
    var isUploading = false
        private set

    /**
     * True from sendRequestSegmentMsg until the last packet, piece_not_found, piece_abort,
     * cancelDownload or downloadTimeout; while it is set, isAvailableUrgently is false.
     */
    @Volatile
    private var downloading = false

    /**
     * Binary packets are counted only while this is set; the piece event sets it, and the last
     * packet, an abort, a cancel or a new request clears it.
     */
    @Volatile
    private var headerReceived = false
    /**
     * Packets of the current piece received so far, compared with attachments to find the last
     * one.
     */
    private var received = 0
    /**
     * Number handed to pieceDataCallback with the next packet.
     */
    private var nextPacket = 0
    private var downloadStart = 0L
    private var choked = false
    private var onlyShare = false
    private val playlists = ConcurrentHashMap<String, Playlist>()
    /**
     * Runs on the shared timer thread and reads the volatile connected flag; it reports both a
     * timeout and a non-fatal failure.
     */
    private val connectTimeout = object : TimerTask() {
        override fun run() {
            if (connected) return
            Logger.w("datachannel $remotePeerId connect timeout")
            try {
                listener?.let {
                    it.onDataChannelTimeout(this@DataChannel)
                    it.onDataChannelFail(this@DataChannel, false)
                }
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e)) // the shared timer must live on
            }
        }
    }

    // Last, so that the channel's first signals find this object complete. Trickle ICE unless the
    // server is overloaded, then one signal a side.
    private val channel = PeerChannel("$nodeId-$peerId", isInitiator, this, !overloaded, config.iceServers)

    init {
        // Scheduled once per channel; peerChannelDidOpen and dispose cancel it, and a run after
        // the channel opened returns at once.
        timer.schedule(connectTimeout, CONNECT_TIMEOUT)
    }

    /**
     * The scheduler can ask this peer only when it is open and idle, has not been choked and is
     * not marked share-only.
     */
    fun isAvailableUrgently() = connected && !downloading && !choked && !onlyShare
    fun isDownloading() = downloading
    fun bufArrSize() = received
    /**
     * Bytes per ms since the piece header: 128000 bytes after 400 ms gives 320. The result is 0
     * before any header, and maxOf with 1 keeps a header just received from dividing by zero.
     */
    fun currentLoadSpeed(): Int =
        if (downloadStart == 0L) 0 else (loadedBytes / maxOf(1L, System.currentTimeMillis() - downloadStart)).toInt()

    fun shareOnly() {
        onlyShare = true
    }

    fun clearSource() {
        msgListener = null
        pieceDataCallback = null
    }

    fun unregisterMsgListener() {
        msgListener = null
    }

    /** Tells the peer and releases the connection, without telling the listener. */
    fun close() {
        // Only an open channel tells the peer; clearing connected then makes isAvailableUrgently
        // false.
        if (connected) send("close", "fatal" to false)
        connected = false
        dispose()
    }

    fun dispose() {
        // The listener is cleared before the PeerChannel is disposed, so any callback raised while
        // it closes reaches no one.
        listener = null
        clearSource()
        connectTimeout.cancel()
        channel.dispose()
    }

    fun downloadTimeout() {
        miss++
        downloading = false
    }

    fun cancelDownload(sn: Long, level: Int, segId: String) {
        downloading = false
        headerReceived = false
        // Local state is cleared before the peer is told, so packets still in flight are dropped
        // by didReceiveBinaryMessage.
        send("piece_cancel", "sn" to sn, "level" to level, "seg_id" to segId)
    }

    /** Asks the peer to drop this connection and drops it here too. */
    fun sendMsgClose(fatal: Boolean) {
        send("close", "fatal" to fatal)
        // The listener always hears a non-fatal close, whatever fatal value was sent to the peer.
        listener?.onDataChannelClose(this, false)
    }

    fun sendMsgStats(peersNum: Int, level: Int) = send("stats", "peers" to peersNum, "level" to level)
    fun sendMsgGetPeers() = send("get_peers")
    fun sendMsgChoke() = send("choke")
    fun sendMsgPeers(peers: JsonArray) = send("peers", "peers" to peers)
    fun sendMsgPlaylist(url: String, data: String, seq: Long) = send("playlist", "url" to url, "data" to data, "seq" to seq)
    /**
     * Returns the peer's playlist for url only if its seq is at least minSeq: seq 41 with minSeq
     * 42 gives null.
     */
    fun getLatestPlaylist(url: String, minSeq: Long): Playlist? = playlists[url]?.takeIf { it.seq >= minSeq }

    /** flag is true when loading and false when prefetching; reverse asks for the last packet first. */
    fun sendRequestSegmentMsg(segId: String?, sn: Long, level: Int, flag: Boolean, reverse: Boolean) {
        // Marked busy before sending, so the scheduler does not pick this channel for another
        // request; headerReceived is cleared so packets of an older piece are dropped until the
        // new header arrives.
        downloading = true
        headerReceived = false
        send("request", "seg_id" to segId, "sn" to sn, "level" to level, "start" to flag, "reverse" to reverse)
    }

    /**
     * Sends the request with seg_id null.
     */
    fun sendRequestSegmentMsg(sn: Long, level: Int, flag: Boolean, reverse: Boolean) =
        sendRequestSegmentMsg(null, sn, level, flag, reverse)

    fun sendMsgPiece(msg: PieceMsg) {
        // sendBinaryData checks isUploading, so it must be set before any packet goes out; a
        // piece_cancel from the peer clears it.
        isUploading = true
        send(
            "piece", "sn" to msg.sn, "seg_id" to msg.segId, "level" to msg.level, "size" to msg.size,
            "attachments" to msg.attachments, "reverse" to msg.reverse
        )
    }

    fun sendBuffer(buf: ByteArray, segId: String, sn: Long, level: Int, reverse: Boolean) {
        // A 150000-byte buffer gives 3 packets of 64000, 64000 and 22000 bytes, so the header
        // announces 3 attachments; with reverse the packets are sent last first.
        val packets = PacketSplitter.split(buf)
        sendMsgPiece(PieceMsg(sn, segId, level, buf.size, packets.size, reverse))
        sendPartialBuffer(if (reverse) packets.asReversed() else packets)
        // Cleared only after the last packet, so a piece_cancel arriving during the loop drops the
        // remaining packets.
        completeUpload()
    }

    fun sendPieceNotFound(segId: String?, sn: Long, level: Int) =
        send("piece_not_found", "seg_id" to segId, "sn" to sn, "level" to level)

    /** Sends one packet of the piece being uploaded; dropped once the peer cancelled. */
    fun sendBinaryData(buf: ByteBuffer) {
        if (!isUploading) return
        dataExchangeTs = System.currentTimeMillis()
        channel.sendBinaryMessage(buf)
    }

    fun sendPartialBuffer(bufs: List<ByteBuffer>) = bufs.forEach { sendBinaryData(it) }

    fun sendMsgPieceAbort(reason: String) = send("piece_abort", "reason" to reason)

    fun completeUpload() {
        isUploading = false
    }

    fun sendMsgLost(sn: Long, segId: String, level: Int) = send("lost", "sn" to sn, "seg_id" to segId, "level" to level)

    /** Relays a signal; a null msg tells the sender that the target was not found. */
    fun sendMsgSignal(toPeerId: String, fromPeerId: String, msg: JsonObject?) = send(
        "peer_signal", "action" to "signal", "to_peer_id" to toPeerId, "from_peer_id" to fromPeerId, "data" to msg
    )

    fun sendMsgSignalReject(toPeerId: String, fromPeerId: String, reason: String?, fatal: Boolean) = send(
        "peer_signal", "action" to "reject", "to_peer_id" to toPeerId, "from_peer_id" to fromPeerId,
        "reason" to reason, "fatal" to fatal
    )

    fun receiveSignal(msg: JsonObject) = channel.onReceiveSignal(msg)

    protected fun send(event: String, vararg fields: Pair<String, Any?>): Boolean =
        channel.sendJsonMessage(mapOf("event" to event, *fields))

    override fun onSignal(data: JsonObject) {
        signalMsgs.add(data)
        listener?.onDataChannelSignal(this, data)
    }

    override fun peerChannelDidOpen() {
        // The timeout is cancelled first, so a late timer run cannot report a failure; the
        // timestamps then count from the open rather than from construction.
        connectTimeout.cancel()
        timeJoin = System.currentTimeMillis()
        dataExchangeTs = timeJoin
        gotStatsTs = timeJoin
        // Set before the listener is told, so its handler already sees an open channel.
        connected = true
        listener?.onDataChannelOpen(this)
    }

    override fun peerChannelDidFail() {
        listener?.onDataChannelFail(this, false)
    }

    override fun peerChannelDidClose() {
        listener?.onDataChannelClose(this, false)
    }

    /** PeerChannel takes no more messages once disconnected, so the channel ends here. */
    override fun peerChannelDidDisconnect() {
        msgListener?.onDataChannelDisconnect(this)
        listener?.onDataChannelClose(this, false)
    }

    override fun didReceiveBinaryMessage(data: ByteBuffer) {
        // The volatile header is read once, so a new piece header arriving during this call cannot
        // mix two pieces.
        val msg = pieceMsg
        // Packets arriving with no open header are dropped: before a header, after the last
        // packet, or after an abort or cancel.
        if (!headerReceived) return
        dataExchangeTs = System.currentTimeMillis()
        // Forward packets are numbered 1 up to attachments, reverse ones attachments down to 1:
        // with 3 reverse attachments they are 3, 2, 1. The number is taken before the counter
        // moves on.
        val packet = nextPacket
        nextPacket += if (msg.reverse) -1 else 1
        received++
        loadedBytes += data.remaining()
        // The last packet ends the download and sends an ack with the total bytes and the rate;
        // pieceDataCallback still gets that packet after the ack.
        if (received >= msg.attachments) {
            headerReceived = false
            downloading = false
            send("piece_ack", "seg_id" to msg.segId, "sn" to msg.sn, "level" to msg.level, "size" to loadedBytes,
                "speed" to currentLoadSpeed())
        }
        pieceDataCallback?.invoke(data, packet, msg)
    }

    override fun didReceiveJSONMessage(json: JsonObject) {
        // sn is -1 when it is missing or not a primitive value.
        val sn = json.get("sn")?.takeIf { it.isJsonPrimitive }?.asLong ?: -1L
        val segId = JsonUtils.getString(json, "seg_id")
        val level = JsonUtils.getInt(json, "level")
        // Read once, so a concurrent clearSource cannot null the listener between the check and
        // the call.
        val ml = msgListener
        when (JsonUtils.getString(json, "event")) {
            "metadata" -> {
                // The peer's count of connections and whether it is on a mobile network, kept
                // before the listener handles the metadata.
                peersConnected = JsonUtils.getInt(json, "peers")
                mobileNet = JsonUtils.getBoolean(json, "mobile")
                listener?.onDataChannelMetaData(this, json)
            }

            "have" -> ml?.onDataChannelHave(
                this, sn, segId ?: "", level, JsonUtils.getBoolean(json, "reverse"), JsonUtils.getBoolean(json, "complete")
            )

            "lost" -> ml?.onDataChannelLost(this, sn, segId, level)
            "request" -> if (ml == null) sendPieceNotFound(segId, sn, level) else ml.onDataChannelRequest(
                this, segId, sn, level, JsonUtils.getBoolean(json, "start"), JsonUtils.getBoolean(json, "reverse")
            )

            "piece" -> {
                val msg = PieceMsg(
                    sn, segId ?: "", level, JsonUtils.getInt(json, "size"), JsonUtils.getInt(json, "attachments"),
                    JsonUtils.getBoolean(json, "reverse")
                )
                pieceMsg = msg
                // Forward numbering starts at 1 and reverse numbering at the last packet, as
                // didReceiveBinaryMessage expects.
                nextPacket = if (msg.reverse) msg.attachments else 1
                received = 0
                loadedBytes = 0
                downloadStart = System.currentTimeMillis()
                // Set last, after the counters are reset; since the flag is volatile, a packet
                // that sees it also sees the fresh counters.
                headerReceived = true
                ml?.onDataChannelPiece(this, msg)
            }

            "piece_not_found" -> {
                // Frees the channel so the scheduler can ask another peer.
                downloading = false
                ml?.onDataChannelPieceNotFound(this, segId, sn, level)
            }

            "piece_abort" -> {
                downloading = false
                headerReceived = false
                // Reports the piece from the last header rather than the message fields, together
                // with the number of packets received so far.
                ml?.onDataChannelPieceAbort(this, pieceMsg.sn, pieceMsg.segId, received, JsonUtils.getString(json, "reason"))
            }

            "piece_cancel" -> {
                // Makes sendBinaryData drop the rest of the upload.
                isUploading = false
                ml?.onDataChannelPieceCancel(this, segId ?: "", sn, level)
            }

            "piece_ack" -> ml?.onDataChannelPieceAck(
                this, segId ?: "", sn, level, JsonUtils.getInt(json, "size"), JsonUtils.getInt(json, "speed")
            )

            "stats" -> {
                // Marks when the peer last reported its stats.
                gotStatsTs = System.currentTimeMillis()
                peersConnected = JsonUtils.getInt(json, "peers")
            }

            "get_peers" -> listener?.onDataChannelGetPeers(this)
            "peers" -> listener?.onDataChannelPeers(
                this, GsonHelper.fromJsonArray(JsonUtils.getArray(json, "peers"), PeerInfo::class.java)
            )

            "peer_signal" -> listener?.onDataChannelPeerSignal(
                this, JsonUtils.getString(json, "action") ?: "", JsonUtils.getString(json, "to_peer_id") ?: "",
                JsonUtils.getString(json, "from_peer_id") ?: "", json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject,
                JsonUtils.getString(json, "reason"), JsonUtils.getBoolean(json, "fatal")
            )

            "choke" -> choked = true
            "playlist" -> {
                // A message without a url is ignored.
                val url = JsonUtils.getString(json, "url") ?: return
                // A newer message for the same url replaces the stored one whatever its seq; a
                // missing seq counts as 0.
                playlists[url] = Playlist(url, JsonUtils.getString(json, "data") ?: "", json.get("seq")?.asLong ?: 0)
            }

            "close" -> listener?.onDataChannelClose(this, JsonUtils.getBoolean(json, "fatal"))
        }
    }

    /** After a peer failed a request: from the third miss in a row it is not asked again. */
    fun checkIfNeedChoke(force: Boolean) {
        // Each call counts a miss, but only a forced call can choke: a forced call on the third
        // miss sets choked, while unforced calls only count.
        miss++
        if (force && miss >= 3) choked = true
    }

    companion object {
        /**
         * Milliseconds the channel has to open before connectTimeout reports a failure.
         */
        const val CONNECT_TIMEOUT = 20000L
        /**
         * One daemon timer thread serves every channel and does not keep the process alive; a task
         * that throws would end this thread, which is why connectTimeout catches.
         */
        private val timer = Timer(true)
    }
}
