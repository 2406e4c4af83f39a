/*
 * Registers this node with a channel server over HTTP, then builds and runs a mesh of peer data
 * channels for one media channel and reports traffic to the server. doChannelRequest posts the
 * channel request. onChannelResponse checks the reply, stores nodeId and limits, queues the first
 * peers, connects signaling and starts the repeating stats task. tryConnectPending turns queued
 * PeerInfo entries into initiator channels through createChannel, and onPeerSignal creates
 * non-initiator channels for incoming offers. The DataChannelListener callbacks keep the channels
 * map and the scheduler in step, then refill through tryConnectPending and scheduleGetPeers. The
 * companion object holds process-wide state: appContext must be set before construction, and
 * nodeId must be set before any channel, signaling URL or stats call is made.
 */
package com.alravo.core.tracking

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.dash.DashChannel
import com.alravo.core.geoip.GeoInfo
import com.alravo.core.hls.HlsChannel
import com.alravo.core.logger.DebugLogger
import com.alravo.core.logger.RemoteLogger
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.IceServer
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.Scheduler
import com.alravo.core.p2p.SchedulerFactory
import com.alravo.core.p2p.SeedPeerPool
import com.alravo.core.signaling.DualSignaling
import com.alravo.core.signaling.Signaling
import com.alravo.core.signaling.SignalingWebSocket
import com.alravo.core.utils.AppUtils
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.FixedThreadPool
import com.alravo.core.utils.GlobalInstance
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.HashUtils
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.LogLevel
import com.alravo.core.utils.TrackerClientBuilder
import com.alravo.core.utils.WsManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Each channel created by createChannel receives this instance as its listener, so the overridden
 * callbacks below are how channels report opening, metadata, signals, peer lists, failure and
 * closing back to the tracker.
 */
