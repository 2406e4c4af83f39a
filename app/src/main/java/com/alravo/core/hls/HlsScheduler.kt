/*
 * Schedules HLS segment loads for a player by choosing between a local cache, peers over data
 * channels and HTTP, and shares loaded or in-progress segments back to peers. The blocking entry
 * point is loadSegment, which picks a loading path and then waits on the SegmentDownload registry
 * entry for the segment. Peer announcements keep per-peer bitmaps and bitCounts current;
 * searchAvailablePeers and checkPeers read those counts to pick peers and to start prefetch
 * Synthesizers kept in requestingMap. Synthesizer and HTTP callbacks store results in the cache,
 * mark the local bitmap, announce to peers and fall back to HTTP on error. In live mode, liveLatch
 * and requestingSN let a request with no peers wait briefly for a peer to announce the segment.
 */
package com.alravo.core.hls

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.download.SegmentDownload
import com.alravo.core.logger.DebugLogger
import com.alravo.core.p2p.AbstractScheduler
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.LoadStats
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PeerPair
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.StreamListenerAdder
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentKey
import com.alravo.core.segment.SegmentLoader
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.Tracker
import com.alravo.core.utils.AppUtils
import com.alravo.core.utils.BufferedPredictor
import com.alravo.core.utils.FixedThreadPool
import com.alravo.core.utils.JsonUtils
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * HLS variant of AbstractScheduler that also receives Synthesizer callbacks. Segments are
 * identified by SN plus quality level, and SegmentKey.of(sn, level) is the key for requestingMap
 * and segmentBuilderMap.
 */
