package com.alravo.core.logger

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import com.alravo.core.utils.WsManager

/** The engine's logging switch: Logger prints only once enable() was called. */
object DebugLogger {
    @Volatile
    private var enabled = false

    fun isEnabled() = enabled

    /** Logs from level up to Logcat, to a file when persistent and to the remote log socket. */
    fun enable(on: Boolean, persistent: Boolean, level: Int, remote: RemoteLogger?) {
        synchronized(DebugLogger::class.java) {
            enabled = on
            Logger.clearLogAdapters()
            if (!on) return
            Logger.addLogAdapter(object : AndroidLogAdapter() {
                override fun isLoggable(priority: Int, tag: String?) = priority >= level
            })
            if (persistent) Logger.addLogAdapter(DiskLogAdapter())
            remote?.let { Logger.addLogAdapter(it) }
        }
    }
}

/** Sends each log line over the remote debug log socket. */
class RemoteLogger(val wsConnection: WsManager.WsConfig) : LogAdapter {
    @Volatile
    var stopped = false

    override fun isLoggable(priority: Int, tag: String?) = !stopped

    override fun log(priority: Int, tag: String?, message: String) {
        wsConnection.send(message)
    }
}
