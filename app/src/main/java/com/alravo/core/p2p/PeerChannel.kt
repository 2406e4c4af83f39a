/*
 * Wraps a WebRTC peer connection carrying one data channel, with offers, answers and candidates
 * exchanged through an outside signalling path. The initiator builds its connection and offer in
 * the constructor. The other side builds its connection when an offer arrives through
 * onReceiveSignal. Outgoing signals go to the listener's onSignal, or wait in signalQueue until
 * assignListener replays them. In non-trickle mode the full local description is sent once, when
 * gathering completes or a 7-second timer fires. isConnected then gates sending and receiving, and
 * work runs on the assigned executor if there is one, otherwise inline.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.DebugLogger
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.FixedThreadPool
import com.alravo.core.utils.GlobalInstance
import com.alravo.core.utils.getInt
import com.alravo.core.utils.getJsonObject
import com.alravo.core.utils.getString
import com.alravo.core.utils.parseJson
import com.alravo.core.utils.toJsonObject
import com.alravo.core.utils.toJsonString
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * label names both the data channel and the log lines. isInitiator only decides whether the
 * connection and offer are created right away in init.
 */
class PeerChannel(
    private val label: String,
    isInitiator: Boolean,
    private var listener: PeerChannelListener?,
    // 是否开启 trickle ice 模式，即是否逐个候选地访问信令服务器
    private val trickle: Boolean,
    iceServers: ArrayList<IceServer>,
    private var executor: ExecutorService? = null
) : SdpObserver, PeerConnection.Observer, DataChannel.Observer {

    /**
     * Set by createPeerConnection and cleared by destroyInternal on a background thread, hence
     * volatile.
     */
    @Volatile
    private var pc: PeerConnection? = null

    @Volatile
    private var dc: DataChannel? = null

    /**
     * Set true on ICE CONNECTED or data channel OPEN, and false on disconnect, failure, close or
     * destroy. onMessage and every send method check it.
     */
    @Volatile
    var isConnected: Boolean = false
        private set

    /**
     * Lets destroy unregister the data channel observer only when one was actually registered.
     */
    @Volatile
    private var observerRegistered = false

    private val constraints: MediaConstraints = MediaConstraints()
    /**
     * Holds signals produced while no listener is set. assignListener replays them, and the
     * channel opening clears them.
     */
    val signalQueue = ConcurrentLinkedQueue<JsonObject>()
    /**
     * Holds remote candidates that arrive before the remote description is applied. Iterating over
     * it works on a snapshot while onReceiveCandidate may still add entries.
     */
    private val pendingCandidates = CopyOnWriteArrayList<IceCandidate>()
    /**
     * Non-null means the non-trickle fallback timer is already scheduled, so later candidates do
     * not schedule another.
     */
    private var iceRunnable: Runnable? = null

    /**
     * Makes handleIceComplete send the description at most once, whether gathering completion or
     * the timer comes first.
     */
    @Volatile
    private var iceComplete: Boolean = false
    private var iceConfig: PeerConnection.RTCConfiguration

    /**
     * Completion of a write that is waiting for the send buffer to drain. Called with true from
     * onBufferedAmountChange.
     */
    var writeCallback: ((Boolean) -> Unit)? = null

    /**
     * Converts the app's server list to WebRTC servers. Entries without a URL are skipped, and
     * credentials are set only when a username is present.
     */
    init {
        val iceServerList = mutableListOf<PeerConnection.IceServer>()
        for (server in iceServers) {
            server.url() ?: continue
            val iceServerBuilder = PeerConnection.IceServer.builder(server.url())
            if (server.username() != null) {
                iceServerBuilder.setUsername(server.username()).setPassword(server.password())
            }

            iceServerList.add(iceServerBuilder.createIceServer())
        }
        iceConfig = PeerConnection.RTCConfiguration(iceServerList)
        // The responder creates no connection here; it waits for an offer in handleReceiveOffer.
        if (isInitiator) {
            execute {
                if (DebugLogger.isEnabled()) {
                    Logger.d("createPeerConnection for $label")
                }
                createPeerConnection(true, iceConfig)
            }
        }
    }

    private fun createOffer(peerConnection: PeerConnection) {
        if (DebugLogger.isEnabled()) {
            Logger.d("$label create offer")
        }
        // negotiated = false creates the channel in-band, so the responder receives it through
        // onDataChannel. Delivery is ordered with at most 30 retransmits.
        val init = DataChannel.Init().apply {
            negotiated = false
            ordered = true
            maxRetransmits = 30
        }
        val dataChannel = peerConnection.createDataChannel(label, init)
        dc = dataChannel
        setupDC(dataChannel)
        observerRegistered = true
        dataChannel.registerObserver(this@PeerChannel)
        // The result arrives in onCreateSuccess or onCreateFailure, since this object is the
        // SdpObserver.
        peerConnection.createOffer(this, constraints)
    }

    private fun createPeerConnection(
        isInitiator: Boolean, iceConfig: PeerConnection.RTCConfiguration
    ): PeerConnection? {
        // This object is passed as the observer for all connection events. A null result is logged
        // and returned for the caller to handle.
        val peerConnection = PeerConnectionFactoryHolder.instance.factory.createPeerConnection(
            iceConfig,
            this@PeerChannel
        )
        if (peerConnection != null) {
            pc = peerConnection
            if (isInitiator) {
                createOffer(peerConnection)
            }
        } else {
            Logger.e("peerchannel init pc == null")
        }
        return peerConnection
    }

    /**
     * Clears the listener first so no further callbacks reach it. The timer and observer are
     * removed on the calling thread, while disposal is deferred to the executor or the shared
     * pool.
     */
    private fun destroy() {
        listener = null
        isConnected = false
        handler.removeCallbacks(iceRunnable)
        iceRunnable = null
        if (observerRegistered) {
            dc?.unregisterObserver()
            observerRegistered = false
        }

        executor?.also { exec ->
            exec.execute {
                destroyInternal()
            }
        } ?: FixedThreadPool.instance.execute {
            destroyInternal()
        }
    }

    /**
     * Each object is disposed under its own lock and the field is re-read inside, so a second run
     * finds null and does nothing.
     */
    private fun destroyInternal() {
        dc?.also { dc ->
            synchronized(dc) {
                this@PeerChannel.dc?.dispose()
                this@PeerChannel.dc = null
            }
        }
        pc?.also { pc ->
            synchronized(pc) {
                this@PeerChannel.pc?.dispose()
                this@PeerChannel.pc = null
            }
        }
    }

    /**
     * Without an executor the block runs synchronously on the caller's thread.
     */
    private fun execute(block: () -> Unit) {
        executor?.execute(block) ?: block()
    }

    fun assignExecutor(_executor: ExecutorService) {
        executor = _executor
    }

    /**
     * Replays queued signals in order. The queue is not emptied here, so a second call replays
     * them again until the channel opens.
     */
    fun assignListener(_listener: PeerChannelListener) {
        listener = _listener
        // send queued signals
        for (cand in signalQueue) {
            _listener.onSignal(cand)
        }
    }

    fun close() {
        Logger.i("close simplechannel $label")
        destroy()
    }

    fun dispose() {
        if (DebugLogger.isEnabled()) {
            Logger.d("dispose simplechannel $label")
        }
        destroy()
    }

    /**
     * Bytes still queued in the data channel, or 0 when there is no channel.
     */
    fun getBufferSize() = dc?.bufferedAmount() ?: 0L

    /**
     * The threshold is exclusive: 65536 buffered bytes is not high, 65537 is.
     */
    fun isBufferedAmountHigh() = getBufferSize() > 65536L

    // 传输通道可用阈值回调
    override fun onBufferedAmountChange(previousAmount: Long) {
        // The callback is cleared before it is invoked, so a write started from inside it can
        // store a new one.
        if (writeCallback != null && !isBufferedAmountHigh()) {
            val cb = writeCallback
            writeCallback = null
            cb?.invoke(true)
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        Logger.d("onConnectionChange : ${newState?.name}")
    }

    // create sdp 失败回调
    override fun onCreateFailure(e: String) {
        Logger.e("create sdp failed $e")
        GlobalInstance.get().report(EngineException(e))
    }

    // create sdp 成功回调
    override fun onCreateSuccess(origSdp: SessionDescription) {
        // Non-trickle mode strips the trickle option from the description that is set locally.
        val sdp = if (trickle) {
            origSdp
        } else {
            val newSdp = filterSdp(origSdp.description)
            SessionDescription(origSdp.type, newSdp)
        }
        execute {
            pc?.setLocalDescription(this@PeerChannel, sdp)
        }
        // In non-trickle mode nothing is sent here. handleIceComplete later sends
        // pc.localDescription, which by then carries the gathered candidates.
        if (!trickle) {
            return
        }
        val jm = mapOf(
            "type" to origSdp.type.canonicalForm(),
            "sdp" to sdp.description,
        )
        val jo = jm.toJsonObject()
        listener?.also {
            it.onSignal(jo)
        } ?: signalQueue.add(jo)
    }

    /**
     * The responder receives the channel the initiator created in createOffer and registers on it
     * the same way.
     */
    override fun onDataChannel(dc: DataChannel) {
        this.dc = dc
        setupDC(this.dc!!)
        observerRegistered = true
        this.dc?.registerObserver(this@PeerChannel)
    }

    //siganl
    override fun onIceCandidate(candidate: IceCandidate) {
        // Candidates produced after the connection is up are not signalled.
        if (isConnected) {
            if (DebugLogger.isEnabled())
                Logger.d("$label already connected")
            return
        }
        // Each candidate becomes
        // {"type":"candidate","candidate":{sdpMLineIndex,sdpMid,candidate}}, the shape that
        // onReceiveCandidate parses.
        if (trickle) {
            val cm = mutableMapOf<String, Any>()
            val jm = mutableMapOf<String, Any>()
            cm["sdpMLineIndex"] = candidate.sdpMLineIndex
            cm["sdpMid"] = candidate.sdpMid
            cm["candidate"] = candidate.sdp
            jm["candidate"] = cm
            jm["type"] = "candidate"
            val jo = jm.toJsonObject()

            listener?.also {
                it.onSignal(jo)
            } ?: signalQueue.add(jo)
        } else {
            // In non-trickle mode the first candidate starts the 7-second fallback; later calls
            // return early.
            startIceCompleteTimeout()
        }
    }

    // 信令监听回调
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        // DISCONNECTED and FAILED notify every time. CLOSED notifies only if the connection was
        // up, so a close after a failure is not reported twice.
        when (newState) {
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                isConnected = false
                listener?.peerChannelDidDisconnect()
            }

            PeerConnection.IceConnectionState.FAILED -> {
                isConnected = false
                listener?.peerChannelDidFail()
            }

            PeerConnection.IceConnectionState.CONNECTED -> {
                isConnected = true
            }

            PeerConnection.IceConnectionState.CLOSED -> {
                if (isConnected) {
                    isConnected = false
                    listener?.peerChannelDidClose()
                }
            }

            else -> {}
        }
    }
    

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        // Gathering completion sends the full description now; the timer covers the case where
        // this state never arrives.
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            handleIceComplete()
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Messages arriving before the channel is open, or after a disconnect, are dropped.
        if (!isConnected) {
            return
        }

        // The payload is copied into its own array here, so the executor block does not depend on
        // the callback's buffer.
        val data = buffer.data
        val bytes = ByteArray(data.remaining())
        data.get(bytes)
        if (buffer.binary) {
            execute {
                listener?.didReceiveBinaryMessage(ByteBuffer.wrap(bytes))
            }
        } else {
            // Kotlin decodes the bytes as UTF-8, matching toByteArray on the sending side, and the
            // text is then parsed as JSON.
            val str = String(bytes)
            execute {
                listener?.didReceiveJSONMessage(str.parseJson())
            }
        }
    }

    /**
     * Dispatches on the "type" field; unknown types are ignored.
     */
    fun onReceiveSignal(data: JsonObject) {
        when (data.getString("type")) {
            "answer" -> onReceiveAnswer(data)
            "offer" -> onReceiveOffer(data)
            "candidate" -> onReceiveCandidate(data)
            else -> {}
        }
    }

    override fun onSetFailure(e: String) {
        Logger.e("set sdp failed $e")
        GlobalInstance.get().report(EngineException(e))
    }

    override fun onSetSuccess() {
        // nop
    }

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        // nop
    }

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        // nop
    }

    /**
     * When the channel opens, queued signals are discarded and the listener is told the channel is
     * usable.
     */
    override fun onStateChange() {
        dc ?: return
        @Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
        when (dc!!.state()) {
            DataChannel.State.CLOSED -> {
                Logger.i("DataChannel closed $label")
            }

            DataChannel.State.OPEN -> {
                isConnected = true
                // 信令服务器这边数据传输通道可连接后，清理信令队列
                signalQueue.clear()
                // 信令监听
                listener?.peerChannelDidOpen()
            }

            else -> {}
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        // nop
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        // nop
    }

    override fun onRenegotiationNeeded() {
        // nop
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
        // nop
    }

    /**
     * Calls cb(false) at once when not connected or when send rejects the buffer.
     */
    fun write(data: ByteBuffer, cb: (Boolean) -> Unit) {
        if (!isConnected || dc == null) {
            return cb(false)
        }

        val buffer = DataChannel.Buffer(data, true)
        if (!dc!!.send(buffer)) {
            return cb(false)
        }
        // The send succeeded but more than 64 KiB is buffered, so the callback waits until
        // onBufferedAmountChange sees the amount at or below 65536. A second write in this state
        // is chained after the stored callback.
        if (isBufferedAmountHigh()) {
            val previous = writeCallback
            writeCallback = if (previous == null) cb else { ok -> previous(ok); cb(ok) }
        } else {
            cb(true)
        }
    }

    /**
     * Serializes the map and sends it as a text frame. Returns false when there is no open channel
     * or send fails.
     */
    fun sendJsonMessage(message: Map<String, *>): Boolean {
        // 发送一个json字符串消息，对端在 didReceiveJSONMessage 中处理接收到的消息
        val jsonString = message.toJsonString()!!
        val data = ByteBuffer.wrap(jsonString.toByteArray())
        val buffer = DataChannel.Buffer(data, false)
        return if (dc == null || !isConnected) {
            Logger.e("sendJsonMessage err: dataChannel is null")
            false
        } else {
            val isSuccess = dc!!.send(buffer)
            if (!isSuccess) {
                Logger.e("sendJsonMessage err")
            }
            isSuccess
        }
    }

    /**
     * Sends the raw string as a text frame, so the receiver still parses it as JSON.
     */
    fun sendStringMessage(message: String): Boolean {
        // 发送一个字符串消息，对端在 didReceiveJSONMessage 中处理接收到的消息
        val data = ByteBuffer.wrap(message.toByteArray())
        val buffer = DataChannel.Buffer(data, false)
        return if (dc == null || !isConnected) {
            Logger.e("sendStringMessage err:dataChannel is null")
            false
        } else {
            val isSuccess = dc!!.send(buffer)
            if (!isSuccess) {
                Logger.e("sendStringMessage err")
            }
            isSuccess
        }
    }

    /**
     * Sent as a binary frame, so the peer receives it through didReceiveBinaryMessage.
     */
    fun sendBinaryMessage(data: ByteBuffer): Boolean {
        val buffer = DataChannel.Buffer(data, true)

        return if (dc == null || !isConnected) {
            Logger.e("sendBinaryMessage err:dataChannel is null")
            false
        } else {
            val isSuccess = dc!!.send(buffer)
            if (!isSuccess) {
                Logger.e("sendJsonMessage err")
            }
            isSuccess
        }

    }

    private fun setupDC(dc: DataChannel) {
    }

    /**
     * Drops every line starting with a=ice-options:trickle, including a line such as
     * "a=ice-options:trickle renomination". The remaining lines are rejoined with "\n", so CRLF
     * line endings become LF.
     */
    private fun filterSdp(sdp: String): String {
        // remove trickle ice option
        return sdp.byteInputStream().bufferedReader().use { reader ->
            val sb = StringBuilder()
            for (line in reader.lineSequence()) {
                if (line.startsWith("a=ice-options:trickle")) {
                    if (DebugLogger.isEnabled()) {
                        Logger.d("skip trickle option in sdp")
                    }
                    continue
                }
                sb.append(line)
                sb.append("\n")
            }
            sb.toString()
        }
    }

    /**
     * Synchronized because both the WebRTC observer thread and the main-thread timer call it. It
     * does nothing in trickle mode or before a connection exists.
     */
    @Synchronized
    private fun handleIceComplete() {
        if (pc == null) {
            return
        }
        if (iceComplete || trickle) {
            return
        }
        iceComplete = true
        val lld = pc!!.localDescription
        val jm = mapOf(
            "type" to lld.type.canonicalForm(),
            "sdp" to lld.description,
        )
        val jo = jm.toJsonObject()
        listener?.also {
            it.onSignal(jo)
        } ?: signalQueue.add(jo)
    }

    /**
     * The responder path: build the connection, apply the offer, flush candidates that arrived
     * early, then create the answer, which reaches onCreateSuccess.
     */
    private fun handleReceiveOffer(description: SessionDescription) {
        val peerConnection = createPeerConnection(false, iceConfig)
        if (peerConnection == null) {
            Logger.e("onReceiveOffer peerConnection == null")
            return
        }
        pc = peerConnection

        peerConnection.setRemoteDescription(this@PeerChannel, description)
        for (candidate in pendingCandidates) {
            if (candidate == null) {
                continue
            }
            peerConnection.addIceCandidate(candidate)
        }
        pendingCandidates.clear()
        peerConnection.createAnswer(this@PeerChannel, constraints)
    }

    /**
     * The initiator path. If there is no connection yet, nothing is applied and pending candidates
     * stay queued.
     */
    private fun onReceiveAnswer(obj: JsonObject) {
        val type = obj.getString("type")
        val sdpStr = obj.getString("sdp")
        val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpStr)

        execute {
            pc?.also { pc ->
                pc.setRemoteDescription(this@PeerChannel, description)
                for (candidate in pendingCandidates) {
                    if (candidate == null) {
                        continue
                    }
                    pc.addIceCandidate(candidate)
                }
                pendingCandidates.clear()
            }
        }
    }

    /**
     * Parses the candidate shape produced by onIceCandidate on the other side.
     */
    private fun onReceiveCandidate(obj: JsonObject) {
        val candidateObj = obj.getJsonObject("candidate")
        val sdpStr = candidateObj.getString("candidate")
        val sdpMLineIndex = candidateObj.getInt("sdpMLineIndex")
        val sdpMid = candidateObj.getString("sdpMid")
        val candidate = IceCandidate(sdpMid, sdpMLineIndex, sdpStr)
        execute {
            // Candidates cannot be added before the connection exists and its remote description
            // is set, so they are kept until the offer or answer is applied.
            if (pc?.remoteDescription != null) {
                pc!!.addIceCandidate(candidate)
            } else {
                Logger.w("addIceCandidate error: remoteDescription is null, store it")
                pendingCandidates.add(candidate)
            }
        }
    }

    private fun onReceiveOffer(obj: JsonObject) {
        if (DebugLogger.isEnabled()) {
            Logger.d("onReceiveOffer from $label")
        }
        val type = obj.getString("type")
        val sdpStr = obj.getString("sdp")
        val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpStr)
        execute {
            if (DebugLogger.isEnabled()) {
                Logger.d("handleReceiveOffer for $label")
            }
            handleReceiveOffer(description)
        }
    }

    /**
     * Posts to the main looper after 7000 ms. handleIceComplete then sends whatever local
     * description exists at that point.
     */
    private fun startIceCompleteTimeout() {
        if (iceRunnable != null) {
            return
        }
        iceRunnable = Runnable {
            handleIceComplete()
        }
        // wait for ice complete
        if (DebugLogger.isEnabled()) {
            Logger.d("startIceCompleteTimeout for $label")
        }
        handler.postDelayed(iceRunnable, 7000L)
    }

    companion object {
        /**
         * Shared by every instance; only used to run timeouts on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())
    }
}
