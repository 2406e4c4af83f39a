/*
 * Assembles one media segment from numbered packets that arrive over up to two peer data channels,
 * one filling from the front (forward) and one from the back (reverse). receivePiece must come
 * first: it sizes bufArr from the piece message, and only then do the channel callbacks installed
 * by setupPeer store packets through receivePacket. When the two fronts meet, the packets are
 * joined and handed to the listener. A timer and shouldSwitch can stop the peers and fetch the
 * missing middle by an HTTP range request. Stream listeners get each packet as it lands, for
 * relaying to other peers.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentLoader
import com.alravo.core.utils.AppUtils
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One instance per segment (sn, level); the listener gets exactly one of output, error or abort on
 * most paths, but the size-mismatch check in receivePiece can also report an error and keep going.
 */
class Synthesizer(
    val coordinator: Coordinator, val config: P2pConfig, val sn: Long, val level: Int, segId: String?,
    private val rangeSupported: Boolean,
    listener: SynthesizerListener,
    extra: SynthesizerExtra? = null
) : StreamListenerAdder, Destroyer {

    /**
     * Volatile because timer and channel callbacks read it from threads other than the caller.
     */
    @Volatile
    private var listener: SynthesizerListener = listener
    var forwardPeer: DataChannel? = null
        private set
    var reversePeer: DataChannel? = null
        private set
    /**
     * Listeners fed in ascending packet order; they are cleared once the forward stream completes.
     */
    private val forwardStreamListeners: MutableList<StreamListener> = CopyOnWriteArrayList()
    private val reverseStreamListeners: MutableList<StreamListener> = CopyOnWriteArrayList()

    /**
     * Every packet delivered in each direction, kept so addStreamListener can replay them to late
     * listeners; on completion each list also receives the other direction's packets.
     */
    private val forwardBufList: MutableList<ByteBuffer> = CopyOnWriteArrayList()
    private val reverseBufList: MutableList<ByteBuffer> = CopyOnWriteArrayList()

    private var segment: SegmentBase? = null

    var pieceMsg: PieceMsg
    /**
     * Time budget in ms for loading the rest by HTTP, used by the wait-for-remain and switch
     * decisions; setExtra can replace it.
     */
    private var httpLoadTime: Long = 2000
    /**
     * Absolute ms time set by setTimeout; 0 means no deadline, which turns off shouldSwitch and
     * isAlmostDeadline.
     */
    private var deadline: Long = 0
    /**
     * Set when the first valid piece message arrives; 0 means no packet layout is known yet.
     */
    private var timeReceivePiece: Long = 0
    private var timeStart: Long = 0

    @Volatile
    private var bufArr = arrayOfNulls<ByteBuffer>(0)

    /**
     * Index of the highest packet filled from the front; -1 means none.
     */
    @Volatile
    private var forwardOffset = -1

    @Volatile
    private var p2pLoaded = 0

    @Volatile
    private var httpLoaded = 0
    private val timer = Timer()
    private var timeoutTask: TimerTask? = null

    /**
     * Index of the lowest packet filled from the back; it stays 10000 until receivePiece sets it
     * to the packet count, so the piece is complete when forwardOffset + 1 == reverseOffset.
     */
    @Volatile
    private var reverseOffset = 10000

    /**
     * Set once the timer has granted peers one extra grace period, so the wait is not granted
     * again.
     */
    private var waitingRemain = false
    @Volatile
    private var p2pCanceled = false
    var rangeRequesting = false
        private set
    @Volatile
    private var destroyed = false

    init {
        pieceMsg = PieceMsg(sn, segId ?: "", level, 0, 0, false)
        if (extra != null) {
            setExtra(extra)
        }
    }

    /**
     * Idempotent: only the first call asks each attached channel to cancel this piece.
     */
    private fun cancelP2p() {
        if (p2pCanceled) {
            return
        }
        p2pCanceled = true
        for (dc in listOfNotNull(forwardPeer, reversePeer)) {
            dc.cancelDownload(pieceMsg.sn, pieceMsg.level, pieceMsg.segId)
        }
    }

    private fun getTimeoutTask(waitRemain: Boolean): TimerTask {
        return object : TimerTask() {
            override fun run() {
                handleTimeout(waitRemain)
            }
        }
    }

    /**
     * Timeout path. Steps: with no piece layout, report an error; optionally grant one grace
     * period if peers look fast enough; flag the slowest peer; then fetch the rest by range
     * request if possible; otherwise abort or fail depending on whether any packet arrived, and
     * cancel the peers.
     */
    private fun handleTimeout(waitRemain: Boolean = false, noPeer: Boolean = true) {
        if (destroyed) return
        val (sn1, _, level1, size, attachments) = pieceMsg
        if (size == 0 || timeReceivePiece == 0L) {
            Logger.w("syn load timeout $level1-$sn1 url ${segment?.urlString}")
            listener.onSynthesizerError(pieceMsg, segment)
            return
        }
        // When peers can finish within httpLoadTime, re-arm the timer for httpLoadTime + 200 ms
        // with waitRemain false, so the next expiry goes straight to HTTP.
        if (waitRemain && timeReceivePiece > 0) {
            Logger.w("syn ${loadedPackets()} of $attachments packets loaded")
            if (shouldWaitForRemain(httpLoadTime)) {
                waitingRemain = true
                val waitMs = 200L
                Logger.i("syn wait for remain ${httpLoadTime + waitMs}")
                startTimer(httpLoadTime + waitMs, false)
                return
            }
        }
        if (noPeer) {
            // Only the slower of the attached channels is told it timed out; with no channels this
            // does nothing.
            listOfNotNull(forwardPeer, reversePeer).minByOrNull { it.currentLoadSpeed() }?.downloadTimeout()
        }
        if (rangeSupported && segment?.urlString != null) {
            loadRemainBufferByHttp()
            return
        }
        Logger.w("syn rangeSupported $rangeSupported url ${segment?.urlString}")
        notifyStreamListenersAbort()
        if (hasPartialBuffer()) {
            listener.onSynthesizerAbort(pieceMsg)
        } else {
            listener.onSynthesizerError(pieceMsg, segment)
        }
        cancelP2p()
    }

    /**
     * Forward and reverse fronts are adjacent, so every slot is filled; with attachments 4 this
     * holds at forwardOffset 1, reverseOffset 2.
     */
    private fun isCompleted(): Boolean {
        return forwardOffset == reverseOffset - 1
    }

    /**
     * Requests only the bytes between the two fronts, relative to any Range the original segment
     * request carried, and stores the reply into the empty forward slots. The guard stops a second
     * request while one is in flight.
     */
    private fun loadRemainBufferByHttp() {
        if (rangeRequesting) {
            return
        }
        val (sn1, _, level1, size) = pieceMsg
        val headers = segment?.headers
        var rangeStart = 0
        var rangeEnd = 0
        // A header "bytes=a-b" is parsed after its six-character prefix; an empty start means 0
        // and an empty end leaves rangeEnd 0, which means "up to the piece's last byte".
        if (headers?.containsKey("Range") == true) {
            val rangeStr = headers["Range"]!!.substring(6)
            val rangeItems = rangeStr.split("-")
            rangeStart = if (rangeItems[0] == "") 0 else rangeItems[0].toInt()
            if (rangeItems.size == 2 && rangeItems[1] != "") {
                rangeEnd = rangeItems[1].toInt()
            }
        }
        val beginSn = forwardOffset
        val endSn = reverseOffset
        val lastByte = if (rangeEnd > 0) rangeEnd else size - 1
        // each packet carries 64000 bytes
        val packets = size / PACKET_SIZE
        val remainBytes = size % PACKET_SIZE
        val packetCount = if (remainBytes > 0) packets + 1 else packets
        var rangeStr = "bytes=" + if (beginSn >= 0) rangeStart + (beginSn + 1) * PACKET_SIZE else rangeStart
        rangeStr += "-"
        // End byte is only written when the reverse side holds packets. Example with no Range
        // header, size = 2*PACKET_SIZE + r (r > 0), forwardOffset 0, reverseOffset 2: start is
        // PACKET_SIZE and end is size-1-r, which is exactly packet index 1.
        if (endSn in 0 until packetCount) {
            rangeStr += lastByte - (remainBytes + (packetCount - endSn - 1) * PACKET_SIZE)
        } else if (rangeEnd != 0) {
            rangeStr += lastByte
        }
        (headers as MutableMap<String, String>)["Range"] = rangeStr
        val startTime = System.currentTimeMillis()
        Logger.i("continue download $level1-$sn1 from ${segment?.urlString} range: $rangeStr")
        rangeRequesting = true
        val rangeSegment = SegmentBase(sn1, pieceMsg.segId, level1, segment?.urlString!!)
        SegmentLoader.load(rangeSegment, headers, object : LoaderCallback {
            override fun onFailure(segId: String, code: Int, noRetry: Boolean) {
                if (destroyed) return
                listener.onSynthesizerError(pieceMsg, rangeSegment)
            }

            override fun onResponse(httpPayload: ByteArray, contentType: String) {
                if (destroyed) return
                val time = (System.currentTimeMillis() - startTime).toInt()
                val speed = httpPayload.size / time
                // Blends the new measurement into the shared speed estimate, weighting the new
                // value 0.6; old 100 and new 200 give 160.
                coordinator.speed = (coordinator.speed * 0.4 + speed * 0.6).toInt()
                // A server that ignores the range and sends the whole segment is used as the final
                // output directly.
                if (httpPayload.size == pieceMsg.size) {
                    Logger.w("syn range request $sn1 resp whole ts")
                    rangeSegment.buffer = httpPayload
                    listener.onSynthesizerOutput(rangeSegment, LoadStats(speed, httpPayload.size, 0))
                    return
                }
                // Reply packets map to consecutive slots after the forward front; slots the
                // reverse peer already filled are skipped but still advance the index.
                var dataSn = beginSn + 1
                val packets = PacketSplitter.split(httpPayload)
                for (i in packets.indices) {
                    if (destroyed) return
                    if (dataSn > bufArr.size - 1) {
                        Logger.e("fromIndex > bufArr size")
                        return
                    }
                    if (bufArr[dataSn] == null) {
                        receivePacket(false, dataSn + 1, packets[i], false)
                    }
                    dataSn++
                }
            }
        }, config.okHttpClient, false)
        // Peers are cancelled right after the request starts, so from here only HTTP fills the
        // gap.
        cancelP2p()
    }

    /**
     * A stream is complete at dataSn 1 when going in reverse, or at dataSn == attachments going
     * forward. On completion the two buffer lists are merged both ways, so a listener added later
     * gets every packet and is not registered.
     */
    private fun notifyStreamListeners(reverse: Boolean, buffer: ByteBuffer, dataSn: Int) {
        val isCompleted = if (reverse) dataSn == 1 else dataSn == pieceMsg.attachments
        val list = if (reverse) {
            reverseStreamListeners
        } else {
            forwardStreamListeners
        }
        synchronized(list) {
            if (reverse) {
                reverseBufList.add(buffer)
            } else {
                forwardBufList.add(buffer)
            }
            if (isCompleted) {
                val forwardBufs = forwardBufList.toList()
                forwardBufList.addAll(reverseBufList.toList())
                reverseBufList.addAll(forwardBufs)
            }
            for (listener in list) {
                // Each listener gets its own duplicate, so its reads do not move the stored
                // buffer's position.
                val duplicate = buffer.duplicate()
                listener.onData(duplicate, isCompleted)
            }
        }
        if (isCompleted) {
            list.clear()
        }
    }

    private fun notifyStreamListenersAbort() {
        val streamListeners: MutableList<StreamListener> = ArrayList()
        streamListeners.addAll(forwardStreamListeners)
        streamListeners.addAll(reverseStreamListeners)
        synchronized(streamListeners) {
            for (listener in streamListeners) {
                listener.onAbort("aborted by synthesizer")
            }
        }
        forwardStreamListeners.clear()
        reverseStreamListeners.clear()
    }

    /**
     * Called on completion: forward listeners still need the slots above forwardOffset (filled by
     * the reverse peer) in ascending order, and reverse listeners need the slots below
     * reverseOffset in descending order; the last call in each run carries the completion flag.
     */
    private fun notifyStreamListenersRemain() {
        if (forwardStreamListeners.isNotEmpty()) {
            for (i in forwardOffset + 1 until bufArr.size) {
                notifyStreamListeners(false, bufArr[i]!!, i + 1)
            }
            forwardStreamListeners.clear()
        }
        if (reverseStreamListeners.isNotEmpty()) {
            for (i in reverseOffset - 1 downTo 0) {
                notifyStreamListeners(true, bufArr[i]!!, i + 1)
            }
            reverseStreamListeners.clear()
        }
    }

    private fun print() {
        val (sn, segId, level) = pieceMsg
        if (segId != "") {
            Logger.i("syn parallel loading $segId")
        } else {
            Logger.i("syn parallel loading $level-$sn")
        }
    }

    /**
     * Stores one packet (dataSn is 1-based). Returns true only when a new packet was stored and
     * the piece is not yet complete, which is the only case where the caller considers switching.
     * Out-of-range, repeated or completing packets return false.
     */
    private fun receivePacket(
        reverse: Boolean,
        dataSn: Int,
        data: ByteBuffer,
        byP2p: Boolean = true
    ): Boolean {
        if (dataSn - 1 >= 0 && dataSn - 1 < bufArr.size) {
            if (bufArr[dataSn - 1] != null) {
                Logger.w("syn bufArr already has ${dataSn - 1}")
                return false
            }
            // Offset update, slot write and listener notification run under one lock, so
            // concurrent forward and reverse callbacks cannot interleave.
            synchronized(this) {
                if (reverse) {
                    if (reverseOffset == dataSn - 1) {
                        Logger.w("syn reverseOffset is ${dataSn - 1} already")
                        return false
                    }
                    reverseOffset = dataSn - 1
                } else {
                    if (forwardOffset == dataSn - 1) {
                        Logger.w("syn forwardOffset is ${dataSn - 1} already")
                        return false
                    }
                    forwardOffset = dataSn - 1
                }
                bufArr[dataSn - 1] = data
                notifyStreamListeners(reverse, data, dataSn)
            }
            if (byP2p) {
                p2pLoaded += data.remaining()
            } else {
                httpLoaded += data.remaining()
            }
            // Completion check and assembly: every slot must be non-null and the joined length
            // must equal pieceMsg.size, otherwise an error is reported instead of output.
            if (isCompleted()) {
                for (dc in listOfNotNull(forwardPeer, reversePeer)) {
                    dc.miss = 0
                }
                timeoutTask?.cancel()
                notifyStreamListenersRemain()
                val time = System.currentTimeMillis() - timeStart
                // Bytes per ms since the first peer was attached; time 0 gives 0 to avoid dividing
                // by zero.
                val speed = if (time <= 0) 0L else pieceMsg.size / time
                val attachments = pieceMsg.attachments
                var size = 0
                for (i in 0 until attachments) {
                    if (bufArr[i] == null) {
                        Logger.e("$level-$sn bufArr index $i is null")
                        listener.onSynthesizerError(pieceMsg, segment)
                        return false
                    }
                    size += bufArr[i]!!.remaining()
                }
                val concatBuffer = ByteBuffer.allocate(size)
                for (i in 0 until pieceMsg.attachments) {
                    val buffer = bufArr[i]!!
                    concatBuffer.put(buffer.array(), 0, buffer.remaining())
                }
                concatBuffer.flip()
                val arrayBuffer = concatBuffer.array()
                if (arrayBuffer.size == pieceMsg.size) {
                    val url = segment?.urlString ?: ""
                    val output = SegmentBase(sn, pieceMsg.segId, level, url).apply {
                        buffer = arrayBuffer
                    }
                    listener.onSynthesizerOutput(
                        output,
                        LoadStats(speed.toInt(), httpLoaded, p2pLoaded)
                    )
                } else {
                    Logger.e("$level-$sn expectedSize ${pieceMsg.size} not equal to byteLength ${arrayBuffer.size} forwardOffset $forwardOffset reverseOffset $reverseOffset")
                    listener.onSynthesizerError(pieceMsg, segment)
                }
                return false
            }
        } else {
            Logger.e("receivePieceData dataSn $dataSn bufArr.size ${bufArr.size}")
            return false
        }
        return true
    }

    /**
     * Packet path from a channel. Any exception while storing drops that channel, which may then
     * start the timeout path if no peer is left.
     */
    private fun receivePieceData(
        channel: DataChannel,
        buffer: ByteBuffer,
        dataSn: Int,
        pieceMsg: PieceMsg
    ) {
        if (destroyed) {
            return
        }
        val reverse = pieceMsg.reverse
        try {
            val go = receivePacket(reverse, dataSn, buffer)
            // Switching is only judged while no grace wait or range request is active and a
            // deadline exists.
            if (go && !waitingRemain && !rangeRequesting && deadline > 0) {
                if (shouldSwitch()) {
                    Logger.w("should switch to http")
                    timeoutTask?.cancel()
                    handleTimeout(waitRemain = false, noPeer = false)
                }
            }
        } catch (e: Exception) {
            Logger.e(AppUtils.getStackTrace(e))
            deletePeer(channel)
        }
    }

    /**
     * Only the first listener with this peerId is aborted and removed from the given list.
     */
    private fun removeStreamListenerFilter(
        peerId: String, list: MutableList<StreamListener>
    ) {
        val streamListener = list.firstOrNull { it.peerId == peerId }
        if (streamListener != null) {
            streamListener.onAbort("aborted by cancel")
            synchronized(list) {
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next() == streamListener) {
                        iterator.remove()
                        break
                    }
                }
            }
        }
    }

    /**
     * Records the start time at the first attached peer, used for the speed and the wait
     * decisions.
     */
    private fun setupPeer(channel: DataChannel, reverse: Boolean) {
        if (timeStart == 0L) {
            timeStart = System.currentTimeMillis()
        }
        channel.pieceDataCallback = { data: ByteBuffer, dataSn: Int, pieceMsg: PieceMsg ->
            if (bufArr.isEmpty()) {
                Logger.e("bufArr is empty when receivePieceData sn $sn pieceMsg.SN ${pieceMsg.sn}")
                deletePeer(channel)
            } else if (pieceMsg.sn == sn && pieceMsg.level == level) {
                receivePieceData(channel, data, dataSn, pieceMsg)
            } else {
                Logger.e("pieceDataCallback ${pieceMsg.level}-${pieceMsg.sn} not match $level-$sn dataSn $dataSn")
            }
        }
    }

    /**
     * Decides whether HTTP should take over now. It estimates the bytes P2P could still add before
     * HTTP must start to finish in time, and switches if that is under one packet. Speeds are
     * bytes per ms. Example: http 100, p2p 40, remainTime 3100, remainBytes 300000 gives
     * (310000-300000)/60*40 = 6640 bytes.
     */
    private fun shouldSwitch(): Boolean {
        val remainBytes = pieceMsg.size - loadedPackets() * PACKET_SIZE
        val remainTime = deadline - System.currentTimeMillis() + (httpLoadTime)
        val p2pSpeed = p2pSpeed()
        var httpSpeed = coordinator.speed
        if (httpSpeed <= 0) return false
        if (p2pSpeed < httpSpeed && httpSpeed * (httpLoadTime) < remainBytes) {
            val speedDiff = httpSpeed - p2pSpeed
            val httpLoadedBytes = (httpSpeed * remainTime - remainBytes) / speedDiff * p2pSpeed
            if (httpLoadedBytes < PACKET_SIZE) {
                return true
            }
        }
        return false
    }

    /**
     * A delay of 0 or less schedules nothing. If scheduling fails, for example after timer.cancel
     * in destroy, the timeout path runs at once.
     */
    private fun startTimer(delay: Long, waitRemain: Boolean = true) {
        if (delay > 0) {
            val task = getTimeoutTask(waitRemain)
            timeoutTask = task
            try {
                timer.schedule(task, delay)
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e))
                handleTimeout(waitRemain, true)
            }
        }
    }

    /**
     * Snapshots the buffers already delivered in that direction and replays them via
     * onInitialBufferArray. The handler is only registered for live packets while that direction
     * is not yet complete.
     */
    override fun addStreamListener(reverse: Boolean, handler: StreamListener) {
        val list = if (reverse) {
            reverseStreamListeners
        } else {
            forwardStreamListeners
        }
        val bufList =
            if (reverse) reverseBufList.map { it.duplicate() } else forwardBufList.map { it.duplicate() }
        if (bufList.size < pieceMsg.attachments) {
            synchronized(list) {
                list.add(handler)
            }
        }
        handler.onInitialBufferArray(bufList)
    }

    /**
     * retry rewinds that direction's offset to its initial value. Removing the last peer runs the
     * timeout path immediately.
     */
    fun deletePeer(target: DataChannel, retry: Boolean = false) {
        target.pieceDataCallback = null
        // A channel that is neither peer falls to the else branch and clears forwardPeer.
        if (target === reversePeer) {
            reversePeer = null
            if (retry) {
                reverseOffset = if (pieceMsg.attachments > 0) pieceMsg.attachments else 10000
            }
        } else {
            forwardPeer = null
            if (retry) {
                forwardOffset = -1
            }
        }
        if (isEmpty()) {
            handleTimeout(noPeer = true)
        }
    }

    /**
     * Synchronized with receivePacket's lock on this, so teardown does not overlap a packet being
     * stored. Stream listeners are aborted and the buffer lists emptied.
     */
    @Synchronized
    override fun destroy() {
        Logger.i("destroy syn $level-$sn")
        cancelP2p()
        destroyed = true
        timeoutTask?.cancel()
        timer.cancel()
        forwardPeer?.pieceDataCallback = null
        forwardPeer = null
        forwardOffset = -1
        reversePeer?.pieceDataCallback = null
        reversePeer = null
        reverseOffset = 10000
        notifyStreamListenersAbort()
        forwardBufList.clear()
        reverseBufList.clear()
    }

    /**
     * Gives "forwardId:reverseId" when two distinct peers are attached, else the single peer's id,
     * else an empty string.
     */
    fun getFromPeerId(): String {
        return if (isFull() && forwardPeer != reversePeer) {
            "${forwardPeer?.remotePeerId}:${reversePeer?.remotePeerId}"
        } else forwardPeer?.let { it.remotePeerId.toString() } ?: reversePeer?.let { it.remotePeerId.toString() } ?: ""
    }

    fun getSegId(): String? {
        return if (pieceMsg.segId == "") {
            null
        } else pieceMsg.segId
    }

    fun hasForwardBuffer(): Boolean {
        return forwardOffset >= 0
    }

    fun hasForwardPeer(): Boolean {
        return forwardPeer != null
    }

    fun hasPartialBuffer(): Boolean {
        return hasForwardBuffer() || hasReverseBuffer()
    }

    fun hasPeer(target: DataChannel): Boolean {
        return target === forwardPeer || target === reversePeer
    }

    fun hasPeerId(peerId: String): Boolean {
        return forwardPeer?.remotePeerId == peerId || reversePeer?.remotePeerId == peerId
    }

    fun hasReverseBuffer(): Boolean {
        // reverseOffset starts equal to attachments once known, so any reverse packet makes it
        // smaller.
        return reverseOffset < pieceMsg.attachments
    }

    fun hasReversePeer(): Boolean {
        return reversePeer != null
    }

    /**
     * An active range request always counts as at the deadline; otherwise less than 400 ms must
     * remain.
     */
    fun isAlmostDeadline(): Boolean {
        if (rangeRequesting) return true
        return if (deadline <= 0) {
            false
        } else {
            deadline - System.currentTimeMillis() < 400
        }
    }

    fun isDownloading(): Boolean {
        return timeReceivePiece > 0 || rangeRequesting
    }

    fun isEmpty(): Boolean {
        return forwardPeer == null && reversePeer == null
    }

    fun isFull(): Boolean {
        return hasForwardPeer() && hasReversePeer()
    }

    /**
     * Packets not lying between the two fronts; attachments 5, forwardOffset 1, reverseOffset 4
     * give 5 - 2 = 3.
     */
    fun loadedPackets(): Int {
        return pieceMsg.attachments - (reverseOffset - forwardOffset - 1)
    }

    fun p2pSpeed(): Int {
        var i = 0
        for (dc in listOfNotNull(forwardPeer, reversePeer)) {
            i += dc.currentLoadSpeed()
        }
        return i
    }

    /**
     * Validates a peer's piece description: positive size and count, count no larger than the
     * packets the size can fill, and matching segId when one is known. A bad description drops the
     * peer. Only the first accepted message fixes the layout; later ones never resize bufArr.
     */
    fun receivePiece(peer: DataChannel, msg: PieceMsg) {
        if (destroyed) {
            return
        }
        var segIdMatch = msg.size > 0 && msg.attachments > 0
                && msg.attachments <= maxPacketCount(msg.size)
                && (this.pieceMsg.segId == "" || this.pieceMsg.segId == msg.segId)
        if (segIdMatch) {
            segIdMatch = (segment == null || segment!!.segId == msg.segId)
        }
        if (!segIdMatch) {
            Logger.e("onPiece segId ${msg.segId} not match ${this.pieceMsg.segId} dataSize ${msg.size} attachments ${msg.attachments}")
            deletePeer(peer)
        } else {
            if (this.pieceMsg.size > 0 && msg.size != this.pieceMsg.size) {
                Logger.e("onPiece ${msg.level}-${msg.sn} size not match")
                listener.onSynthesizerError(this.pieceMsg, segment)
            }
            if (bufArr.isEmpty()) {
                this.pieceMsg = msg
                reverseOffset = msg.attachments
                bufArr = arrayOfNulls(msg.attachments)
                timeReceivePiece = System.currentTimeMillis()
            }
        }
    }

    // each packet carries 64000 bytes
    private fun maxPacketCount(size: Int): Long {
        // Ceiling division: a size one byte over two packets gives 3.
        return (size.toLong() + PACKET_SIZE - 1) / PACKET_SIZE
    }

    fun receivePieceNotFound(peer: DataChannel) {
        if (destroyed) {
            return
        }
        deletePeer(peer)
    }

    override fun removeStreamListener(peerId: String) {
        Logger.i("removeStreamListener $peerId")
        removeStreamListenerFilter(peerId, forwardStreamListeners)
        removeStreamListenerFilter(peerId, reverseStreamListeners)
    }

    fun setExtra(ext: SynthesizerExtra) {
        segment = ext.segment
        httpLoadTime = ext.httpLoadTime
    }

    /**
     * A channel already serving the other direction is refused, so one channel never feeds both
     * fronts.
     */
    fun setForwardPeer(target: DataChannel) {
        if (target === reversePeer) {
            return
        }
        forwardPeer = target
        if (hasReversePeer()) {
            print()
        }
        setupPeer(target, false)
    }

    fun setReversePeer(target: DataChannel) {
        if (target === forwardPeer) {
            return
        }
        reversePeer = target
        if (hasForwardPeer()) {
            print()
        }
        setupPeer(target, true)
    }

    /**
     * A non-positive value fires the timer after 15 ms without the grace period; a positive one
     * sets the deadline and allows one grace wait.
     */
    fun setTimeout(ms: Long) {
        if (ms <= 0) {
            startTimer(15L, false)
        } else {
            deadline = System.currentTimeMillis() + ms
            startTimer(ms, true)
        }
    }

    /**
     * Peers get more time during the first 500 ms, or within 1000 ms if the layout is known and
     * over 3000 ms remain; otherwise it depends on whether the speed suffices.
     */
    fun shouldWaitForRemain(remainLoadTime: Long): Boolean {
        if (remainLoadTime <= 0L) return false
        if (isEmpty()) return false
        val time = System.currentTimeMillis() - timeStart
        if (time < 500) return true
        if (time < 1000 && timeReceivePiece > 0 && remainLoadTime > 3000) return true
        return shouldWaitForRemainUrgent(remainLoadTime)
    }

    /**
     * Needed speed is the bytes not yet loaded by the attached peers divided by the time left:
     * size 500000, loaded 300000, 2000 ms give 100 bytes/ms, so wait only if p2pSpeed is at least
     * 100.
     */
    fun shouldWaitForRemainUrgent(remainLoadTime: Long): Boolean {
        if (timeReceivePiece == 0L) return false
        if (remainLoadTime <= 0L) return false
        val speed = p2pSpeed()
        var loadedBytes = 0
        for (dc in listOfNotNull(forwardPeer, reversePeer)) {
            loadedBytes += dc.loadedBytes
        }
        val remainingBytes = pieceMsg.size - loadedBytes
        val requiredSpeed = remainingBytes / remainLoadTime
        Logger.i("syn remainLoadTime $remainLoadTime speed $speed required $requiredSpeed")
        if (requiredSpeed <= 0) return false
        return speed >= requiredSpeed
    }

    /**
     * Replaces the segment and runs the timeout path without a grace wait or blaming a peer, so it
     * goes to HTTP, abort or error.
     */
    fun terminate(segment: SegmentBase) {
        Logger.w("syn terminate")
        this.segment = segment
        handleTimeout(false, false)
    }

    /**
     * Packets filled in one direction; a reverseOffset still at 10000 counts as none.
     */
    fun loadedPackets(reverse: Boolean): Int {
        return if (reverse) {
            if (reverseOffset == 10000) {
                0
            } else pieceMsg.attachments - reverseOffset
        } else forwardOffset + 1
    }

}
