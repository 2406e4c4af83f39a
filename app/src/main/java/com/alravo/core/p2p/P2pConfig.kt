package com.alravo.core.p2p

import okhttp3.OkHttpClient

class P2pConfig {
    /** Tracker address; the default points at this machine. */
    var announce = "http://127.0.0.1:7080/v1"
    var alternativeTrackerIp: String? = null
    var customTag: String? = null

    /** Share of P2P in all downloads below which the node is unhealthy. */
    var healthRatio = 0.3
    var httpLoadTime = 3000L
    var dcDownloadTimeout = 15000L
    var downloadTimeout = 30000L
    var diskCacheLimit = 512L * 1024 * 1024
    var memoryCacheCountLimit = 15
    var maxPeerConns = 20
    var okHttpClient = OkHttpClient()
    val iceServers = ArrayList<IceServer>()
    var isFastStartup = false
    var isSetTopBox = false
    var isWifiOnly = false
    var isLogPersistent = false
    var isDebug = false
    val signalConfig = SignalConfig()
    var playerInteractor: PlayerInteractor = object : PlayerInteractor {}

    class SignalConfig(var main: String? = null, var backup: String? = null)

    /** Asked on the main thread; -1 means unknown. */
    interface PlayerInteractor {
        fun onBufferedDuration(): Long = -1
        fun onCurrentPosition(): Long = -1
        fun onStateLowMemory() = false
    }
}
