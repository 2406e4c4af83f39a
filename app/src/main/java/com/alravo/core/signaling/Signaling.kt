/*
 * Signaling is the contract the tracker uses. SignalingWebSocket keeps one reconnecting socket,
 * and DualSignaling drives two of them. connect opens an OkHttp WebSocket, and onOpen marks it
 * open and tells the listener. Text frames become onSignal or onReject calls. When the socket
 * closes or fails, and it was neither closed on purpose nor destroyed, a retry is scheduled on a
 * shared daemon timer. State fields are volatile because OkHttp callbacks and the timer run on
 * other threads than the callers.
 */
package com.alravo.core.signaling

import com.alravo.core.tracking.SignalingListener
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.parseJson
import com.alravo.core.utils.toJsonString
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

interface Signaling {
    val isOpen: Boolean
    val isClosed: Boolean
    val isBackupConnected: Boolean
    fun sendSignal(peerId: String, data: JsonObject, signalName: String)
    fun sendReject(peerId: String, reason: String?, fatal: Boolean, tag: String?)
    fun setListener(listener: SignalingListener)
    fun connect()
    fun close()
    fun reconnect()
    fun destroy()
}

/**
 * One signaling server over a WebSocket. Text frames are JSON: {"action":"signal","to_peer_id",
 * "data"} and {"action":"reject","to_peer_id","reason","fatal"} out, the same with
 * "from_peer_id" in. An incoming signal without data means the peer was not found.
 */
class SignalingWebSocket(private val url: String, pingSeconds: Int, val name: String) : Signaling, WebSocketListener() {
    /**
     * The ping interval makes OkHttp send pings, so a dead connection surfaces as onFailure and a
     * retry.
     */
    private val client = HttpClientBase.client.newBuilder().pingInterval(pingSeconds.toLong(), TimeUnit.SECONDS).build()
    private var listener: SignalingListener? = null

    @Volatile
    private var ws: WebSocket? = null

    @Volatile
    override var isOpen = false
        private set

    /** Closed on purpose, e.g. by the fuse rate; reconnect() opens it again. */
    @Volatile
    override var isClosed = false
        private set

    @Volatile
    private var destroyed = false
    /**
     * A single socket never counts as a backup connection.
     */
    override val isBackupConnected = false

    override fun setListener(listener: SignalingListener) {
        this.listener = listener
    }

    override fun connect() {
        // Destroy is final: after it, connect does nothing.
        if (destroyed) return
        isClosed = false
        ws = client.newWebSocket(Request.Builder().url(url).build(), this)
    }

    override fun reconnect() {
        // Does nothing while open.
        if (!isOpen) connect()
    }

    override fun close() {
        isClosed = true
        isOpen = false
        // 1000 is the WebSocket normal-closure code. Because isClosed is set first, the onClosed
        // that follows schedules no retry.
        ws?.close(1000, null)
        ws = null
    }

    override fun destroy() {
        destroyed = true
        // Clearing the listener first means the close produces no more listener events.
        listener = null
        close()
    }

    override fun sendSignal(peerId: String, data: JsonObject, signalName: String) {
        send(mapOf("action" to "signal", "to_peer_id" to peerId, "data" to data))
    }

    override fun sendReject(peerId: String, reason: String?, fatal: Boolean, tag: String?) {
        send(mapOf("action" to "reject", "to_peer_id" to peerId, "reason" to reason, "fatal" to fatal))
    }

    private fun send(msg: Map<String, Any?>) {
        // send returns false when there is no socket or it is closing; the message is logged and
        // lost, not queued.
        if (ws?.send(msg.toJsonString()!!) != true) Logger.w("signaling $name not open, message dropped")
    }

    // May run before newWebSocket() has returned to connect().
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // An event from a socket other than the current one comes from a replaced connection and
        // is ignored.
        if (ws != null && webSocket !== ws) return
        ws = webSocket
        isOpen = true
        listener?.onOpen(name)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val json = text.parseJson()
        // Unparseable text becomes an empty object, so it is dropped here along with any frame
        // that lacks a sender.
        val from = JsonUtils.getString(json, "from_peer_id") ?: return
        // Unknown actions are ignored. A data value that is not an object reaches the listener as
        // null.
        when (JsonUtils.getString(json, "action")) {
            "signal" -> listener?.onSignal(from, json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject, name)
            "reject" -> listener?.onReject(from, JsonUtils.getString(json, "reason"), JsonUtils.getBoolean(json, "fatal"))
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Logger.w("signaling $name failure ${t.message}")
        lost(webSocket)
    }

    /** A connection lost, not closed here, is tried again after RETRY_MS. */
    private fun lost(webSocket: WebSocket) {
        // Loss of a replaced socket must not clear the current one.
        if (ws != null && webSocket !== ws) return
        isOpen = false
        ws = null
        if (isClosed || destroyed) return
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Checked again when the timer fires, because connect or close may have run in the
                // meantime.
                if (ws == null && !isClosed) connect()
            }
        }, RETRY_MS)
    }

    companion object {
        const val RETRY_MS = 10000L
        /**
         * One daemon timer serves every instance, so pending retries do not keep the process
         * alive.
         */
        private val timer = Timer(true)
    }
}

/** A main and a backup server; a signal goes out through the one its channel uses. */
class DualSignaling(main: String, backup: String) : Signaling {
    private val main = SignalingWebSocket(main, 270, "main")
    private val backup = SignalingWebSocket(backup, 270, "backup")
    private val both = listOf(this.main, this.backup)
    /**
     * Open when either socket is open; closed only when both were closed on purpose.
     */
    override val isOpen get() = main.isOpen || backup.isOpen
    override val isClosed get() = main.isClosed && backup.isClosed
    override val isBackupConnected get() = backup.isOpen
    /**
     * Backup is chosen when the name is "backup" and backup is open, or whenever main is not open.
     * For example, with main down a "main" signal goes to backup, and if backup is down too, the
     * send is only logged.
     */
    private fun pick(name: String?) = if (name == "backup" && backup.isOpen || !main.isOpen) backup else main

    override fun sendSignal(peerId: String, data: JsonObject, signalName: String) =
        pick(signalName).sendSignal(peerId, data, signalName)

    override fun sendReject(peerId: String, reason: String?, fatal: Boolean, tag: String?) =
        pick(tag).sendReject(peerId, reason, fatal, tag)

    override fun setListener(listener: SignalingListener) = both.forEach { it.setListener(listener) }
    override fun connect() = both.forEach { it.connect() }
    override fun close() = both.forEach { it.close() }
    override fun reconnect() = both.forEach { it.reconnect() }
    override fun destroy() = both.forEach { it.destroy() }
}
