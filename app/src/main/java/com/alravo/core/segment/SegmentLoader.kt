/*
 * Loads a segment over HTTP with OkHttp and hands it to a LoaderCallback, either whole or
 * streamed. When streaming, a SegmentBuilder takes the body in chunks: the player reads it from
 * open() while the bytes arrive, and peers added as stream listeners get each 64000-byte packet as
 * soon as it fills. Failures reach the callback with the HTTP code, or -1 for I/O errors, and a
 * failed stream aborts both the relay to peers and the reader.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.p2p.PACKET_SIZE
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.StreamListenerAdder
import com.alravo.core.p2p.peerId
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

interface SegmentLoaderCallback : LoaderCallback {
    /**
     * load passes true as the third argument for 4xx responses.
     */
    override fun onFailure(segId: String, statusCode: Int, retry: Boolean)
    override fun onResponse(httpPayload: ByteArray, contentType: String)

    /** First of a streamed load: the player's stream and the builder that relays it to peers. */
    fun onResponseStream(inputStream: InputStream, contentType: String, contentLength: Long, segmentBuilder: SegmentBuilder)
}

object SegmentLoader {
    /** Streams when asked and the callback can take it; a body of unknown length is read whole first. */
    fun load(
        segment: SegmentBase, headers: Map<String, String>, callback: LoaderCallback, client: OkHttpClient, stream: Boolean
    ) {
        val builder = Request.Builder().url(segment.urlString)
        headers.forEach { (k, v) -> builder.header(k, v) }
        // enqueue runs the call on OkHttp's dispatcher threads, so every callback arrives off the
        // caller's thread.
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("segment ${segment.segId} load failed: ${e.message}")
                callback.onFailure(segment.segId, -1, false)
            }

            // use closes the response once onBody returns or throws, including after the streamed
            // read.
            override fun onResponse(call: Call, response: Response) = response.use { onBody(response) }

            private fun onBody(response: Response) {
                val code = response.code
                if (!response.isSuccessful) {
                    // Client errors pass true as the third argument and other failing codes false:
                    // 404 gives true, 503 gives false.
                    callback.onFailure(segment.segId, code, code in 400..499)
                    return
                }
                val body = response.body!!
                val type = response.header("Content-Type") ?: ""
                try {
                    // With no Content-Length the body is read whole first, so the builder's array
                    // can be sized: a 150000-byte body of unknown length gives length 150000.
                    val whole = if (body.contentLength() < 0) body.bytes() else null
                    val length = whole?.size?.toLong() ?: body.contentLength()
                    // Streaming needs the stream flag, a callback that can take a stream and a
                    // non-zero length; otherwise the bytes go whole to onResponse.
                    if (stream && callback is SegmentLoaderCallback && length > 0) {
                        // attachments is the length rounded up to whole packets: 150000 bytes
                        // gives (150000 + 63999) / 64000 = 3.
                        val sb = SegmentBuilder(
                            PieceMsg(segment.sn, segment.segId, segment.level, length.toInt(),
                                ((length + PACKET_SIZE - 1) / PACKET_SIZE).toInt(), false)
                        )
                        // The stream is handed over before any byte is written, so the reader
                        // blocks in read until write adds bytes.
                        callback.onResponseStream(sb.open(), type, length, sb)
                        try {
                            val input = whole?.inputStream() ?: body.byteStream()
                            val chunk = ByteArray(16384)
                            while (true) {
                                val n = input.read(chunk)
                                if (n < 0) break
                                sb.write(chunk, n)
                            }
                            // finish wakes the reader and returns the bytes, trimmed if fewer
                            // arrived than the length announced.
                            callback.onResponse(sb.finish(), type)
                        } catch (e: Exception) {
                            // fail wakes the reader with an IOException and aborts every relay
                            // listener before the callback hears of the failure.
                            sb.fail("http ${e.message}")
                            callback.onFailure(segment.segId, -1, false)
                        }
                    } else callback.onResponse(whole ?: body.bytes(), type)
                } catch (e: IOException) {
                    // Covers reads outside the streamed path, such as body.bytes().
                    callback.onFailure(segment.segId, -1, false)
                }
            }
        })
    }

    fun release(client: OkHttpClient) {
        // Cancels every queued and running call on this client, not only segment loads.
        client.dispatcher.cancelAll()
    }
}