class HlsScheduler(
    config: P2pConfig, listener: P2pStatisticsListener?, isLive: Boolean
) : AbstractScheduler(config, listener, isLive), SynthesizerListener {
    /**
     * Non-null only while loadWithNoPrefetch is waiting for a live announcement. onDataChannelHave
     * counts it down when requestingSN arrives.
     */
    @Volatile
    private var liveLatch: CountDownLatch? = null

    /**
     * The live SN that loadWithNoPrefetch is waiting for. onDataChannelHave resets it to 0 when a
     * peer announces it, so a zero after the wait means an announcement came in.
     */
    @Volatile
    private var requestingSN = 0L
    /**
     * Per level, counts how many peers advertise each SN that this node has not loaded. addPeer
     * and onDataChannelHave increment it. Lost, not-found, peer removal and synthesizer cleanup
     * decrement it. updateLoaded and cache removals drop the SN entirely.
     */
    private var bitCounts = BitCounter()
    /**
     * Stays -1 in live mode. In VOD it is the last SN that checkPeers may prefetch.
     */
    private var endSN: Long = -1
    /**
     * VOD scan start that checkPeers wraps back to once currentLoadedSN has reached endSN.
     */
    private var startSN = 0L

    // key SN
    private val sn2IdMap: MutableMap<Long, String> = ConcurrentHashMap()
    /**
     * SN of the last segment evicted from the disk cache. In VOD, checkPeers skips prefetching
     * while loadingSN is within 30 of it.
     */
    private var currLostSN = -1L
    /**
     * Stays 0 until a segment has been loaded over HTTP or from the cache, and checkPeers does
     * nothing while it is 0.
     */
    var currentLoadedSN = 0L
    /**
     * Local segment states. They are sent to peers at handshake and checked before every
     * announcement.
     */
    var bitmap = HlsBitmap(isLive)

    /**
     * Live prefetch scans at most 2 slots past the playing SN. VOD scans up to 150 slots, bounded
     * by the Tracker positions.
     */
    init {
        if (isLive) {
            maxPrefetchCount = 2
            prefetchOffset = 1
        } else {
            maxPrefetchCount = 150
            prefetchOffset = 1
            endSN = Tracker.pendingPosition
            startSN = Tracker.baseSn
        }
    }

    override val streamingType = "hls"

    /**
     * Passes a peer announcement to the waiting synthesizer. In live mode, when no player request
     * is pending, it also starts a prefetch round.
     */
    private fun handleDCHave(
        dataChannel: DataChannel,
        sn: Long,
        level: Int,
        segId: String,
        state: SegmentState
    ) {
        notifySynthesizer(dataChannel, SegmentKey.of(sn, level), segId, sn, level, state)
        if (isLive && loadingSegment == null) checkPeers()
    }

    /**
     * Loads the segment over HTTP. The result arrives either as a whole payload in onResponse or
     * as a stream in onResponseStream, depending on httpStreamEnabled. Clearing isReceiver records
     * that this load is not coming from peers.
     */
    private fun httpLoadSegment(base: SegmentBase) {
        isReceiver = false
        val segId = base.segId
        val sn = base.sn
        val level = base.level
        val headers = base.headers
        SegmentLoader.load(
            base,
            headers ?: mutableMapOf(),
            object : SegmentLoaderCallback {
                // Drops any stream builder for this key and stores the status code on base. It
                // then puts base into the registry so the waiting download is given the failed
                // segment.
                override fun onFailure(segId: String, statusCode: Int, retry: Boolean) {
                    Logger.e("failed to request ts from %s", base.segId)
                    segmentBuilderMap.remove(SegmentKey.of(sn, level))
                    base.statusCode = statusCode

                    SegmentDownload.registry.put(segId, base)
                }

                override fun onResponse(httpPayload: ByteArray, contentType: String) {
                    base.contentType = contentType

                    if (DebugLogger.isEnabled()) {
                        Logger.d(
                            "receive ts from http size %d SN %d level %d segId %s",
                            httpPayload.size, sn, level, segId
                        )
                    }
                    // Only payloads that pass this content-type and size check are cached and
                    // announced. Invalid ones still reach the registry below when streaming is
                    // off.
                    val isValidContentType = AppUtils.isValidSegment(contentType, httpPayload.size)

                    if (isValidContentType) {
                        base.buffer = httpPayload
                        sn2IdMap.put(base.sn, segId)
                        // The cache keeps its first copy, so a segment that is already cached is
                        // not replaced.
                        if (!cacheManager.contains(base.segId)) {
                            synchronized(cacheLock) {
                                cacheManager.put(segId, base)
                            }
                        }
                    }

                    // With streaming on, onResponseStream puts base into the registry instead, so
                    // only non-stream loads publish it here.
                    if (!httpStreamEnabled) {
                        SegmentDownload.registry.put(segId, base)
                    }
                    // The builder entry is removed on every response, valid or not, so later peer
                    // requests are not served from it.
                    segmentBuilderMap.remove(SegmentKey.of(sn, level))

                    if (!isValidContentType) {
                        Logger.e("loaded segment contentType is $contentType size ${httpPayload.size}")
                        return
                    }
                    // The bitmap check makes the announce, mark-loaded and traffic report happen
                    // once per SN and level, even if the same segment arrives again.
                    if (!bitmap.has(base.sn, base.level)) {
                        currentLoadedSN = base.sn
                        notifyAllPeers(base.sn, segId, base.level)
                        updateLoaded(base.sn, base.level, segId)
                        reportHttpTraffic(httpPayload.size)
                    }
                }

                // Stream mode: the registry gets base with its open stream, and the builder is
                // recorded so onDataChannelRequest can attach peers as stream listeners. Peers are
                // told the segment is PARTIAL_FORWARD only when not on a cellular network.
                override fun onResponseStream(
                    inputStream: InputStream,
                    contentType: String,
                    contentLength: Long,
                    segmentBuilder: SegmentBuilder
                ) {
                    base.stream = inputStream
                    base.contentType = contentType
                    base.contentLength = contentLength
                    SegmentDownload.registry.put(segId, base)
                    segmentBuilderMap.put(SegmentKey.of(sn, level), segmentBuilder)
                    if (!Tracker.cellularNet) {
                        notifyAllPeers(
                            base.sn,
                            segId,
                            base.level,
                            SegmentState.PARTIAL_FORWARD
                        )
                    }
                }
            }, config.okHttpClient, httpStreamEnabled,
        )
    }

    /**
     * Copies the cached buffer into base on a pool thread, waits 100 ms, then publishes base. If
     * the cache entry or its buffer is gone by then, base is published without a buffer.
     */
    private fun loadSegmentFromCache(base: SegmentBase) {
        Logger.i("hit cache ${base.segId}")
        currentLoadedSN = base.sn
        FixedThreadPool.instance.execute(Runnable {
            cacheManager.get(base.segId)?.let {
                if (it.buffer != null) {
                    base.buffer = it.buffer
                }
            }

            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            SegmentDownload.registry.put(base.segId, base)
        })
    }

    /**
     * Used when there is too little time for a full peer load. If a synthesizer for this SN and
     * level has the same segId and already holds part of the data, and Tracker.allowed is set, it
     * is handed base through terminate. Otherwise the whole segment is fetched over HTTP.
     */
    private fun loadWithLowBuffer(
        sn: Long,
        level: Int,
        segId: String,
        base: SegmentBase,
        remainLoadTime: Long
    ) {
        Logger.i("loadWithLowBuffer $level-$sn remainLoadTime $remainLoadTime")
        val synthesizer = requestingMap.get(SegmentKey.of(sn, level)) as Synthesizer?
        if (Tracker.allowed && synthesizer != null && synthesizer.getSegId() == segId && synthesizer.hasPartialBuffer()) {
            Logger.i("syn has partial buffer for $segId, terminate it")
            synthesizer.terminate(base)
        } else {
            Logger.i("low buffer time, http loadSegment $segId")
            httpLoadSegment(base)
        }
    }

    /**
     * Loads from peers found by searchAvailablePeers, or from HTTP if there are none. When no peer
     * is found in live mode it may first wait for an announcement, keeping 1500 ms for the HTTP
     * download. For example, loadTimeout 5000 gives newLoadTimeout 3500, and the wait is capped at
     * 2000 ms.
     */
    private fun loadWithNoPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        base: SegmentBase,
        loadTimeout: Long
    ) {
        Logger.i("loadWithNoPrefetch $level-$sn loadTimeout $loadTimeout")
        val peerPair = searchAvailablePeers(sn, level, segId)

        val httpDownloadTime = 1500

        if (peerPair.isEmpty()) {
            // The wait only happens in live mode, when shouldWaitForNextSeg allows it, and when no
            // other wait is already in progress.
            if (isLive && shouldWaitForNextSeg(isReceiver, isUploader) && liveLatch == null) {
                val newLoadTimeout = loadTimeout - httpDownloadTime
                if (newLoadTimeout > 0) {
                    // The latch exists before requestingSN is set, so an announce right after it
                    // counts the latch down.
                    liveLatch = CountDownLatch(1)
                    requestingSN = sn
                    Logger.i("loadWithNoPrefetch start hangup")
                    val start = System.currentTimeMillis()
                    try {
                        if (DebugLogger.isEnabled()) {
                            Logger.d("liveLatch await for $newLoadTimeout")
                        }
                        liveLatch!!.await(
                            if (newLoadTimeout > 2000) 2000 else newLoadTimeout,
                            TimeUnit.MILLISECONDS
                        )
                    } catch (e: InterruptedException) {
                        Logger.e(AppUtils.getStackTrace(e))
                    } finally {
                        // The latch is cleared on every exit from the wait, so the next call can
                        // start its own wait.
                        liveLatch = null
                    }

                    // p2p || http
                    if (requestingSN != 0L) {
                        httpLoadSegment(base)
                    } else {
                        val dt = System.currentTimeMillis() - start
                        val remain = loadTimeout - dt
                        loadWithNoPrefetch(sn, level, segId, base, remain)
                    }
                    return
                }
            }
            // No peers and no wait, so load over HTTP straight away.
            httpLoadSegment(base)
            return
        }

        loadWithTargetPeers(sn, level, segId, base, peerPair, loadTimeout)
    }

    /**
     * Continues a load that a prefetch synthesizer already started. If there is no synthesizer, or
     * it is for a different segId, the stale entry is removed and the no-prefetch path runs. If
     * the synthesizer cannot finish in time, it either gets a partial-forward peer, keeps going if
     * enough time is left, or hands over to the low-buffer path.
     */
    private fun loadWithPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        base: SegmentBase,
        remainLoadTime: Long
    ) {
        Logger.i("loadWithPrefetch $level-$sn remainLoadTime $remainLoadTime")
        val synKey = SegmentKey.of(sn, level)
        val synthesizer = requestingMap.get(synKey) as Synthesizer?

        if (synthesizer == null) {
            loadWithNoPrefetch(sn, level, segId, base, remainLoadTime)
            return
        }

        // Stays empty unless a forward peer is chosen below. loadWithTargetPeers then reuses the
        // existing synthesizer and only updates its timeout.
        val peerPair = PeerPair(null, null)

        val synSegId = synthesizer.getSegId()
        if (synSegId != null && synSegId != segId) {
            Logger.w("syn segId $synSegId not match $segId")
            requestingMap.remove(synKey)
            loadWithNoPrefetch(sn, level, segId, base, remainLoadTime)
            return
        }

        if (!synthesizer.shouldWaitForRemain(remainLoadTime)) {
            Logger.w("syn prefetch timeout at $sn")

            if (synthesizer.isFull()) {
                Logger.w("syn is full")
                loadWithLowBuffer(sn, level, segId, base, remainLoadTime)
                return
            } else {
                val peers = peerManager.channelList()
                val completePeers =
                    PeerFilter.select(peers, SegmentState.COMPLETE, sn, level, segId)
                val partialForwardPeers =
                    PeerFilter.select(peers, SegmentState.PARTIAL_FORWARD, sn, level, segId)
                val partialReversePeers =
                    PeerFilter.select(peers, SegmentState.PARTIAL_REVERSE, sn, level, segId)

                var foundPeer = false

                // A new forward peer is only attached when the synthesizer has no forward or
                // reverse peer yet.
                if (!synthesizer.hasReversePeer() && !synthesizer.hasForwardPeer()) {
                    if (partialForwardPeers.isNotEmpty()) {
                        peerPair.forward = partialForwardPeers.first()
                        foundPeer = true
                    }
                }
                if (!foundPeer) {
                    // With no new peer, the transfer continues only if P2P is allowed, more than
                    // allowP2pLimit remains and the synthesizer already holds data. In every other
                    // case the low-buffer path takes over.
                    if (Tracker.allowed && remainLoadTime > allowP2pLimit && !synthesizer.isEmpty()) {
                        // let it transfer
                    } else {
                        loadWithLowBuffer(sn, level, segId, base, remainLoadTime)
                        return
                    }
                }
            }
        } else {
            Logger.i("prefetch $sn wait for remain")
        }
        loadWithTargetPeers(sn, level, segId, base, peerPair, remainLoadTime)
    }

    /**
     * Gets or creates the synthesizer for this SN and level and sends segment requests to the
     * given peers. If there is no synthesizer and no peer, it loads over HTTP instead. Setting
     * isReceiver marks that this load is coming from peers.
     */
    private fun loadWithTargetPeers(
        sn: Long,
        level: Int,
        segId: String,
        base: SegmentBase,
        peerPair: PeerPair,
        remainLoadTime: Long
    ) {
        isReceiver = true
        val forwardPeer = peerPair.forward
        val reversePeer = peerPair.reverse
        val synKey = SegmentKey.of(sn, level)
        var synthesizer = requestingMap.get(synKey) as Synthesizer?
        val extra = SynthesizerExtra(base, config.httpLoadTime - 500)
        if (synthesizer == null) {
            if (peerPair.isEmpty()) {
                httpLoadSegment(base)
                return
            }

            synthesizer = Synthesizer(
                coordinator, config, sn, level, segId, Tracker.allowed, this, extra
            )
            requestingMap.put(synKey, synthesizer)
        } else {
            synthesizer.setExtra(extra)
        }

        if (forwardPeer != null) {
            synthesizer.setForwardPeer(forwardPeer)
            // The forward and reverse requests differ only in their last flag, which matches the
            // reverse state used in other requests.
            forwardPeer.sendRequestSegmentMsg(segId, sn, level, true, false)
        }
        if (reversePeer != null) {
            synthesizer.setReversePeer(reversePeer)
            reversePeer.sendRequestSegmentMsg(segId, sn, level, true, true)
        }
        // An empty synthesizer gets a timeout of 0; one that already holds data gets the full
        // remaining load time.
        val p2pTimeLimit = if (synthesizer.isEmpty()) 0L else remainLoadTime
        Logger.i("syn setTimeout $p2pTimeLimit")

        synthesizer.setTimeout(p2pTimeLimit)
    }

    /**
     * Sends a "have" message for a segment state to each connected peer that may want it. Nothing
     * is sent while Tracker.chokeEnabled is set, or when the local bitmap already holds this
     * state.
     */
    internal fun notifyAllPeers(
        sn: Long,
        segId: String,
        level: Int,
        state: SegmentState = SegmentState.COMPLETE
    ) {
        if (Tracker.chokeEnabled) {
            return
        }

        if (DebugLogger.isEnabled()) {
            Logger.d("notifyAllPeers $sn level $level state $state")
        }

        if (bitmap.has(sn, level, state)) return

        val notifyId = "$sn-$level-$state"
        // complete is true only for COMPLETE. The reverse flag is sent separately, as state equal
        // to PARTIAL_REVERSE.
        val complete = state != SegmentState.PARTIAL_REVERSE && state == SegmentState.COMPLETE
        val synthesizer = requestingMap.get(SegmentKey.of(sn, level)) as Synthesizer?
        for (dataChannel in peerManager.allPeers()) {
            // A peer is skipped if it is already part of this segment's synthesizer, is
            // disconnected, was already sent this exact SN-level-state, already has it, or is
            // uploading.
            if (synthesizer != null && synthesizer.hasPeer(dataChannel)) continue
            if (!dataChannel.connected) continue

            val peerBitmap = (dataChannel as HlsChannel).peerBitmap

            if (dataChannel.notifySet.contains(notifyId)) continue

            if (peerBitmap != null && peerBitmap.isLoaded(sn, level, state)) continue

            if (dataChannel.isUploading) continue

            dataChannel.sendMsgHave(
                sn,
                segId,
                level,
                state == SegmentState.PARTIAL_REVERSE,
                complete,
            )

            dataChannel.notifySet.add(notifyId)

            // In live mode, each channel's notifySet is trimmed back to 20 entries by removing
            // first() until the limit is met.
            if (isLive && dataChannel.notifySet.size > 20) {
                // leave only last 20 items
                dataChannel.notifySet.run {
                    do {
                        remove(first())
                    } while (size > 20)
                }
            }
        }
    }

    /**
     * Connects a local source, either a synthesizer or an HTTP stream builder, to an uploading
     * peer. Data chunks are forwarded as they arrive. The upload ends on the last chunk or on
     * abort. When the initial buffered chunks already equal pieceMsg.attachments, the upload ends
     * at once.
     */
    private fun addUploadListener(
        dataChannel: DataChannel, adder: StreamListenerAdder, reverse: Boolean, pieceMsg: PieceMsg
    ) {
        adder.addStreamListener(reverse, object : StreamListener {
            override fun getPeerId(): String {
                return dataChannel.remotePeerId
            }

            override fun onData(data: ByteBuffer, last: Boolean) {
                dataChannel.sendBinaryData(data)
                if (last) {
                    dataChannel.completeUpload()
                }
            }

            override fun onAbort(reason: String) {
                dataChannel.sendMsgPieceAbort(reason)
                dataChannel.completeUpload()
            }

            override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
                if (bufArr.isNotEmpty()) {
                    dataChannel.sendPartialBuffer(bufArr)
                }
                if (bufArr.size == pieceMsg.attachments) {
                    dataChannel.completeUpload()
                }
            }
        })
    }


    /**
     * Returns a peer pair with at most a forward peer. It is empty when no peer is idle or no peer
     * is counted for this SN. A COMPLETE peer is preferred over a PARTIAL_FORWARD one, and both
     * count branches take the first COMPLETE peer.
     */
    private fun searchAvailablePeers(sn: Long, level: Int, segId: String): PeerPair {
        if (!hasIdlePeers() || !bitCounts.forLevel(level).containsKey(sn)) {
            return PeerPair(null, null)
        }

        val peers = peerManager.channelList()

        val completePeers =
            PeerFilter.select(peers, SegmentState.COMPLETE, sn, level, segId)
        val peerPair: PeerPair
        if (completePeers.size >= 2) {
            peerPair = PeerPair(completePeers[0], null)
        } else if (completePeers.size == 1) {
            peerPair = PeerPair(completePeers[0], null)
        } else {
            val partialForwardPeers =
                PeerFilter.select(peers, SegmentState.PARTIAL_FORWARD, sn, level, segId)
            if (partialForwardPeers.isNotEmpty()) {
                peerPair = PeerPair(partialForwardPeers[0], null)
            } else {
                // partial reverse peers are not checked
                peerPair = PeerPair(null, null)
            }
        }
        return peerPair
    }

    /**
     * Marks the segment COMPLETE locally once, and removes its SN from bitCounts because peers are
     * no longer needed for it.
     */
    internal fun updateLoaded(sn: Long, level: Int, segId: String) {
        if (bitmap.isLoaded(sn, level, SegmentState.COMPLETE)) {
            return
        }
        bitmap.set(sn, level, segId, SegmentState.COMPLETE)
        bitCounts.forLevel(level).remove(sn)
    }

    /**
     * Reads the peer's "field" object, where each numeric key is a level and its array lists SNs;
     * for example {"0":[10,11]} gives level 0 -> [10,11]. Keys that are not numbers are skipped.
     * An element that cannot be read as a Long stays 0 at its index.
     */
    override fun addPeer(peer: DataChannel, metadata: JsonObject) {
        val field = JsonUtils.getObject(metadata, "field")

        val peerBmData = mutableMapOf<Int, Array<Long>>()
        for (key in field.keySet()) {
            val levelKey = key.toIntOrNull() ?: continue
            val element = field.get(key)
            val arr = element.asJsonArray
            val values = Array(arr.size()) { 0L }
            var i = 0
            for (e in arr) {
                try {
                    values[i] = e.asLong
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
                i++
            }
            peerBmData[levelKey] = values
        }

        (peer as HlsChannel).peerBitmap = HlsBitmap(peer.isLive, peerBmData)
        // The peer bitmap is set before super.addPeer, so it is already there when the base class
        // handles the new peer.
        super.addPeer(peer, field)

        // Only SNs this node does not already have add to the counts.
        for (entry in peerBmData) {
            val level = entry.key
            for (sn in entry.value) {
                if (bitmap.has(sn, level)) continue
                // check redundancy
                bitCounts.increment(sn, level)
            }
        }
    }

    /**
     * Decrements the counts for every SN in the leaving peer's bitmap, per level.
     */
    override fun breakOffPeer(peer: DataChannel) {
        super.breakOffPeer(peer)

        val map = (peer as HlsChannel).peerBitmap?.toMap() ?: return
        for (entry in map) {
            val level = entry.key
            for (sn in entry.value) {
                bitCounts.decrement(sn, level)
            }
        }
    }

    /**
     * Starts peer prefetches ahead of the playing SN at the current quality level. From loadingSN
     * plus prefetchOffset it scans SNs. Each scanned SN that is not local, not the playing one,
     * advertised by a peer and not already requested gets a synthesizer from the first unused peer
     * that has it. A round gives each peer at most one request and uses at most 1 peer in live
     * mode or 5 in VOD.
     */
    override fun checkPeers() {
        val level = Tracker.qualityLevel
        if (peersNum <= 0) {
            return
        }

        if (currentLoadedSN == 0L) {
            return
        }

        if (bitCounts.forLevel(level).isEmpty()) {
            return
        }

        // In VOD no prefetch is started while the playing SN is at most 30 past the last evicted
        // SN.
        if (!isLive && currLostSN > 0 && loadingSN - currLostSN <= 30) {
            return
        }

        if (DebugLogger.isEnabled()) {
            Logger.d("-------check peers--------")
        }

        val peers = peerManager.channelList()

        val peerSize = peers.size
        if (peerSize <= 0) {
            return
        }

        //  max prefetch peers
        val maxPeerSize = if (isLive) 1 else 5
        val minPeerSize = peerSize
        var tmpSn = loadingSN + prefetchOffset

        if (!isLive) {
            // Once VOD playback has loaded up to endSN, the scan restarts from startSN, unless the
            // cache manager reports it is finished.
            if (currentLoadedSN >= endSN) {
                if (cacheManager.isFinished) {
                    return
                }
                tmpSn = startSN
            }
        }

        val tmpPeerSet: MutableSet<DataChannel> = HashSet()
        var i = 0 // counting

        while ((tmpPeerSet.size < maxPeerSize) && (tmpPeerSet.size < minPeerSize) && i < maxPrefetchCount) {
            if (!isLive && tmpSn > endSN) return
            // Live example: loadingSN 100 and offset 1 scan 101 and 102, then stop at 103.
            if (isLive && tmpSn > loadingSN + 2) {
                return
            }
            // SNs that are already local are skipped without counting against maxPrefetchCount,
            // because i is not incremented on this path.
            if (bitmap.has(tmpSn, level)) {
                ++tmpSn
                continue
            }
            if (tmpSn != loadingSN && bitCounts.forLevel(level).containsKey(tmpSn)) {
                val synKey = SegmentKey.of(tmpSn, level)
                val contains = requestingMap.contains(synKey)
                if (!contains) {
                    for (dataChannel in peers) {
                        if (tmpPeerSet.contains(dataChannel)) continue

                        val hasSegment = (dataChannel as HlsChannel).hasSegment(tmpSn, level)
                        if (!hasSegment) {
                            continue
                        }

                        val peerB = dataChannel.peerBitmap

                        // The state is read from the peer's bitmap. A peer without a recorded
                        // state for this SN is skipped.
                        val state = peerB?.levelMap(level)?.get(tmpSn)?.state ?: continue

                        val isReverse = state == SegmentState.PARTIAL_REVERSE
                        tmpPeerSet.add(dataChannel)

                        val peerSegId = peerB.levelMap(level)[tmpSn]?.segId

                        val synthesizer = Synthesizer(
                            coordinator,
                            config,
                            tmpSn,
                            level,
                            peerSegId,
                            Tracker.allowed,
                            this@HlsScheduler
                        )

                        // A peer that only has the segment as PARTIAL_REVERSE is attached and
                        // asked as the reverse source; any other state uses the forward side.
                        if (isReverse) synthesizer.setReversePeer(dataChannel)
                        else synthesizer.setForwardPeer(dataChannel)

                        requestingMap.put(synKey, synthesizer)

                        Logger.i("request prefetch $level-$tmpSn from peer ${dataChannel.remotePeerId}")

                        dataChannel.sendRequestSegmentMsg(tmpSn, level, false, isReverse)
                        break
                    }
                }
            }
            ++i
            ++tmpSn
        }

        // Number of peers that were given a prefetch request in this round.
        loadedPeerNum = tmpPeerSet.size
    }

    /**
     * requestingMap keys are strings of the form level-sn, so "2-105" parses to level 2, SN 105.
     * For each synthesizer that uses the leaving peer, the peer is removed from it, the count is
     * decremented and the segment is taken out of that channel's state.
     */
    override fun cleanRequestingMap(peerIdToDelete: String) {
        val delChannel = peerManager.getChannel(peerIdToDelete) as? HlsChannel ?: return

        for (entry in requestingMap.map.entries) {
            val key = entry.key
            val segKey = key.split("-")
            val level = segKey[0].toInt()
            val sn = segKey[1].toLong()
            val synthesizer: Synthesizer = entry.value as Synthesizer
            if (synthesizer.hasPeerId(peerIdToDelete)) {
                Logger.i("delete $peerIdToDelete in synthesizer $key")

                synthesizer.deletePeer(delChannel)
                bitCounts.decrement(sn, level)
                delChannel.removeSegment(sn, level)
            }
        }
    }

    override fun destroy() {
        super.destroy()

        Logger.i("destroy HlsScheduler")

        SegmentLoader.release(config.okHttpClient)
    }

    /**
     * Sends the local bitmap, the peer count and the cellular flag to a newly connected peer.
     */
    override fun handshakePeer(peer: DataChannel) {
        if (DebugLogger.isEnabled()) {
            Logger.d("sendMetaData to ${peer.remotePeerId}")
        }
        (peer as HlsChannel).sendMetaData(
            this.bitmap.toMap(), true, peersNum, Tracker.cellularNet
        )
    }

    /**
     * Called by the player and blocks until a result arrives or config.downloadTimeout passes. The
     * registry handle for segId is taken before any loading path starts. Those paths finish by
     * putting the segment into the registry, and download.await then returns it.
     */
    override fun loadSegment(segment: SegmentBase): SegmentBase? {
        segment as HlsSegment

        mediaRequests++
        loadMediaTs = System.currentTimeMillis()

        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level

        val download = SegmentDownload.registry.get(segId)
        val playerBufferedDuration = playerBufferedDuration
        // The player's reported buffer is used when positive. Otherwise BufferedPredictor supplies
        // an estimate.
        var bufferTime =
            if (playerBufferedDuration > 0) playerBufferedDuration else BufferedPredictor.get()
                .predict()

        Logger.i("load segment bufferTime: $bufferTime playerBufferedDuration: $playerBufferedDuration")

        loadingSN = segment.sn
        // A repeated request for the segment already being loaded goes straight to the low-buffer
        // path.
        val sameSeg = segment.segId == loadingSegment?.segId

        loadingSegment = segment

        if (cacheManager.contains(segId)) {
            loadSegmentFromCache(segment)
        } else {
            // Example: bufferTime 10000 and httpLoadTime 2000 give 8000. That is capped to
            // dcDownloadTimeout if larger and raised to 3500 if smaller; bufferTime 5000 would
            // give 3000, raised to 3500. The low-buffer path caps it at 2500.
            val loadTimeout = bufferTime - config.httpLoadTime

            // low buffer
            if (bufferTime < allowP2pLimit || sameSeg) {
                val fastRemainTimes = if (loadTimeout > 2500) 2500 else loadTimeout
                loadWithLowBuffer(sn, level, segId, segment, fastRemainTimes)
            } else {
                val remainLoadTime: Long = if (loadTimeout > config.dcDownloadTimeout) {
                    config.dcDownloadTimeout
                } else if (loadTimeout < 3500) {
                    3500
                } else {
                    loadTimeout
                }

                if (requestingMap.contains(SegmentKey.of(sn, level))) {
                    // the segment may already be requesting
                    loadWithPrefetch(sn, level, segId, segment, remainLoadTime)
                } else {
                    loadWithNoPrefetch(sn, level, segId, segment, remainLoadTime)
                }
            }
        }

        val data: SegmentBase? = download.await(config.downloadTimeout)

        if (data != null) {
            Logger.i("load segment ret sn $sn size ${data.bufLength}")
        } else {
            Logger.w("load segment $sn ret is null")
        }

        // Clearing this lets handleDCHave and onSynthesizerOutput start live prefetch rounds
        // again.
        loadingSegment = null

        // An empty content type from the load is replaced by the HLS default before returning.
        if (data != null && data.contentType == "") {
            data.contentType = HlsSegment.DEFAULT_CONTENT_TYPE
        }

        return data
    }

    override fun onDataChannelDownloadError(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        Logger.w("datachannel download error $sn from ${peer.remotePeerId}")
    }

    /**
     * The reverse flag takes priority over the complete flag when turning an announcement into a
     * state. The peer's bitmap is updated under the peer's lock, and the count is raised only for
     * SNs this node lacks.
     */
    override fun onDataChannelHave(
        peer: DataChannel,
        sn: Long,
        segId: String,
        level: Int,
        isReverse: Boolean,
        isComplete: Boolean
    ) {
        val peerId = peer.remotePeerId

        if (DebugLogger.isEnabled()) {
            Logger.d("dc %s have %d level %d", peerId, sn, level)
        }

        val state =
            if (isReverse) SegmentState.PARTIAL_REVERSE else if (isComplete) SegmentState.COMPLETE else SegmentState.PARTIAL_FORWARD

        synchronized(peer) { (peer as HlsChannel).peerBitmap?.set(sn, level, segId, state) }

        if (!bitmap.has(sn, level)) {
            // check redundancy
            bitCounts.increment(sn, level)
        }

        if (peer.isAvailableUrgently()) {
            handleDCHave(peer, sn, level, segId, state)
        }

        // In live mode, an announcement of the awaited SN clears requestingSN before releasing the
        // latch, so loadWithNoPrefetch sees 0 and retries over P2P.
        if (isLive) {
            if (sn == requestingSN) {
                Logger.i("receive requestingSN $sn from $peerId")
                requestingSN = 0
                liveLatch?.countDown()
            }
        }
    }

    override fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int) {
        val peerId = peer.remotePeerId

        if (DebugLogger.isEnabled()) {
            Logger.d("dc $peerId lost $sn")
        }

        // The count is decremented only when the peer was recorded as having the segment.
        if ((peer as HlsChannel).hasSegment(sn, level)) {
            peer.peerBitmap?.remove(sn, level)
            bitCounts.decrement(sn, level)
        }
    }

    /**
     * Gives the piece to the synthesizer for this SN and level, if one exists. The segment is then
     * announced as partial in the piece's direction, since data is now arriving here.
     */
    override fun onDataChannelPiece(peer: DataChannel, msg: PieceMsg) {
        if (DebugLogger.isEnabled()) {
            Logger.d("receive piece ${msg.sn} from ${peer.remotePeerId} size ${msg.size}")
        }

        val synKey = SegmentKey.of(msg.sn, msg.level)
        if (requestingMap.contains(synKey)) {
            val synthesizer = requestingMap.get(synKey) as Synthesizer?
            synthesizer?.receivePiece(peer, msg)
        }

        notifyAllPeers(
            msg.sn,
            msg.segId,
            msg.level,
            if (msg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD
        )
    }

    /**
     * Detaches the cancelling peer from the HTTP stream builder for this segment. Any exception is
     * logged and not rethrown.
     */
    override fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int) {
        try {
            val builder = segmentBuilderMap.get(SegmentKey.of(sn, level)) as SegmentBuilder?
            builder?.removeStreamListener(peer.remotePeerId)
        } catch (e: Exception) {
            Logger.e(AppUtils.getStackTrace(e))
        }
    }

    /**
     * Tells the synthesizer, removes the segment from the peer's bitmap, lowers the count, and
     * asks the channel to check choking.
     */
    override fun onDataChannelPieceNotFound(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        Logger.i("piece %d not found", sn)

        val synKey = SegmentKey.of(sn, level)
        if (requestingMap.contains(synKey)) {
            val synthesizer = requestingMap.get(synKey) as Synthesizer?
            synthesizer?.receivePieceNotFound(peer)
        }

        (peer as HlsChannel).peerBitmap?.remove(sn, level)
        bitCounts.decrement(sn, level)
        peer.checkIfNeedChoke(true)
    }

    /**
     * Serves a peer's segment request. It uses the cache first (same level, and in live mode not
     * expired), then a downloading synthesizer whose piece count is known, then, for forward
     * requests only, an HTTP stream builder. If none applies, not-found is sent. Setting
     * isUploader marks this node as serving peers.
     */
    override fun onDataChannelRequest(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int,
        startPacket: Boolean,
        reverse: Boolean
    ) {
        isUploader = true

        if (DebugLogger.isEnabled()) {
            Logger.d("onDataChannelRequest $sn from ${peer.remotePeerId}")
        }

        var finalSegId = segId
        if (finalSegId == null) {
            // local handle
            finalSegId = sn2IdMap[sn]
        }

        val synthesizer =
            requestingMap.get(SegmentKey.of(sn, level)) as Synthesizer?
        val synReady =
            synthesizer != null && synthesizer.isDownloading() && synthesizer.pieceMsg.attachments > 0

        var buffered: SegmentBase? = null
        // Without a segId from the peer or in sn2IdMap, the cache is not checked.
        var base = if (finalSegId == null) null else cacheManager.get(finalSegId)
        if (isLive && base != null) {
            if (base.isExpired) {
                Logger.e("onDataChannelRequest seg $finalSegId is expired for ${System.currentTimeMillis() - base.timestamp}")
            } else {
                buffered = base
            }
        } else {
            buffered = base
        }
        if (buffered != null && buffered.level == level) {
            Logger.i("found seg $level-$sn from bufMgr")
            buffered.buffer?.let {
                peer.sendBuffer(it, buffered.segId, buffered.sn, buffered.level, reverse)
            }
        } else if (synReady) {
            // The piece header is copied with the requester's direction, and the rest is streamed
            // through a listener on the synthesizer.
            val pieceMsg = synthesizer!!.pieceMsg.copy(reverse = reverse)
            peer.sendMsgPiece(pieceMsg)
            addUploadListener(peer, synthesizer, reverse, pieceMsg)
            Logger.i(
                "syn had " + synthesizer.loadedPackets() + "/" + pieceMsg.attachments
                        + " packets, wait for remain from upstream " + synthesizer.getFromPeerId()
            )
        } else {
            if (reverse) {
                peer.sendPieceNotFound(finalSegId, sn, level)
            } else {
                val synBuilder =
                    segmentBuilderMap.get(SegmentKey.of(sn, level)) as SegmentBuilder?
                if (synBuilder != null) {
                    // The builder's lock is held while its pieceMsg is sent and the listener is
                    // added, so both use the same builder state.
                    synchronized(synBuilder) {
                        Logger.i("peer request $sn wait from builder, sent ${synBuilder.streamListeners.size}")
                        peer.sendMsgPiece(synBuilder.pieceMsg)
                        addUploadListener(peer, synBuilder, false, synBuilder.pieceMsg)
                    }
                } else {
                    peer.sendPieceNotFound(finalSegId, sn, level)
                }
            }
        }
    }

    override fun onSynthesizerAbort(pieceMsg: PieceMsg) {
        Logger.w("syn abort with partial buffer")
    }

    /**
     * The failed synthesizer is always removed. HTTP fallback happens only when its segment is
     * still the one the player is waiting for; other failures, such as prefetches, are dropped.
     */
    override fun onSynthesizerError(pieceMsg: PieceMsg, base: SegmentBase?) {
        requestingMap.remove(SegmentKey.of(pieceMsg.sn, pieceMsg.level))
        if (base != null) {
            Logger.w("onSynthesizerError sn ${base.sn}")
            // fallback to http
            if (loadingSegment?.segId == base.segId) {
                httpLoadSegment(base)
            }
        }
    }

    /**
     * Publishes a segment built by a synthesizer. httpTimeouts goes up when any bytes came over
     * HTTP and down by one, not below zero, when none did; 3 becomes 4, or 2.
     */
    override fun onSynthesizerOutput(segment: SegmentBase, info: LoadStats) {
        val dupBytes = info.duplicateBytes
        val httpBytes = info.httpBytes
        val p2pBytes = info.p2pBytes

        if (httpBytes > 0) {
            httpTimeouts++
        } else {
            if (httpTimeouts > 0) httpTimeouts--
        }

        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId

        Logger.i("onSynthesizerOutput sn $sn http $httpBytes p2p $p2pBytes")

        // Throws NullPointerException if the output has no buffer, before anything is published.
        segment.buffer!!
        segment.contentType = HlsSegment.DEFAULT_CONTENT_TYPE

        SegmentDownload.registry.put(segId, segment)

        // P2P traffic is reported only the first time this SN and level arrive. HTTP bytes are
        // always reported.
        if (!bitmap.has(sn, level)) {
            reportP2pTraffic(p2pBytes, dupBytes)
        }
        reportHttpTraffic(httpBytes)

        // Caching, sn2IdMap, the peer announcement and the loaded mark happen only for segments
        // not already cached.
        if (!cacheManager.contains(segId)) {
            sn2IdMap.put(sn, segId)

            // add to cache
            synchronized(cacheLock) {
                if (DebugLogger.isEnabled()) {
                    Logger.d("segment manager add seg %s", segId)
                }
                cacheManager.put(segId, segment)
            }

            notifyAllPeers(sn, segId, level)
            updateLoaded(sn, level, segId)
        }

        // The synthesizer entry is removed after output. In live mode with no pending player
        // request, the next prefetch round starts.
        requestingMap.remove(SegmentKey.of(sn, level))
        if (isLive && loadingSegment == null) {
            checkPeers()
        }
    }

    /**
     * Keeps the local bitmap, counts and SN map in step with cache evictions. currLostSN is
     * recorded for every disk eviction.
     */
    override fun setupCacheManager() {
        cacheManager.observer = object : SegmentManager.Observer {
            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
                currLostSN = sn

                // In VOD, a disk eviction of a segment held in the bitmap is removed locally, and
                // a lost message is sent to each connected peer.
                if (!isLive) {
                    if (bitmap.has(sn, level)) {
                        bitmap.remove(sn, level)
                        bitCounts.forLevel(level).remove(sn)
                        sn2IdMap.remove(sn)

                        for (channel in peerManager.allPeers()) {
                            if (channel.connected) {
                                channel.sendMsgLost(sn, segId, level)
                            }
                        }
                    }
                }
            }

            override fun onSegmentAdded(segId: String, segment: SegmentBase) {
                if (DebugLogger.isEnabled()) {
                    Logger.d("cacheManager onSegmentAdded " + segment.sn)
                }
            }

            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
                // In live mode, a memory eviction only clears local state; no lost message is sent
                // to peers.
                if (isLive) {
                    bitmap.remove(sn, level)
                    bitCounts.forLevel(level).remove(sn)
                    sn2IdMap.remove(sn)
                }
            }
        }
    }
}