class Tracker(
    token: String,
    channel: String,
    config: P2pConfig,
    statisticsListener: P2pStatisticsListener?,
    natType: String,
    mediaType: String,
    abrEnabled: Boolean,
    live: Boolean
) : DataChannelListener {

    val token: String = token
    val channelId: String = channel
    val config: P2pConfig = config
    var statisticsListener: P2pStatisticsListener? = statisticsListener
    val natType: String = natType
    val mediaType: String = mediaType
    val abrEnabled: Boolean = abrEnabled
    val live: Boolean = live
    /**
     * The channel endpoint: doChannelRequest posts to it directly, and the stats and peers
     * requests append "/<channelId>/node/<nodeId>/..." to it. For example, an announce of X gives
     * X/channel and stats at X/channel/<channelId>/node/<nodeId>/stats.
     */
    val announceUrl: String = "${config.announce}/channel"

    /**
     * Leaves 5 slots between the outbound target and the hard limit that onPeerSignal applies to
     * incoming requests. For example, maxPeerConns 20 gives 15.
     */
    val maxPeers = config.maxPeerConns - 5

    /**
     * Candidates not yet connected. onChannelResponse appends to it, while onDataChannelPeers and
     * onPeersResponse replace its contents. tryConnectPending drains it and puts the current entry
     * back when it has to stop early.
     */
    val pendingPeers: ConcurrentLinkedQueue<PeerInfo> = ConcurrentLinkedQueue<PeerInfo>()

    // timestamp in seconds
    val startTime: Long = System.currentTimeMillis() / 1000

    /**
     * Keyed by remote peer id and holding channels that are still connecting as well as connected
     * ones. createChannel inserts entries; removeChannel, onDataChannelFail and rejectPeer remove
     * them. Signal relaying looks up intermediators here by id.
     */
    val channels = ConcurrentHashMap<String, DataChannel>()

    /**
     * Peers that closed, failed or rejected with fatal set. filterPeers skips them, and
     * onPeerSignal answers their signals with a fatal reject. It is a var because
     * requestPeersFromServer swaps in a trimmed copy of at most 50 entries.
     */
    var blockedPeers: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Peers whose signaling went unanswered. They are only used as exclusions in peer requests and
     * are trimmed to the last 20 there.
     */
    var timedOutPeers: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /**
     * failedConns counts channels that failed before connecting. Both counters are sent in stats,
     * and after a successful report the reported amount is subtracted rather than the counter
     * being reset.
     */
    val failedConns: AtomicInteger = AtomicInteger(0)
    val rebufferCount: AtomicInteger = AtomicInteger(0)

    /**
     * One timer carries the peer-fetch, retry and stats tasks. Once it is cancelled, by stop, by
     * three failed stats requests or by a stats rejection, any further schedule call throws
     * IllegalStateException, which the try blocks around each schedule catch and log.
     */
    val timer: Timer = Timer()
    /**
     * Ensures at most one peer-fetch task is pending. It is set when the task is scheduled and
     * cleared when the task runs.
     */
    var peersScheduled = false
    var peersDelay: Double = 0.0

    /**
     * Set from the server "fuse_rate". checkFuseRate does nothing while it is 0 or below, so the
     * initial -1 disables the signaling fuse.
     */
    var fuseRate = -1
    /**
     * Set only by the server "overload" flag and never cleared here. It lets the peer timer ask
     * peers instead of the server, forces single signaling, and is passed to every new channel.
     */
    var overloaded: Boolean = false

    var wsLogger: RemoteLogger? = null

    /**
     * Volatile because it is read from timer and OkHttp callback threads; every task and callback
     * checks it first.
     */
    @Volatile
    var stopped: Boolean = false

    /**
     * Last quality level sent in stats. buildStatsBody only includes "level" when qualityLevel
     * differs from it.
     */
    var lastReportedLevel: Int = 0

    @Volatile
    var serverConnected = false
    /**
     * Assigned from the channel response "id". Channel creation, signal relaying, rejects and
     * signaling URLs dereference it, so they require a successful channel request first.
     */
    var nodeId: String? = null
    /**
     * Target peer count from the server. The peer-fetch task does nothing while scheduler.peersNum
     * is at or above it, and onDataChannelMetaData asks for more peers while channels.size is
     * below it.
     */
    var minConns = 0
    var signaling: Signaling? = null
    /**
     * Number of peers that completed metadata. Once it passes 3, the peer-fetch task may ask
     * connected peers for candidates instead of the server.
     */
    var peerJoinCount = 0
    /**
     * Set after each server peer request, so the next peer-fetch run asks connected peers if they
     * are healthy. This alternates the source of candidates.
     */
    var needPeers = false
    /**
     * Consecutive failed stats requests. Any HTTP response resets it, and the third failure in a
     * row cancels the shared timer.
     */
    var statsFailCount = 0

    var networkType: String = "wifi"

    /**
     * Null after stop; most methods return early when it is null. Volatile because timer and
     * network threads read it.
     */
    @Volatile
    var scheduler: Scheduler? = null
    val httpClient: OkHttpClient

    /**
     * Only created when fast startup is off. createChannel passes it to initiator channels while
     * it holds at least one peer.
     */
    var seedPeers: SeedPeerPool? = null

    /**
     * Falls back to a new HealthTracker built from config.healthRatio when the scheduler is null,
     * so callers still get a value after stop.
     */
    val health: HealthTracker
        get() = scheduler?.health ?: HealthTracker(config.healthRatio)

    init {
        if (!live)
            // appContext must be set before construction; it is dereferenced unconditionally
            // below.
            cacheDir = AppUtils.getCacheDir(appContext!!, "p2p")
        // The scheduler is chosen by mediaType. Its streamingType later decides whether
        // createChannel builds HLS or DASH channels.
        scheduler = SchedulerFactory.create(mediaType, config, statisticsListener, live)
        httpClient =
            TrackerClientBuilder.create(
                token,
                appContext!!.packageName,
                "android-native",
                config.alternativeTrackerIp
            )
                .build()

        // The seed pool allows 10 connections on set-top boxes and 15 otherwise.
        if (!config.isFastStartup) {
            val low = config.isSetTopBox
            val connLimit = if (low) 10 else 15
            seedPeers = SeedPeerPool(true, config, connLimit)
        }
    }

    /**
     * Schedules one delayed peer-fetch task. It does nothing before the server is connected, after
     * stop, at the maxPeers target, or while another task is pending. Channel close, fail, reject
     * and metadata events all call it, so the growing delay also throttles those paths.
     */
    fun scheduleGetPeers() {
        if (!serverConnected)
            return
        if (scheduler == null)
            return
        if (scheduler!!.peersNum >= maxPeers)
            return
        if (peersScheduled)
            return
        // The delay grows 10% per scheduling and is never reset here: 35, 38.5, 42.35 s... It is
        // truncated to whole seconds when scheduled, so 38.5 becomes 38 s.
        if (peersDelay == 0.0)
            peersDelay = 35.0
        else
            peersDelay *= 1.1
        Logger.i("get more peers, delay %f", peersDelay)
        peersScheduled = true

        // Clears peersScheduled before anything else so later events can schedule again. Example:
        // with 2 peers, minConns 5, peerJoinCount 1 and needPeers false, the task asks the server
        // and sets needPeers. The next run then asks the two peers through scheduler.requestPeers
        // if health is good.
        val task = object : TimerTask() {
            override fun run() {
                if (stopped)
                    return

                peersScheduled = false
                if (scheduler == null)
                    return

                if (scheduler!!.peersNum >= minConns)
                    return
                Logger.i("-------get peers--------")
                if (scheduler!!.peersNum != 0 && (peerJoinCount > 3 || needPeers || overloaded) &&
                    health.isHealthy
                ) {
                    if (scheduler!!.peersNum < maxPeers) {
                        scheduler!!.requestPeers()
                        needPeers = false
                    }
                    // Returns without a server request even when the peer count is already at
                    // maxPeers and nothing was requested.
                    return
                }

                // Reached when there are no peers, the health check fails, or none of the join,
                // needPeers and overload conditions holds. Setting needPeers afterwards makes the
                // next run try peers instead.
                try {
                    requestPeersFromServer(this@Tracker)
                } catch (e: Exception) {
                    Logger.e(AppUtils.getStackTrace(e))
                }
                needPeers = true
            }
        }

        try {
            timer.schedule(task, peersDelay.toInt() * 1000L)
        } catch (e: Exception) {
            Logger.e(AppUtils.getStackTrace(e))
        }
    }

    /**
     * Reruns the whole channel request after 30 to 59 seconds: Math.random()*30 lies in [0, 30)
     * and truncates to 0..29. It is used after transport failures, non-200 replies and server
     * error codes of 5000 or more.
     */
    fun scheduleRetry() {
        val delay = 30 + (Math.random() * 30).toInt()
        Logger.i("retry after ${delay}s")
        try {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (stopped)
                        return
                    doChannelRequest()
                }
            }, delay * 1000L)
        } catch (e: Exception) {
            Logger.e(AppUtils.getStackTrace(e))
        }
    }

    /**
     * The order matters. The timer is cancelled first so no task fires during teardown.
     * reportStats(true) runs while serverConnected is still true, because reportStats returns
     * immediately once it is false. Channels are closed before the scheduler is destroyed. The
     * listener is notified on the main thread.
     */
    fun stop() {
        timer.cancel()
        timer.purge()
        stopped = true
        if (wsLogger != null) {
            wsLogger!!.stopped = true
            wsLogger!!.wsConnection.stopConnect()
            // The log adapters are cleared under the DebugLogger class lock.
            synchronized(DebugLogger::class.java) {
                Logger.clearLogAdapters()
            }
        }

        reportStats(true)
        if (serverConnected) {
            serverConnected = false
            mainHandler.post {
                statisticsListener?.onServerConnected(false)
            }
        }

        val ts = System.currentTimeMillis()

        for (channel in channels.values)
            channel.close()

        Logger.i("DataChannel close take " + (System.currentTimeMillis() - ts))

        if (seedPeers != null) {
            seedPeers!!.close()
        }

        if (signaling != null) {
            signaling!!.destroy()
        }
        signaling = null

        val ts2 = System.currentTimeMillis()
        if (scheduler != null) {
            scheduler!!.destroy()
        }
        scheduler = null
        val ts3 = System.currentTimeMillis()

        Logger.i("scheduler destroy take ${ts3 - ts2}ms")
        Logger.i("tracker stop p2p take ${ts3 - ts}ms")
    }

    /**
     * A fatal close blocks the peer. breakOffPeer is only called when the channel was still in the
     * map, so a channel already removed by another path is not detached twice. The method then
     * rechecks the signaling fuse and refills from the queue and the server.
     */
    override fun onDataChannelClose(peer: DataChannel, fatal: Boolean) {
        Logger.i("datachannel closed ${peer.remotePeerId} fatal $fatal")
        if (fatal) {
            blockedPeers.add(peer.remotePeerId)
        }
        val removed = removeChannel(peer.remotePeerId)
        if (removed != null)
            scheduler?.breakOffPeer(removed)

        scheduler?.let { checkFuseRate(it.peersNum) }

        tryConnectPending()
        scheduleGetPeers()
    }

    /**
     * Unlike a close, only a channel that never connected counts as a failed connection or can be
     * blocked. The scheduler is told to drop the peer whether or not it was still in the map.
     */
    override fun onDataChannelFail(peer: DataChannel, fatal: Boolean) {
        Logger.i("datachannel failed ${peer.remotePeerId} fatal $fatal")
        if (scheduler == null)
            return
        channels.remove(peer.remotePeerId)
        if (!peer.connected) {
            if (fatal) {
                blockedPeers.add(peer.remotePeerId)
            }
            failedConns.incrementAndGet()
        }
        peer.dispose()

        scheduler?.breakOffPeer(peer)

        scheduler?.let { checkFuseRate(it.peersNum) }

        tryConnectPending()
        scheduleGetPeers()
    }

    /**
     * Answers a peer's request for candidates with ids only. It skips the requester, this node,
     * super peers, peers joined 30 s ago or less, and peers already holding 15 connections (mobile
     * web) or 25 (others). A peer that joined 20 s ago is skipped, and one that joined 31 s ago is
     * sent. An empty array is still sent when every peer is filtered out, but nothing is sent when
     * the scheduler has no peers.
     */
    override fun onDataChannelGetPeers(peer: DataChannel) {
        if (scheduler == null)
            return
        val peers = scheduler!!.peers
        if (peers.isNotEmpty()) {
            val time = System.currentTimeMillis()
            val sendPeers: JsonArray = JsonArray()
            for (peerInfo in peers) {
                val time2 = (time - peerInfo.timeJoin) / 1000
                if (peerInfo.remotePeerId == peer.remotePeerId ||
                    peerInfo.remotePeerId == nodeId ||
                    peerInfo.peersConnected >= (if (peerInfo.mobileWeb) 15 else 25) ||
                    time2 <= 30 || peerInfo.superPeer
                ) {
                    continue
                }
                val data = mapOf(Pair("id", peerInfo.remotePeerId))
                sendPeers.add(GsonHelper.gson.toJsonTree(data))
            }
            Logger.i("send ${sendPeers.size()} peers to ${peer.remotePeerId}")
            peer.sendMsgPeers(sendPeers)
        }
    }

    /**
     * This is the point where a peer counts as joined. It is added to the scheduler, choked when
     * chokeEnabled, and counted in peerJoinCount. The fuse check uses the scheduler count plus
     * one, as totalConns does in stats.
     */
    override fun onDataChannelMetaData(peer: DataChannel, fields: JsonObject) {
        if (scheduler == null)
            return
        // The non-initiator handshakes on metadata; the initiator does so in onDataChannelOpen.
        if (!peer.isInitiator) {
            scheduler!!.handshakePeer(peer)
        }
        scheduler!!.addPeer(peer, fields)
        if (chokeEnabled) {
            peer.sendMsgChoke()
        }
        peerJoinCount++

        if (channels.size < minConns) {
            scheduleGetPeers()
        }
        checkFuseRate(scheduler!!.peersNum + 1)
    }

    /**
     * A channel with no intermediator was set up through the signaling server. Otherwise it was
     * set up through a relaying peer.
     */
    override fun onDataChannelOpen(channel: DataChannel) {
        Logger.i("datachannel open ${channel.remotePeerId} from ${if (channel.intermediator == null) "server" else "peer"}")
        if (channel.isInitiator) {
            scheduler?.handshakePeer(channel)
        }
    }

    /**
     * A signal arriving through a peer channel is either relayed or handled. When it is addressed
     * to another node and that node's channel is missing or the send fails, a null payload goes
     * back with from and to swapped. The original sender handles that in the msg == null branch of
     * onPeerSignal as "peer not found". Actions other than "signal" and "reject" are ignored when
     * the signal is for this node.
     */
    override fun onDataChannelPeerSignal(
        peer: DataChannel, action: String, toPeerId: String, fromPeerId: String,
        msg: JsonObject?, reason: String?, fatal: Boolean
    ) {
        if (toPeerId != nodeId) {
            Logger.i("relay signal for $fromPeerId")
            val relayPeer = channels[toPeerId]
            if (relayPeer != null) {
                if (action == "signal") {
                    if (relayPeer.sendMsgSignal(toPeerId, fromPeerId, msg))
                        return
                } else if (action == "reject") {
                    if (relayPeer.sendMsgSignalReject(toPeerId, fromPeerId, reason, fatal))
                        return
                }
            }
            peer.sendMsgSignal(fromPeerId, toPeerId, null)
        } else {
            Logger.i("receive signal from $fromPeerId")
            if (action == "signal") {
                onPeerSignal(fromPeerId, msg, peer.remotePeerId, null)
            } else if (action == "reject") {
                rejectPeer(fromPeerId, reason, fatal)
            }
        }
    }

    /**
     * Candidates learned from a peer remember that peer as their intermediator, so signaling to
     * them is relayed through it. At most the first 8 filtered entries replace the whole pending
     * queue.
     */
    override fun onDataChannelPeers(peer: DataChannel, peers: List<PeerInfo>) {
        if (peers.isNotEmpty()) {
            Logger.i("receive ${peers.size} peers from ${peer.remotePeerId}")
            for (peerInfo in peers) {
                peerInfo.intermediator = peer.remotePeerId
            }
            val filtered = filterPeers(peers)
            val count = Math.min(8, filtered.size)
            val subpeers = filtered.subList(0, count)

            pendingPeers.clear()
            pendingPeers.addAll(subpeers)
            tryConnectPending()
        }
    }

    /**
     * Outgoing signals go through the intermediator channel when it exists and accepts the
     * message. Otherwise they go to the signaling server under the channel's signalName, main or
     * backup. When signaling is absent or not open the signal is dropped.
     */
    override fun onDataChannelSignal(peer: DataChannel, data: JsonObject) {
        val intermediator = peer.intermediator
        if (intermediator != null) {
            val intermediatorPeer = channels[intermediator]
            if (intermediatorPeer != null) {
                val success =
                    intermediatorPeer.sendMsgSignal(peer.remotePeerId, nodeId!!, data)
                if (success)
                    return
            }
        }
        signaling?.let {
            if (it.isOpen)
                it.sendSignal(peer.remotePeerId, data, peer.signalName)
        }
    }

    override fun onDataChannelTimeout(peer: DataChannel) {
        timedOutPeers.add(peer.remotePeerId)
    }

    /**
     * Builds and posts the channel registration. Its reply drives onChannelResponse, and failures
     * loop back through scheduleRetry. The default tag is "API" plus the SDK level, for example
     * API33. A custom tag replaces it and also suppresses the geo prefix added further down.
     */
    fun doChannelRequest() {
        val kit = String.format(Locale.ENGLISH, "API%d", Build.VERSION.SDK_INT)
        var tagString = kit
        var userTag = false
        if (config.customTag != null) {
            tagString = config.customTag!!
            userTag = true
        }
        val data: MutableMap<String, Any> = mutableMapOf()
        data["device"] = "android-native"
        data["type"] = mediaType
        data["channel"] = channelId
        // The same literal appears in the request "v" key, the debug log URL and the response
        // check in onChannelResponse. All four must stay identical or the response check fails.
        data["version"] = "3.4.6"
        data["ts"] = startTime
        data["nat"] = natType

        val context = appContext

        // SHA-1 of the first signing certificate, as upper-case two-digit hex bytes joined by ':'
        // (e.g. "0A:FF:..."). The trailing ':' is removed after the loop. Only the two caught
        // exceptions leave sha1 null.
        var sha1: String? = null
        try {
            val sigs = context!!.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            val cert = sigs[0].toByteArray()
            val md = MessageDigest.getInstance("SHA1")
            val publicKey = md.digest(cert)
            val hexString = StringBuilder()
            for (aPublicKey in publicKey) {
                val appendString =
                    Integer.toHexString(0xFF and aPublicKey.toInt()).uppercase(Locale.US)
                if (appendString.length == 1)
                    hexString.append("0")
                hexString.append(appendString).append(":")
            }
            sha1 = hexString.toString().let {
                it.substring(0, it.length - 1)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        if (sha1 != null) {
            data["signature"] = sha1
        } else {
            Logger.e("getSHA1Signature is null")
        }

        if (live) {
            data["live"] = true
        } else {
            data["player_hooked"] = true
        }

        val packageName = appContext!!.packageName
        if (packageName != null) {
            var announceUrl = config.announce
            if (announceUrl.startsWith("http://"))
                announceUrl = announceUrl.replace("http://", "")
            else
                if (announceUrl.startsWith("https://"))
                    announceUrl = announceUrl.replace("https://", "")

            if (announceUrl.contains("/")) {
                val index: Int = announceUrl.lastIndexOf("/")
                announceUrl = announceUrl.substring(0, index)
            }

            data["announce"] = announceUrl
            // The request check "v" is the first 8 characters of HashUtils.digest, keyed by token,
            // "-", package name, version, the stripped announce and channel id, applied to
            // startTime as decimal text. It is only sent when the package name is present.
            val byKey = StringBuilder().apply {
                append(token)
                append("-")
                append(packageName)
                append("3.4.6")
                append(announceUrl)
                append(channelId)
            }.toString().toByteArray(StandardCharsets.UTF_8)
            val byValue =
                java.lang.Long.toString(startTime).toByteArray(StandardCharsets.UTF_8)
            val v = HashUtils.digest(byKey, byValue).substring(0, 8)
            data["v"] = v
        }

        // The app label is optional; any failure while loading it just leaves "app" out.
        val appName = context?.let {
            try {
                it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).loadLabel(it.packageManager).toString()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        if (appName != null) {
            data["app"] = appName
        }

        // A null ConnectivityManager leaves "wifi". With no available active network the result is
        // "non_network", which is treated as cellular below.
        val connectivityManager =
            appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var networkState = "wifi"
        if (connectivityManager != null) {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkState = if (networkInfo != null && networkInfo.isAvailable) {
                if (networkInfo.type == ConnectivityManager.TYPE_ETHERNET)
                    "ethernet"
                else {
                    val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    if (networkInfo != null) {
                        val state = networkInfo.state
                        if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING))
                            "wifi"
                        else
                            "cellular"
                    } else
                        "cellular"
                }
            } else
                "non_network"
        }
        if (networkState != "") {
            networkType = networkState
        }
        // A geo lookup flagged cellular overrides the local network type. cellularNet feeds
        // chokeEnabled in onChannelResponse.
        val forceCellular = geoInfo?.cellular ?: false
        if (forceCellular) {
            networkType = "cellular";
            cellularNet = true;
        } else if (networkState != "" &&
            networkState != "wifi" && networkState != "ethernet"
        ) {
            cellularNet = true;
        } else {
            cellularNet = false;
        }
        data["netType"] = networkType;

        if (abrEnabled) {
            data["abr"] = true
        }

        if (geoInfo != null) {
            geoInfo!!.fillJson(data)
            data["lat"] = geoInfo!!.lat
            data["lon"] = geoInfo!!.lon
            if (geoInfo!!.isp != null)
                data["isp"] = geoInfo!!.isp!!
        }
        if (geoInfo?.tagPrefix != null && !userTag)
            tagString = String.format("%s-%s", geoInfo!!.tagPrefix, tagString)
        data["tag"] = tagString

        // Posted to announceUrl, the "/channel" endpoint, not to the stripped announce value sent
        // in the body.
        val reqBody = JsonUtils.toJson(data)!!
        Logger.i("channel request body: ")
        Logger.json(reqBody)
        val body = RequestBody.create(MediaTypes.JSON, reqBody)
        val request = Request.Builder()
            .url(announceUrl)
            .post(body)
            .build()
        httpClient.newCall(request)
            .enqueue(object : Callback {
                // A transport failure schedules a retry, reports an EngineException to the global
                // listener, and tells the statistics listener, on the main thread, that the server
                // is no longer connected.
                override fun onFailure(call: Call, e: IOException) {
                    Logger.e("doChannelReq fail %s", e.message)
                    scheduleRetry()
                    GlobalInstance.get()
                        .exceptionListener?.onTrackerException(EngineException(e))
                    if (serverConnected) {
                        serverConnected = false
                        if (statisticsListener != null) {
                            mainHandler.post {
                                statisticsListener?.onServerConnected(false)
                            }
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (stopped)
                        return
                    // Only HTTP 200 bodies are processed. Any other status is closed and retried
                    // like a transport failure in onFailure.
                    if (response.code == 200) {
                        try {
                            val body = response.body!!.string()
                            val json = GsonHelper.fromJson(body, JsonObject::class.java) ?: return
                            Logger.i("channel response body: ")
                            Logger.json(body)
                            onChannelResponse(json)
                        } catch (e: Exception) {
                            Logger.e(AppUtils.getStackTrace(e))
                        }
                    } else {
                        response.close()
                        scheduleRetry()
                    }
                }
            })
    }

    /**
     * Only ret 0 continues setup. A "rejected" reply returns without retrying, and a reply missing
     * id, v, report_interval or peers is dropped. A reply with another ret marks the server
     * disconnected and retries only for code 5000 or more. The fields set here (nodeId, minConns,
     * fuseRate, chokeEnabled, signaling) are what every later peer operation relies on.
     */
    fun onChannelResponse(json: JsonObject) {
        val ret: Int = JsonUtils.getInt(json, "ret")
        val data: JsonObject? = JsonUtils.getObject(json, "data")
        if (ret == 0) {
            val rejected: Boolean = JsonUtils.getBoolean(data, "rejected")
            if (rejected) {
                val warn = JsonUtils.getString(data, "warn")
                if (warn != null) {
                    Logger.w(warn)
                }
                return
            }

            var message = JsonUtils.getString(data, "warn")
            if (message != null) {
                Logger.w(message)
                System.out.println("P2P warning $message")
            }

            message = JsonUtils.getString(data, "info")
            if (message != null) {
                Logger.i(message)
            }

            fuseRate = JsonUtils.getInt(data, "fuse_rate").toInt()
            if (JsonUtils.getBoolean(data, "overload")) {
                overloaded = true
                Logger.w("server is overloaded, degrade")
            }

            if (!JsonUtils.has(data, "id") || !JsonUtils.has(data, "v") || !JsonUtils.has(
                    data,
                    "report_interval"
                ) || !JsonUtils.has(data, "peers")
            ) {
                Logger.e("Channel request check failed")
                return
            }
            nodeId = JsonUtils.getString(data, "id")
            val v = JsonUtils.getString(data, "v")
            var rptInterval: Int = JsonUtils.getInt(data, "report_interval")
            // at most every 20 seconds
            if (rptInterval < 20)
                rptInterval = 20

            // minConns is capped at maxPeers and falls back to 3 when 0 or below. With maxPeers
            // 15, a min_conns of 20 gives 15 and a min_conns of 0 gives 3.
            minConns = Math.min(maxPeers, JsonUtils.getInt(data, "min_conns"))
            if (minConns <= 0) minConns = 3
            if (DebugLogger.isEnabled())
                Logger.d("minConns $minConns")
            // Choking only happens on a cellular connection, and only when the server or the
            // config asks for wifi-only sharing.
            chokeEnabled =
                (JsonUtils.getBoolean(data, "wifi_only") || config.isWifiOnly) && cellularNet

            // A server "debug" flag turns on verbose logging and, when a log_url is given, streams
            // the logs over a reconnecting websocket.
            if (JsonUtils.getBoolean(data, "debug")) {
                val logUrl: String? = JsonUtils.getString(data, "log_url")
                if (logUrl != null) {
                    val url = String.format(
                        "%s?app=%s&id=%s&v=%s",
                        logUrl, appContext!!.packageName, nodeId, "3.4.6"
                    )
                    Logger.i("logUrl $url")
                    // try reconnect after 15-60 seconds
                    val delay = 15 + (Math.random() * 45).toInt()

                    // The log socket uses a copy of the shared HTTP client with a 270 s ping
                    // interval and retry on connection failure.
                    val nc = HttpClientBase.client.newBuilder()
                    nc.pingInterval(270L, TimeUnit.SECONDS)
                    nc.retryOnConnectionFailure(true)
                    val p2pHttpClient = nc.build()

                    val builder = WsManager.WsConfig.Builder(appContext!!)
                    builder.wsUrl = url
                    builder.needReconnect = true
                    // The reconnect interval is given in milliseconds and grows by a factor of 1.3
                    // between attempts.
                    builder.reconnInterval = delay * 1000
                    builder.reconnDelayTimesUnit = 1.3
                    builder.httpClient = p2pHttpClient
                    val wsConfig = WsManager.WsConfig(builder)
                    wsConfig.startConnect()
                    wsLogger = RemoteLogger(wsConfig)
                }
                DebugLogger.enable(true, config.isLogPersistent, LogLevel.VERBOSE.value(), wsLogger)

                Logger.i("isLive $live channel $channelId")
                Logger.json(JsonUtils.toJson(data))
            } else if (config.isDebug) {
                DebugLogger.enable(true, config.isLogPersistent, LogLevel.VERBOSE.value(), null)
            }

            // The server's "v" must equal the first 8 characters of HashUtils.digest over channel
            // id, node id, start time and a fixed suffix, keyed by the version bytes. A mismatch
            // stops setup before peers, signaling and stats.
            val cv =
                StringBuilder().apply {
                    append(channelId)
                    append(nodeId)
                    append(startTime)
                    append("j<nb&)#9!*@A+")
                }.toString().toByteArray(StandardCharsets.UTF_8)
            val ck = "3.4.6".toByteArray(StandardCharsets.UTF_8)
            val curV: String = HashUtils.digest(cv, ck).substring(0, 8)
            if (curV != v) {
                Logger.e("failed to do channel reuqest")
                return
            }
            // Initial peers are only queued here. They are connected by later tryConnectPending
            // calls, which wait for nodeId and an open signaling connection.
            val array = JsonUtils.getArray(data, "peers")
            val peers = GsonHelper.fromJsonArray(array, PeerInfo::class.java)
            if (!peers.isEmpty())
                pendingPeers.addAll(filterPeers(peers))
            else
                scheduleGetPeers()

            // The main signaling URL comes from the server, then from config, then from the
            // default. The backup falls back to config only when the server gave no main URL; if
            // the server gave a main URL, only its own signal2 is used.
            var signal: String? = JsonUtils.getString(data, "signal")
            if (signal == null) {
                signal = config.signalConfig.main
                if (signal == null)
                    signal = MediaTypes.DEFAULT_SIGNAL
            }
            val signal2: String? =
                if (JsonUtils.getString(data, "signal") == null) {
                    JsonUtils.getString(data, "signal2") ?: config.signalConfig.backup
                } else
                    JsonUtils.getString(data, "signal2")
            val token = JsonUtils.getString(data, "token")
            val token2 = JsonUtils.getString(data, "token2")

            // If signaling cannot be set up, the method returns before the STUN list and the stats
            // timer, so this node sends no periodic stats.
            try {
                connectSignaling(signal, signal2, token, token2)
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e))
                return
            }

            // The configured ICE servers are replaced only when the server sends at least one STUN
            // entry.
            val stun = JsonUtils.getArray(data, "stun")
            val stuns = GsonHelper.fromJsonArray(stun, String::class.java)
            if (!stuns.isEmpty()) {
                config.iceServers.clear()
                for (server in stuns) {
                    config.iceServers.add(IceServer(server))
                }
            }

            try {
                // The first report comes one interval after setup and then repeats at a fixed
                // rate. On a live channel, 300 s without a media load stops the whole tracker from
                // the timer thread.
                timer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        if (stopped)
                            return
                        if (DebugLogger.isEnabled())
                            Logger.d("---stats report----")
                        if (scheduler == null)
                            return
                        if (live) {
                            val time = System.currentTimeMillis()
                            if (time - scheduler!!.mediaLoadTs > 300000L) {
                                Logger.e("no media load for 300000 ms detected, stop p2p")
                                stop()
                                return
                            }
                        }
                        reportStats(false)
                    }
                }, rptInterval * 1000L, rptInterval * 1000L)
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e))
            }
        } else {
            if (serverConnected) {
                serverConnected = false
                mainHandler.post {
                    statisticsListener?.onServerConnected(false)
                }
            }
            val msg: String? = JsonUtils.getString(data, "msg")
            if (msg != null) {
                Logger.w(msg)
            }
            if (JsonUtils.getInt(data, "code") >= 5000) {
                scheduleRetry()
            }
        }
    }

    /**
     * Uses dual signaling when the backup URL differs from the main one, ignoring case, and the
     * server is not overloaded. Otherwise it uses a single websocket named "main". Both URLs carry
     * nodeId, so this must run after the channel response sets it.
     */
    fun connectSignaling(url: String, url2: String?, token: String?, token2: String?) {
        val signalUrl = buildSignalUrl(this, url, token)

        if (!overloaded && url2 != null && !url2.equals(url, ignoreCase = true)) {
            val backupUrl = buildSignalUrl(this, url2, token2)

            val signaling = DualSignaling(signalUrl, backupUrl)
            this.signaling = signaling
        } else {
            val signaling: Signaling = SignalingWebSocket(signalUrl, 270, "main")
            this.signaling = signaling
        }

        signaling?.setListener(SignalingListener(this))

        signaling?.connect()
    }

    /**
     * A null msg means the other side could not reach peerId. The first time, if a backup
     * connection is up and the channel has buffered messages sent over main, every buffered
     * message is resent over backup and the channel switches to it. A second miss while on backup
     * is ignored. Otherwise the channel is dropped and refilled, and the peer is marked timed out
     * when it was reached directly rather than through a relay.
     */
    fun onPeerSignal(
        peerId: String, msg: JsonObject?, intermediator: String?,
        sigType: String?
    ) {
        if (msg == null) {
            val peer = channels[peerId]
            if (peer == null) {
                return
            }

            val backupSignal = signaling
            if (backupSignal != null && backupSignal.isBackupConnected &&
                !peer.signalMsgs.isEmpty() && sigType == "main" && !peer.useBackupSignal
            ) {
                peer.useBackupSignal = true
                peer.signalName = "backup"
                Logger.w("$peerId not found from main, try backup signal")

                for (signalMsg in peer.signalMsgs) {
                    signaling?.sendSignal(peerId, signalMsg, "backup")
                }

            } else if (peer.useBackupSignal) {
                return
            } else {
                removeChannel(peerId)

                Logger.i("signal from %s peer %s not found", sigType, peerId)
                scheduleGetPeers()
                if (intermediator == null) timedOutPeers.add(peerId)
                tryConnectPending()
            }
        } else {
            // Blocked peers get a fatal reject so they stop retrying this node.
            if (blockedPeers.contains(peerId)) {
                sendReject(
                    peerId,
                    "peer $peerId in blocked list",
                    intermediator,
                    true,
                    sigType
                )
                return
            }

            var peer = channels[peerId]
            val type = JsonUtils.getString(msg, "type")
            // An existing unconnected channel means both sides may be initiating. On an offer, the
            // node with the greater id gives way and recreates the channel as non-initiator, while
            // the other node ignores the offer. Example: this node "b" and peer "a":
            // "b".compareTo("a") > 0, so "b" answers and "a" keeps its own offer.
            if (peer != null) {
                if (peer.connected) {
                    Logger.i("datachannel had connected, signal ignored")
                    return
                }

                if (type != null && type == "offer") {
                    if (nodeId!!.compareTo(peerId) > 0) {
                        removeChannel(peerId)
                        if (scheduler == null)
                            return
                        Logger.w("signal type wrong $type, convert to non initiator")
                        try {
                            peer = createChannel(peerId, false, intermediator)
                        } catch (e: Exception) {
                            Logger.e(AppUtils.getStackTrace(e))
                            return
                        }
                    } else {
                        Logger.w("signal type wrong $type, ignored")
                        return
                    }
                }
            } else {
                // With no channel for this peer, an answer has no matching offer, so it is
                // rejected without a block.
                if (type != null && type == "answer") {
                    val reason = "signal type wrong $type"
                    Logger.e(reason)
                    sendReject(peerId, reason, intermediator, false, sigType)
                    removeChannel(peerId)
                    return
                }

                Logger.i("receive node %s connection request", peerId)
                if (config.playerInteractor.onStateLowMemory()) {
                    Logger.w("low memory state, ignore new peer")
                    sendReject(
                        peerId,
                        "low memory state, ignore new peer",
                        intermediator,
                        false,
                        sigType
                    )
                    return
                }
                // Incoming requests are limited by the hard maxPeerConns, not by the lower
                // outbound maxPeers. At the limit, up to peersNum - maxConns + 2 inactive peers
                // are told to close to make room for later requests, but this request is still
                // rejected. For example, 20 peers with a limit of 20 closes 2 inactive ones.
                val maxConns = config.maxPeerConns
                if (scheduler != null && scheduler!!.peersNum >= maxConns) {
                    val inactivePeers = scheduler!!.inactivePeers
                    if (!inactivePeers.isEmpty()) {
                        var breakCount = scheduler!!.peersNum - maxConns + 2
                        if (inactivePeers.size < breakCount) {
                            breakCount = inactivePeers.size
                        }
                        while (breakCount > 0) {
                            val p = (inactivePeers as MutableList<DataChannel>).removeAt(0)
                            p.connected = false
                            p.sendMsgClose(false)
                            breakCount--
                        }
                    }

                    val reason = "p2p connections reach limit $maxConns"
                    Logger.i(reason)
                    sendReject(peerId, reason, intermediator, false, sigType)
                    return
                }

                if (scheduler == null) return
                try {
                    peer = createChannel(peerId, false, intermediator)
                } catch (e: Exception) {
                    Logger.e(AppUtils.getStackTrace(e))
                    return
                }
            }
            // Replies to this peer go back over the signaling connection the offer came from.
            if (sigType != null) peer.signalName = sigType
            peer.receiveSignal(msg)
        }
    }

    /**
     * Only a channel that has not connected is disposed; a connected one stays even though
     * signaling reported a reject. A fatal reject also blocks the peer.
     */
    fun rejectPeer(peerId: String, reason: String?, fatal: Boolean) {
        Logger.w("signaling %s rejected, reason %s", peerId, reason)
        val peer = channels[peerId]
        if (peer != null && !peer.connected) {
            channels.remove(peerId)
            peer.dispose()
        }
        scheduleGetPeers()
        if (fatal) blockedPeers.add(peerId)
        tryConnectPending()
    }

    /**
     * Keeps the input order and drops peers that already have a channel, are blocked, or are this
     * node. An empty list gives an empty list.
     */
    fun filterPeers(peers: List<PeerInfo>): List<PeerInfo> {
        val filtered = mutableListOf<PeerInfo>()
        for (peerInfo in peers) {
            val remotePeerId = peerInfo.peerId
            if (channels.containsKey(remotePeerId) ||
                blockedPeers.contains(remotePeerId) ||
                remotePeerId == nodeId
            ) {
                if (DebugLogger.isEnabled())
                    Logger.d("peer %s ignored", remotePeerId)
            } else {
                filtered.add(peerInfo)
            }
        }

        return filtered
    }

    /**
     * Rejects go back through the relaying peer when there is one and it accepts the message, and
     * otherwise through signaling tagged with the connection name.
     */
    fun sendReject(
        peerId: String, reason: String?, intermediator: String?,
        fatal: Boolean, tag: String?
    ) {
        if (intermediator != null) {
            val intermediatorPeer = channels[intermediator]
            if (intermediatorPeer != null) {
                val success = intermediatorPeer.sendMsgSignalReject(
                    peerId, nodeId!!, reason, fatal
                )
                if (success)
                    return
            }
        }
        signaling?.sendReject(peerId, reason, fatal, tag)
    }

    /**
     * Builds an HLS or DASH channel from the scheduler's streamingType and registers it, replacing
     * any entry with the same id. Only initiators receive the seed pool, and only while it holds
     * peers. A null scheduler or any other type throws; every caller catches that and stops.
     */
    fun createChannel(
        peerId: String, initiator: Boolean,
        intermediator: String?
    ): DataChannel {
        val scheduler = scheduler
        val t = scheduler?.streamingType

        val peerNew = if (t == "hls") {
            val pool = if (initiator && seedPeers != null &&
                seedPeers!!.peers.size > 0
            ) seedPeers else null
            HlsChannel(
                nodeId!!, peerId, initiator, config,
                this, live, channelId, intermediator, overloaded, pool
            )
        } else if (t == "dash") {
            val pool = if (initiator && seedPeers != null &&
                seedPeers!!.peers.size > 0
            ) seedPeers else null
            DashChannel(
                nodeId!!, peerId, initiator, config,
                this, live, channelId, intermediator, overloaded, pool
            )
        } else {
            throw RuntimeException(
                "unknown streaming type " +
                        this.scheduler?.streamingType
            )
        }

        channels[peerId] = peerNew
        return peerNew
    }

    /**
     * Returns the channel it disposed, or null when none was registered, so callers can tell
     * whether the scheduler still needs breakOffPeer.
     */
    fun removeChannel(peerId: String): DataChannel? {
        val channel = channels[peerId]
        if (channel != null) {
            channels.remove(peerId)
            channel.dispose()
        }
        return channel
    }

    /**
     * Hysteresis around fuseRate: with fuseRate 5, open signaling closes at 7 peers and a closed
     * one reconnects at 4 or fewer. Stats are sent first when there are peers, so the server hears
     * the counts before signaling drops.
     */
    fun checkFuseRate(peersNum: Int) {
        if (fuseRate > 0 && signaling != null) {
            if (signaling!!.isOpen && peersNum >= fuseRate + 2) {
                Logger.w("reach fuseRate, report stats close signal")
                if (scheduler!!.peersNum > 0)
                    reportStats(false)
                signaling?.close()
            } else if (signaling?.isClosed == true && peersNum < fuseRate) {
                Logger.w("low conns, reconnect signal")
                signaling?.reconnect()
            }
        }
    }

    /**
     * Counters are snapshot and subtracted only after a ret 0 reply. A final report (isOff) runs
     * synchronously on the pool without waiting for a reply, so its counters are never subtracted.
     * A ret other than 0 marks the server disconnected and cancels all timer tasks.
     */
    fun reportStats(isOff: Boolean) {
        if (!serverConnected)
            return
        if (scheduler == null)
            return

        // These are snapshots. On a successful report exactly these amounts are subtracted in
        // onResponse below, so traffic counted while the request is in flight carries over to the next
        // report instead of being lost or counted twice.
        val p2pDown: Int = scheduler?.p2pDownloaded ?: 0
        val p2pUp: Int = scheduler?.p2pUploaded ?: 0
        val httpDown: Int = scheduler?.httpDownloaded ?: 0

        val originFailedConns = failedConns.get()
        val originReqs = scheduler?.mediaRequests ?: 0
        val originBuffers = rebufferCount.get()

        var curPos: Long = if (isOff) -1 else fetchPlayerPosition()
        // For HLS video on demand with no player position, the position is taken from the loading
        // segment instead. For example, loadingSN 12, baseSn 2 and segmentDuration 4000 give
        // 40000, which buildStatsBody sends as pos 40.
        if (!live && curPos == -1L && scheduler?.streamingType == "hls") {
            scheduler?.let {
                curPos = (it.loadingSN - baseSn) * segmentDuration
            }
        }
        val body: String
        try {
            body = buildStatsBody(
                p2pDown,
                p2pUp,
                httpDown,
                originFailedConns,
                curPos,
                isOff,
                originReqs,
                originBuffers
            )
        } catch (e: Exception) {
            Logger.e(AppUtils.getStackTrace(e))
            return
        }
        Logger.i("report $body")

        val url = String.format(
            "${announceUrl}/%s/node/%s/stats",
            channelId, nodeId
        )

        val reqBody = RequestBody.create(MediaTypes.JSON, body)
        val request = Request.Builder()
            .url(url)
            .post(reqBody)
            .build()
        val call = httpClient.newCall(request)
        if (isOff) {
            FixedThreadPool.instance.execute { runCall(call) }
            return
        }
        call.enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.e("stats request failure ${e.message}")
                    statsFailCount++
                    if (statsFailCount >= 3) {
                        timer.cancel()
                    }
                }

                // Any HTTP response, even a non-200 one, resets the failure count. Non-200 replies
                // keep the counters so the amounts go out in the next report.
                override fun onResponse(call: Call, response: Response) {
                    if (stopped) return

                    statsFailCount = 0
                    val code = response.code
                    if (code == 200) {
                        try {
                            val respBody = response.body!!
                            val json: String = respBody.string()
                            val obj: JsonObject =
                                GsonHelper.fromJson(json, JsonObject::class.java) ?: JsonObject()
                            val ret = JsonUtils.getInt(obj, "ret")
                            val data = JsonUtils.getObject(obj, "data")
                            if (ret == 0) {
                                scheduler?.decreP2pDownloadedBy(p2pDown)
                                scheduler?.decreP2pUploadedBy(p2pUp)
                                scheduler?.decreHttpDownloadedBy(httpDown)
                                scheduler?.decreMediaRequestsBy(originReqs)
                                failedConns.addAndGet(-originFailedConns)
                                rebufferCount.addAndGet(-originBuffers)
                            } else {
                                val msg: String? = JsonUtils.getString(data, "msg")
                                Logger.e("$nodeId stats ret -1 msg: $msg")
                                serverConnected = false
                                timer.cancel()
                            }
                        } catch (e: Exception) {
                            Logger.e(AppUtils.getStackTrace(e))
                        }
                    } else {
                        response.close()
                    }
                }
            }
        )
    }

    /**
     * Zero counters are left out. "requests" is only sent together with a rebuffer count. A
     * negative position is left out, and the position is divided by 1000. Recording
     * lastReportedLevel here means a level is not resent even if this report fails. totalConns is
     * the scheduler count plus one.
     */
    fun buildStatsBody(
        p2pDown: Int,
        p2pUp: Int,
        httpDown: Int,
        failConns: Int,
        curPos: Long,
        isOff: Boolean,
        origReqs: Int,
        origBuffers: Int
    ): String {
        val sb = mutableMapOf<String, Any>()
        if (p2pDown > 0) {
            sb["p2p"] = p2pDown
        }
        if (p2pUp > 0) {
            sb["share"] = p2pUp
        }
        if (httpDown > 0) {
            sb["http"] = httpDown
        }
        if (failConns > 0) {
            sb["failConns"] = failConns
        }
        if (origBuffers > 0) {
            if (origReqs > 0) {
                sb["requests"] = origReqs
            }
            sb["rebuffers"] = origBuffers
        }
        if (curPos >= 0) {
            sb["pos"] = curPos / 1000
        }
        if (abrEnabled) {
            val level = qualityLevel
            if (level != lastReportedLevel) {
                sb["level"] = level.toString()
                lastReportedLevel = qualityLevel
            }
        }
        geoInfo?.let { it.fillJson(sb) }
        if (scheduler != null) {
            sb["totalConns"] = scheduler!!.peersNum + 1
        }
        if (isOff) {
            sb["off"] = true
        }
        return JsonUtils.toJson(sb)!!
    }

    /**
     * targetPeers raises the connection ceiling above maxPeers for one call. Each polled peer
     * becomes an initiator channel until the queue is empty, the ceiling is reached or memory is
     * low; in the last two cases the current peer is put back. Entries without a peer id are
     * dropped. A failed createChannel stops the loop without requeuing that peer.
     */
    fun tryConnectPending(targetPeers: Int = 0) {
        if (scheduler == null) return

        if (pendingPeers.isEmpty())
            return
        if (nodeId == null || scheduler != null && !signaling!!.isOpen)
            return
        if (DebugLogger.isEnabled())
            Logger.d("try connect to %d peers", pendingPeers.size)
        while (!pendingPeers.isEmpty()) {
            val chosenPeer: PeerInfo = pendingPeers.poll() ?: continue
            val remotePeerId = chosenPeer.peerId
            val intermediator = chosenPeer.intermediator
            if (remotePeerId == null) {
                Logger.e("remotePeerId is empty, skip")
                continue
            }
            // At the limit the remaining peers, and the one just polled, stay queued.
            if (channels.size >= maxPeers + targetPeers) {
                Logger.i("p2p connections reach MAX_CONNS ${maxPeers + targetPeers}")
                pendingPeers.add(chosenPeer)
                return
            }
            if (config.playerInteractor.onStateLowMemory()) {
                Logger.w("low memory state, ignore new peer")
                pendingPeers.add(chosenPeer)
                return
            }

            if (scheduler == null) {
                Logger.e("scheduler == null")
                return
            }
            try {
                createChannel(remotePeerId, true, intermediator)
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e))
                return
            }
        }
    }

    /**
     * Asks the player for its position on the main thread and waits at most 200 ms. A timeout or
     * error gives -1, as do live channels. When called on the main thread itself, the posted task
     * cannot run until this returns, so the result is -1.
     */
    fun fetchPlayerPosition(): Long {
        if (live) return -1
        val task = FutureTask<Long> {
            config.playerInteractor.onCurrentPosition()
        }
        mainHandler.post(task)
        var curPos: Long = -1
        try {
            curPos = task[200, TimeUnit.MILLISECONDS]
        } catch (e: Exception) {
            Logger.e(AppUtils.getStackTrace(e))
        }
        return curPos
    }

    /**
     * Process-wide state shared by every Tracker. appContext must be set before any instance is
     * built.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null
        var cacheDir: File? = null

        var pendingPosition = -1L
        /**
         * baseSn and segmentDuration feed the segment-based position fallback in reportStats, and
         * qualityLevel is the ABR level sent in stats and peer requests.
         */
        var baseSn = 0L
        var segmentDuration = 0L
        var qualityLevel = 0
        var geoInfo: GeoInfo? = null
        var allowed = true
        /**
         * doChannelRequest sets cellularNet, onChannelResponse derives chokeEnabled from it, and
         * onDataChannelMetaData reads chokeEnabled for each new peer.
         */
        var cellularNet = false
        var chokeEnabled = false

        /**
         * Used to post listener callbacks and player queries to the main thread.
         */
        var mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun onPeersResponse(tracker: Tracker, json: JsonObject) {
            val ret: Int = JsonUtils.getInt(json, "ret")
            val data: JsonObject? = JsonUtils.getObject(json, "data")
            if (ret == 0) {
                if (tracker.scheduler!!.peersNum < 10) {
                    val array: JsonArray? = JsonUtils.getArray(data, "peers")
                    val peers = GsonHelper.fromJsonArray(array, PeerInfo::class.java)
                    if (!peers.isEmpty()) {
                        Logger.json(JsonUtils.toJson(peers))
                        tracker.pendingPeers.clear()
                        tracker.pendingPeers.addAll(tracker.filterPeers(peers))
                        tracker.tryConnectPending()
                    }
                }
            }
        }

        @JvmStatic
        fun requestPeersFromServer(tracker: Tracker) {
            if (tracker.blockedPeers.size > 50) {
                tracker.blockedPeers = keepLast(tracker.blockedPeers, 50)
            }
            if (tracker.timedOutPeers.size > 20) {
                tracker.timedOutPeers = keepLast(tracker.timedOutPeers, 20)
            }
            val data = mutableMapOf<String, Any>()
            val exclusions =
                ConcurrentSkipListSet<String>(tracker.channels.keys)
            exclusions.addAll(tracker.blockedPeers)
            exclusions.addAll(tracker.timedOutPeers)
            data["exclusions"] = exclusions

            if (tracker.abrEnabled) {
                data["level"] = qualityLevel.toString()
            }

            if (geoInfo != null) {
                geoInfo!!.fillJson(data)
            }

            val scheduler = tracker.scheduler
            val numPeers = if (scheduler == null) 0 else scheduler.peersNum
            if (numPeers > 0) {
                val limit = tracker.maxPeers - numPeers
                if (limit > 0)
                    data["num_want"] = limit
            }

            if (!tracker.health.isHealthy || numPeers == 0) {
                data["urgent"] = true
            }

            val reqBody = JsonUtils.toJson(data)!!
            val url = String.format(
                tracker.announceUrl + "/%s/node/%s/peers",
                tracker.channelId, tracker.nodeId
            )
            Logger.i("peers request body $reqBody")
            val body = RequestBody.create(MediaTypes.JSON, reqBody)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            tracker.httpClient.newCall(request)
                .enqueue(
                    PeersCallback(tracker)
                )
        }

        @JvmStatic
        fun buildSignalUrl(tracker: Tracker, base: String, token: String?): String {
            var url2 = String.format("%s?id=%s&p=android", base, tracker.nodeId)
            if (token != null) {
                url2 = String.format("%s&token=%s", url2, token)
            }
            return url2
        }

        @JvmStatic
        fun runCall(call: Call) {
            try {
                call.execute().close()
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e))
            }
        }

        @JvmStatic
        fun keepLast(set: Set<String>, n: Int): MutableSet<String> {
            val list: List<String> = ArrayList(set)
            val min: Int = list.size - n
            val keepList: List<String> =
                list.subList(Math.max(min, 0), list.size)
            return Collections.synchronizedSet(LinkedHashSet(keepList))
        }
    }
}