/**
 * Collects a segment while it downloads: the player reads it from open(), and peers get it in
 * 64000-byte packets as each fills.
 */
class SegmentBuilder(val pieceMsg: PieceMsg) : StreamListenerAdder {
    val streamListeners: MutableList<StreamListener> = CopyOnWriteArrayList()
    /**
     * Sized from the header, so write drops any bytes beyond it.
     */
    private val data = ByteArray(pieceMsg.size)
    private val packets = ArrayList<ByteBuffer>()
    private var size = 0
    private var done = false
    private var error: String? = null

    @Synchronized
    fun write(buf: ByteArray, n: Int) {
        // 10000 new bytes arriving when 145000 of 150000 are already held copy only 5000.
        val len = minOf(n, data.size - size)
        if (len <= 0) return
        System.arraycopy(buf, 0, data, size, len)
        size += len
        // Cuts each packet that is now full, or the short last one once every byte is in: with
        // 150000 bytes, packets end at 64000, 128000 and 150000. The attachments bound stops the
        // last packet from being cut twice.
        while (size >= minOf((packets.size + 1) * PACKET_SIZE, data.size) && packets.size < pieceMsg.attachments) {
            val start = packets.size * PACKET_SIZE
            val packet = ByteBuffer.wrap(data.copyOfRange(start, minOf(start + PACKET_SIZE, data.size)))
            packets.add(packet)
            val last = packets.size == pieceMsg.attachments
            // Each listener gets its own duplicate, so their read positions do not interfere;
            // after the last packet every listener is dropped.
            streamListeners.forEach { it.onData(packet.duplicate(), last) }
            if (last) streamListeners.clear()
        }
        (this as Object).notifyAll()
    }

    @Synchronized
    fun finish(): ByteArray {
        done = true
        (this as Object).notifyAll()
        // A short body is copied down to its length: 149000 of 150000 bytes gives a 149000-byte
        // array.
        return if (size == data.size) data else data.copyOf(size)
    }

    @Synchronized
    fun fail(reason: String) {
        error = reason
        streamListeners.forEach { it.onAbort(reason) }
        streamListeners.clear()
        (this as Object).notifyAll()
    }

    @Synchronized
    override fun addStreamListener(reverse: Boolean, handler: StreamListener) {
        // A listener joins only while packets remain and no failure has occurred, yet it always
        // gets the packets already cut, so a late listener catches up and then follows the rest.
        if (packets.size < pieceMsg.attachments && error == null) streamListeners.add(handler)
        handler.onInitialBufferArray(packets.map { it.duplicate() })
    }

    override fun removeStreamListener(peerId: String) {
        // Not synchronized; the copy-on-write list takes the removal even while write is iterating
        // over it.
        streamListeners.removeAll { it.peerId == peerId }
    }

    /** The bytes as they arrive; a read waits for more until the download ends. */
    fun open(): InputStream = object : InputStream() {
        private var pos = 0
        override fun read(): Int {
            val one = ByteArray(1)
            // Masking to 0..255 keeps a byte of 0xff from being taken for the end of the stream.
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(this@SegmentBuilder) {
            // Waits on the builder's monitor, which write, finish and fail notify; wait releases
            // the lock, so write can add bytes meanwhile.
            while (pos >= size && !done && error == null) (this@SegmentBuilder as Object).wait()
            // An error wins even over bytes not yet read, so the reader fails rather than
            // returning a partial segment.
            if (error != null) throw IOException(error)
            // The download is done and every byte has been read.
            if (pos >= size) return -1
            val n = minOf(len, size - pos)
            System.arraycopy(data, pos, b, off, n)
            pos += n
            n
        }
    }
}
