/*
 * Holds one reconnecting WebSocket built from a Builder's settings. startConnect opens it, and a
 * close or failure leads to lost, which schedules another startConnect on a shared daemon timer.
 * Each retry's wait is multiplied by unit, and onOpen resets the wait to interval. stopConnect
 * sets stopped so no further retries start.
 */
package com.alravo.core.utils

import android.content.Context
import com.orhanobut.logger.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.Timer
import java.util.TimerTask

/** The remote debug log socket. */
object WsManager {
    /** A WebSocket to wsUrl that, if asked, reconnects after reconnInterval ms, then times unit longer each time. */
    class WsConfig(builder: Builder) : WebSocketListener() {
        class Builder(val context: Context) {
            var wsUrl = ""
            var needReconnect = false
            var reconnInterval = 10000
            var reconnDelayTimesUnit = 1.0
            /**
             * Defaults to the shared client unless the builder sets another.
             */
            var httpClient: OkHttpClient = HttpClientBase.client
        }

        private val url = builder.wsUrl
        private val needReconnect = builder.needReconnect
        private val interval = builder.reconnInterval.toLong()
        private val unit = builder.reconnDelayTimesUnit
        private val client = builder.httpClient
        /**
         * The wait before the next retry; changed by lost and reset by onOpen.
         */
        private var delay = interval

        @Volatile
        private var ws: WebSocket? = null

        @Volatile
        private var stopped = false

        fun startConnect() {
            stopped = false
            ws = client.newWebSocket(Request.Builder().url(url).build(), this)
        }

        /** Drops the socket at once: nothing is left to wait for at stop. */
        fun stopConnect() {
            stopped = true
            // cancel drops the connection at once and discards queued messages. The resulting
            // failure finds stopped set and does not retry.
            ws?.cancel()
            ws = null
        }

        fun send(text: String) = ws?.send(text) ?: false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            delay = interval
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.w("log socket failure ${t.message}")
            lost(webSocket)
        }

        private fun lost(webSocket: WebSocket) {
            // A replaced socket's loss is ignored.
            if (ws != null && webSocket !== ws) return
            ws = null
            if (stopped || !needReconnect) return
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // stopped is checked again when the timer fires, in case stopConnect ran after
                    // scheduling.
                    if (!stopped) startConnect()
                }
            }, delay)
            // With interval 10000 and unit 1.5, waits run 10000, 15000, 22500; with unit 1.0 they
            // stay at 10000.
            delay = (delay * unit).toLong()
        }
    }

    private val timer = Timer(true)
}
