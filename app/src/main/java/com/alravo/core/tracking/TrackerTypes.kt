package com.alravo.core.tracking

import com.alravo.core.utils.AppUtils
import com.alravo.core.utils.GsonHelper
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import java.io.IOException

/** Traffic in KB; healthy while P2P carries at least ratio of the downloads, or nothing loaded yet. */
class HealthTracker(private val ratio: Double) {
    @Volatile
    var httpDownloaded = 0

    @Volatile
    var p2pDownloaded = 0

    @Volatile
    var p2pUploaded = 0

    val isHealthy: Boolean
        get() = httpDownloaded + p2pDownloaded == 0 || p2pDownloaded >= (httpDownloaded + p2pDownloaded) * ratio
}

class PeerInfo {
    @SerializedName("id")
    var peerId: String? = null

    /** The connected peer that told of this one, or null when it came from the server. */
    var intermediator: String? = null
}

object MediaTypes {
    val JSON = "application/json; charset=utf-8".toMediaType()

    /** Signaling server used when neither the tracker nor the config names one. */
    const val DEFAULT_SIGNAL = "ws://127.0.0.1:7080/signal"
}

class PeersCallback(private val tracker: Tracker) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.e("peers request failure ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (tracker.stopped || response.code != 200) return
            try {
                val json = GsonHelper.fromJson(response.body!!.string(), JsonObject::class.java) ?: return
                Tracker.onPeersResponse(tracker, json)
            } catch (e: Exception) {
                Logger.e(AppUtils.getStackTrace(e))
            }
        }
    }
}

/** Events of a signaling server connection; name is "main" or "backup". */
class SignalingListener(private val tracker: Tracker) {
    fun onOpen(name: String) {
        Logger.i("signaling $name connected")
        if (!tracker.serverConnected) {
            tracker.serverConnected = true
            Tracker.mainHandler.post { tracker.statisticsListener?.onServerConnected(true) }
        }
        tracker.tryConnectPending()
    }

    /** A null msg means the server could not find the peer. */
    fun onSignal(fromPeerId: String, msg: JsonObject?, name: String) = tracker.onPeerSignal(fromPeerId, msg, null, name)

    fun onReject(fromPeerId: String, reason: String?, fatal: Boolean) = tracker.rejectPeer(fromPeerId, reason, fatal)
}
