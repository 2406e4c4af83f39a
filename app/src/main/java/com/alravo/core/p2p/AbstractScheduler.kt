/*
 * Base for a peer-to-peer segment scheduler: it keeps the connected data channels, traffic
 * counters, the segment cache and live playlist sequences, and it reacts to data-channel events.
 * The init block starts two self-rescheduling tasks on the main-thread handler: a connection check
 * every 40 s and, for non-live playback only, a peer check whose interval depends on
 * loadedPeerNum. Both tasks hand their work to FixedThreadPool, and listener callbacks are posted
 * back to the main handler. Subclasses supply setupCacheManager, checkPeers and
 * cleanRequestingMap. destroy clears the peers, releases the cache and drops every pending post on
 * the handler.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.abs.Playlist
import com.alravo.core.logger.DebugLogger
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.HealthTracker
import com.alravo.core.tracking.Tracker
import com.alravo.core.utils.AppUtils
import com.alravo.core.utils.FixedThreadPool
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

abstract class AbstractScheduler(
    config: P2pConfig, p2pListener: P2pStatisticsListener?, isLive: Boolean
) : Scheduler, DataChannelMsgListener {

    /**
     * The handler lives in the companion object, so every scheduler instance shares the same
     * main-thread handler and its message queue.
     */
    companion object {
        /**
         * 注意：此 handler 为主线程 handler。
         * 时间计算类操作走子线程（FixedThreadPool），
         * 服务类操作仍然走主线程
         */
        @JvmField
        var handler = Handler(Looper.getMainLooper())

        /**
         * Calls sendRequestSegmentMsg with the fourth argument always true; only the direction
         * flag comes from the caller.
         */
        private fun notifySynthesizerRequest(
            channel: DataChannel,
            segId: String?,
            sn: Long,
            packet: Int,
            hasReversePeer: Boolean
        ) {
            channel.sendRequestSegmentMsg(segId, sn, packet, true, hasReversePeer)
        }

    }

    var config: P2pConfig
    override var p2pListener: P2pStatisticsListener? = null

    /**
     * Both flags are reset to false at the start of shouldWaitForNextSeg.
     */
    @Volatile
    var isReceiver = false

    @Volatile
    var isUploader = false

    var shareOnly = false
    var prefetchOffset = 0

    var maxPrefetchCount = 0

    /**
     * These counters are in KB, because the report methods divide bytes by 1024. The decre methods
     * clamp them at zero.
     */
    override var p2pDownloaded = 0
    override var httpDownloaded = 0
    override var p2pUploaded = 0
    override var mediaRequests = 0

    /**
     * last load media segment timestamp
     */
    var loadMediaTs: Long = System.currentTimeMillis()

    /**
     * checkPeersTask reads this to size its next delay and then resets it to zero on each run.
     */
    var loadedPeerNum = 0

    @Volatile
    var loadingSegment: SegmentBase? = null

    @Volatile
    override var loadingSN: Long = 0L

    /**
     * notifySynthesizer looks up Synthesizer entries here by their id; cleanRequestingMap is the
     * subclass hook that clears entries for a peer.
     */
    @JvmField
    val requestingMap = RequestMap()
    @JvmField
    val segmentBuilderMap = RequestMap()

    var isLive: Boolean

    var httpStreamEnabled = true

    @JvmField
    var peerManager = PeerManager()
    /**
     * Receives the same KB increments as the plain counters.
     */
    override val health = HealthTracker(config.healthRatio)

    // cache
    @Volatile
    lateinit var cacheManager: SegmentManager

    @JvmField
    val cacheLock = Any()

    /**
     * For example, an httpLoadTime of 3000 gives 4500.
     */
    @JvmField
    var allowP2pLimit: Long = (config.httpLoadTime + 1500).toLong()

    /**
     * Holds the last broadcast sequence for each playlist URL. getPlaylistFromPeer uses it as the
     * minimum sequence and returns null for a URL that was never broadcast.
     */
    private val playlistInfoMap: MutableMap<String, Long> = HashMap()

    val coordinator = Coordinator()

    var httpTimeouts = 0

    /**
     * Runs on the main thread but does the scan on the pool. It reschedules itself 40 s later at
     * once, without waiting for the scan to finish.
     */
    private val checkConnsTask: Runnable = object : Runnable {
        override fun run() {
            FixedThreadPool.instance.execute {
                Logger.i("start check conns")
                val ts = System.currentTimeMillis()
                val qualityLevel = Tracker.qualityLevel
                var peersNum = peerManager.channels.size
                val channels = peerManager.channelList()
                // peersNum drops as channels close, so pruning stops once 4 peers are left. For
                // example, with 6 peers that are all stale, the first two close and the other four
                // get stats carrying the reduced count.
                for (channel in channels) {
                    // with more than 4 peers, drop those without recent data exchange or stats
                    if (peersNum > 4 && ((ts - channel.dataExchangeTs) / 1000 > 150
                                || (ts - channel.gotStatsTs) / 1000 >= 83)
                    ) {
                        Logger.w("close dead peer ${channel.remotePeerId} currentTs $ts dataExchangeTs ${channel.dataExchangeTs} gotStatsTs ${channel.gotStatsTs}")
                        channel.connected = false
                        channel.sendMsgClose(false)
                        peersNum--
                    } else {
                        if (channel.connected) channel.sendMsgStats(
                            peersNum, qualityLevel
                        )
                    }
                }
            }
            handler.postDelayed(this, 40000L)
        }
    }

    val checkPeersTask: Runnable = object : Runnable {
        override fun run() {
            // The delay is computed before loadedPeerNum is reset, so it reflects the peers loaded
            // since the last run.
            val nextDelay = calculateDelay()
            Logger.i("loaded peers $loadedPeerNum next checkDelay is $nextDelay")
            loadedPeerNum = 0
            FixedThreadPool.instance.execute { checkPeers() }
            handler.postDelayed(this, nextDelay)
        }
    }

    init {
        this.config = config
        this.p2pListener = p2pListener
        this.isLive = isLive

        // The first connection check runs 40 s after construction. The peer check is never
        // scheduled for live streams.
        handler.postDelayed(checkConnsTask, 40000L)
        if (!isLive) {
            handler.postDelayed(checkPeersTask, calculateDelay())
        }

        // A disk limit of 0 is passed for live streams; only VOD uses config.diskCacheLimit.
        val btCacheLimit = if (isLive) 0L else config.diskCacheLimit
        val memoryCacheCountLimit = config.memoryCacheCountLimit
        if (DebugLogger.isEnabled()) {
            Logger.d("scheduler cacheDir: ${Tracker.cacheDir}")
        }
        cacheManager = SegmentManager(
            memoryCacheCountLimit, btCacheLimit, Tracker.cacheDir
        )

        // This runs inside the base constructor, before subclass property initializers have
        // executed, so overrides see those fields at their default values.
        setupCacheManager()
    }

    abstract fun setupCacheManager()

    abstract fun checkPeers()

    abstract fun cleanRequestingMap(peerId: String)

    /**
     * With 0 loaded peers the delay is 3000 ms. With 3 peers it is (3·0.33+0.67)·1000 = 1660 ms,
     * and it grows by 330 ms for each extra peer.
     */
    private fun calculateDelay(): Long {
        return if (loadedPeerNum == 0) {
            3000L
        } else {
            ((loadedPeerNum * 0.33 + 0.67) * 1000).toLong()
        }
    }

    override fun onDataChannelDisconnect(peer: DataChannel) {
        cleanRequestingMap(peer.remotePeerId)
    }

    override fun onDataChannelPieceAbort(
        peer: DataChannel,
        sn: Long,
        segId: String,
        index: Int,
        errMsg: String?
    ) {
        handlePieceAborted(peer, errMsg)
    }

    /**
     * Only a positive size counts as uploaded traffic, and length is passed on as the rate.
     */
    override fun onDataChannelPieceAck(
        peer: DataChannel,
        segId: String,
        sn: Long,
        pieceId: Int,
        size: Int,
        length: Int
    ) {
        if (size > 0) {
            reportSharedTraffic(size, length)
            Logger.i("Uploaded seg $segId size $size to ${peer.remotePeerId}")
        }
    }

    private fun handlePieceAborted(
        channel: DataChannel, reason: String?
    ) {
        Logger.w("peer ${channel.remotePeerId} download aborted, reason $reason")
        cleanRequestingMap(channel.remotePeerId)
    }

    /**
     * Channels drop their sources before the map is cleared, so postPeersStatistics queues an
     * empty peer list.
     */
    override fun destroy() {
        Logger.i("destroy BtScheduler")
        val channelMap = peerManager.channels
        for (next in channelMap) {
            next.value.clearSource()
        }
        channelMap.clear()
        postPeersStatistics()
        cacheManager.release()

        // Because the handler is shared, this drops every pending post on it: both periodic tasks,
        // the queued listener callbacks and, since the queue is shared, posts made by other
        // scheduler instances.
        handler.removeCallbacksAndMessages(null)
        p2pListener = null
    }

    /**
     * The peer is registered under remotePeerId, and this scheduler becomes its message listener.
     * A duplicate id replaces the earlier channel.
     */
    override fun addPeer(peer: DataChannel, metadata: JsonObject) {
        this.peerManager.channels[peer.remotePeerId] = peer
        peer.msgListener = this

        if (this.shareOnly) {
            peer.shareOnly()
        }
        postPeersStatistics()
        Logger.i("add peer ${peer.remotePeerId}, now has $peersNum peers")
        // More peers are requested only through a non-mobile initiator, while this node has at
        // most 5 peers and that peer reports more than one connection.
        if (!peer.mobileNet && peer.isInitiator && peersNum <= 5 && peer.peersConnected > 1) {
            peer.sendMsgGetPeers()
        }
    }

    override fun breakOffPeer(peer: DataChannel) {
        cleanRequestingMap(peer.remotePeerId)
        peerManager.channels.remove(peer.remotePeerId)
        postPeersStatistics()
    }

    /**
     * Mobile and super peers are skipped.
     */
    override fun requestPeers() {
        Logger.i("request peers from peer")
        val channels = peerManager.channelList()
        for (channel in channels) {
            if (!channel.mobileNet && !channel.superPeer) {
                channel.sendMsgGetPeers()
            }
        }
    }

    /**
     * Bytes are turned into KB by integer division, so 2500 bytes count as 2 KB. Traffic under
     * 1024 bytes adds 0, but the listener is still posted.
     */
    fun reportHttpTraffic(traffic: Int) {
        if (traffic <= 0) return
        val sum = traffic / 1024
        this.health.httpDownloaded += sum
        httpDownloaded += sum
        handler.post {
            p2pListener?.onHttpDownloaded(sum)
        }
    }

    fun reportP2pTraffic(traffic: Int, rate: Int) {
        if (traffic <= 0) return
        val sum = traffic / 1024
        p2pDownloaded += sum
        health.p2pDownloaded += sum
        handler.post {
            p2pListener?.onP2pDownloaded(sum, rate)
        }
    }

    private fun reportSharedTraffic(traffic: Int, rate: Int) {
        if (traffic <= 0) return
        val sum = traffic / 1024
        health.p2pUploaded += sum
        p2pUploaded += sum
        handler.post {
            p2pListener?.onP2pUploaded(sum, rate)
        }
    }

    /**
     * This clamps at zero, so 5 minus 8 leaves 0.
     */
    override fun decreHttpDownloadedBy(traffic: Int) {
        if (httpDownloaded >= traffic) httpDownloaded -= traffic else httpDownloaded = 0
    }

    override fun decreP2pDownloadedBy(traffic: Int) {
        if (p2pDownloaded >= traffic) p2pDownloaded -= traffic else p2pDownloaded = 0
    }

    override fun decreP2pUploadedBy(traffic: Int) {
        if (p2pUploaded >= traffic) p2pUploaded -= traffic else p2pUploaded = 0

    }

    override fun decreMediaRequestsBy(traffic: Int) {
        if (mediaRequests >= traffic) mediaRequests -= traffic else mediaRequests = 0
    }

    /**
     * The keys are copied before posting, so the listener sees the peer set as it was at call
     * time.
     */
    private fun postPeersStatistics() {
        val arrayList = ArrayList(peerManager.channels.keys)
        handler.post { p2pListener?.onPeers(arrayList) }
    }

    override val peers: List<DataChannel>
        get() = peerManager.channelList()

    override val peersNum: Int
        get() = peerManager.channels.size

    /**
     * Runs the interactor on the main thread through a FutureTask and waits up to 100 ms. On a
     * timeout or exception it returns -1. If called from the main thread itself, the posted task
     * cannot run during the wait, so the result is -1.
     */
    val playerBufferedDuration: Long
        get() {
            val future = FutureTask { config.playerInteractor.onBufferedDuration() }
            handler.post(future)
            return try {
                future[100, TimeUnit.MILLISECONDS] as Long
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e))
                -1
            }
        }

    /**
     * This only acts for live streams. On cellular the message is not sent, but the sequence is
     * still recorded for getPlaylistFromPeer.
     */
    override fun broadcastPlaylist(
        url: String, data: String, sequence: Long
    ) {
        if (!isLive) {
            return
        }
        if (!Tracker.cellularNet) {
            Logger.i("broadcast playlist seq $sequence")
            var remainder = 0
            val channels = peerManager.channelList()
            for (channel in channels) {
                // remainder counts the sends, so at most the first 5 channels in channelList order
                // receive the playlist.
                if (remainder++ < 5) {
                    channel.sendMsgPlaylist(url, data, sequence)
                } else break
            }
        }
        playlistInfoMap[url] = sequence
    }

    /**
     * The first channel in list order that returns a playlist at or beyond the recorded sequence
     * wins.
     */
    override fun getPlaylistFromPeer(url: String): Playlist? {
        if (!isLive) {
            return null
        }
        val minPlaylistSequence = playlistInfoMap[url] ?: return null

        val channels = peerManager.channelList()
        for (channel in channels) {
            val playlist = channel.getLatestPlaylist(url, minPlaylistSequence)
            if (playlist != null) {
                return playlist
            }
        }
        return null
    }

    /**
     * Lists peers with no data exchange for more than 150 s, sorted oldest exchange first.
     */
    override val inactivePeers: List<DataChannel>
        get() {
            val list: MutableList<DataChannel> = ArrayList()
            val ts = System.currentTimeMillis()

            val channels = peerManager.channelList()
            for (channel in channels) {
                if ((ts - channel.dataExchangeTs) / 1000 > 150) {
                    list.add(channel)
                }
            }
            if (list.isNotEmpty()) {
                list.sortWith { f1, f2 ->
                    (f1.dataExchangeTs - f2.dataExchangeTs).toInt()
                }
            }
            return list
        }

    override val mediaLoadTs: Long
        get() = loadMediaTs

    /**
     * Returns true at the first channel that isAvailableUrgently and false when there are no
     * channels.
     */
    fun hasIdlePeers(): Boolean {
        if (peerManager.channels.isEmpty()) {
            return false
        }
        for (next in peerManager.channels.values) {
            if (next.isAvailableUrgently()) {
                return true
            }
            if (DebugLogger.isEnabled()) {
                Logger.d("${next.remotePeerId} peer connect ${next.connected} downloading ${next.isDownloading()} sn ${next.pieceMsg.sn} packets ${next.bufArrSize()} total ${next.pieceMsg.attachments}")
            }
        }
        return false
    }

    /**
     * The listener is unregistered before each close. The map is not cleared here, so the posted
     * statistics still list these channels.
     */
    fun closeAllPeers() {
        val channels = peerManager.channelList()
        for (channel in channels) {
            channel.unregisterMsgListener()
            channel.close()
        }
        postPeersStatistics()
    }

    /**
     * Returns false right away when no peer is idle. When neither flag is set, Math.random() > 0.2
     * makes waiting likely, at about 80%.
     */
    fun shouldWaitForNextSeg(preferWait: Boolean, peersWait: Boolean): Boolean {
        isReceiver = false
        isUploader = false
        if (!hasIdlePeers()) {
            return false
        }
        // neither side asks: wait by chance; both ask: wait; otherwise follow the first flag
        if (!preferWait && !peersWait) {
            return Math.random() > 0.2
        }
        if (preferWait && peersWait) {
            return true
        }
        return preferWait
    }

    /**
     * The peer is offered as a source for the synthesizer stored under synId. When the synthesizer
     * is empty, the peer takes whichever half complements the buffer it already holds; otherwise
     * the peer fills whichever peer slot is free, forward first. A request goes out only when the
     * peer's state covers that half.
     */
    fun notifySynthesizer(
        peer: DataChannel,
        synId: String,
        pieceId: String?,
        sn: Long,
        packet: Int,
        state: SegmentState
    ) {
        // An unknown synId ends the call with nothing sent.
        val synthesizer = requestingMap.get(synId) as Synthesizer? ?: return
        val pId = synthesizer.getSegId()
        // The segment ids are compared only when both are known; a mismatch drops the offer.
        if (pieceId != null && pId != null && pieceId != pId) {
            Logger.w("notifySynthesizer segId $pieceId not match $pId")
            return
        }
        // A full synthesizer, or one near its deadline, takes no new peer.
        if (synthesizer.isFull()) {
            return
        } else if (synthesizer.isAlmostDeadline()) {
            Logger.i("almost deadline, ignored")
            return
        }

        // When there is a forward buffer but no peer yet, the peer is taken for the reverse half,
        // with the direction flag true. When there is a reverse buffer, the peer is taken for the
        // forward half, with the flag false.
        if (synthesizer.isEmpty()) {
            if (synthesizer.hasForwardBuffer()
                && (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)
            ) {
                synthesizer.setReversePeer(peer)
                notifySynthesizerRequest(peer, pieceId, sn, packet, true)
            } else if (synthesizer.hasReverseBuffer()
                && (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)
            ) {
                synthesizer.setForwardPeer(peer)
                notifySynthesizerRequest(peer, pieceId, sn, packet, false)
            }
        } else if (!synthesizer.hasForwardPeer()
            && (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)
        ) {
            synthesizer.setForwardPeer(peer)
            notifySynthesizerRequest(peer, pieceId, sn, packet, false)
        } else if (!synthesizer.hasReversePeer()
            && (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)
        ) {
            synthesizer.setReversePeer(peer)
            notifySynthesizerRequest(peer, pieceId, sn, packet, true)
        }
    }

}
