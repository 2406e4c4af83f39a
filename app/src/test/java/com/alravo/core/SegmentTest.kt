/*
 * Checks three segment parts: a streamed HTTP load through SegmentLoader from a local HlsOrigin,
 * SegmentManager's spill from memory to disk with its observer events, and the hand-off in
 * SegmentDownload.registry. Expected bytes come from HlsOrigin.bytes, called again with the same
 * segment number and size to rebuild the content.
 */
package com.alravo.core

import com.alravo.core.download.SegmentDownload
import com.alravo.core.p2p.StreamListener
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentLoader
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentManager
import com.alravo.core.stubs.HlsOrigin
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class SegmentTest {
    /**
     * A segment with no URL whose buffer already holds the content, for tests that never go to the
     * network.
     */
    private fun seg(sn: Long, size: Int) = SegmentBase(sn, "seg-$sn", 0, "").apply { buffer = HlsOrigin.bytes(sn.toInt(), size) }

    @Test
    fun streamedLoadFeedsThePlayerAndRelaysPacketsToAPeer() {
        // 150000 bytes must reach the peer as three packets, only the last flagged; at the
        // 64000-byte packets SynthesizerTest's numbers give, that is 64000, 64000 and 22000.
        val size = 150000
        val origin = HlsOrigin(mapOf(0 to size)).apply { start() }
        val relayed = ByteArrayOutputStream()
        val lastFlags = ArrayList<Boolean>()
        val whole = CompletableFuture<ByteArray>()
        val player = CompletableFuture<InputStream>()
        SegmentLoader.load(SegmentBase(0, "seg-0", 0, origin.url(0)), emptyMap(), object : SegmentLoaderCallback {
            override fun onFailure(segId: String, statusCode: Int, retry: Boolean) {
                whole.completeExceptionally(Exception("$statusCode"))
            }

            override fun onResponse(httpPayload: ByteArray, contentType: String) {
                whole.complete(httpPayload)
            }

            override fun onResponseStream(inputStream: InputStream, contentType: String, contentLength: Long, segmentBuilder: SegmentBuilder) {
                segmentBuilder.addStreamListener(false, object : StreamListener {
                    override fun getPeerId() = "p"
                    override fun onData(data: ByteBuffer, last: Boolean) {
                        // Copies only the remaining bytes, which moves the buffer's position to
                        // its limit.
                        relayed.write(ByteArray(data.remaining()).also { data.get(it) })
                        lastFlags.add(last)
                    }

                    override fun onAbort(reason: String) {}
                    // Packets already buffered when the listener joins are replayed as non-last
                    // data, so relayed keeps the byte order.
                    override fun onInitialBufferArray(bufArr: List<ByteBuffer>) = bufArr.forEach { onData(it, false) }
                })
                player.complete(inputStream)
            }
        }, OkHttpClient(), true)
        try {
            val expected = HlsOrigin.bytes(0, size)
            // The same bytes must reach all three consumers: the player's stream, the whole
            // payload and the peer's copy.
            assertArrayEquals(expected, player.get(10, TimeUnit.SECONDS).readBytes())
            assertArrayEquals(expected, whole.get(10, TimeUnit.SECONDS))
            assertArrayEquals(expected, relayed.toByteArray())
            assertEquals(listOf(false, false, true), lastFlags)
        } finally {
            origin.shutdown()
        }
    }

    @Test
    fun cacheSpillsToDiskAndTellsOfEachEviction() {
        val events = ArrayList<String>()
        // Going by the expected events, memory holds one segment and the disk 2000 bytes. Each put
        // pushes the previous segment out of memory, and the fourth put spills seg-2 to a full
        // disk, so seg-0, the oldest there, is removed.
        val cache = SegmentManager(1, 2000, Files.createTempDirectory("seg").toFile())
        cache.observer = object : SegmentManager.Observer {
            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
                events.add("disk $sn")
            }

            override fun onSegmentAdded(segId: String, segment: SegmentBase) {}
            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
                events.add("memory $sn")
            }
        }
        for (sn in 0L..3L) cache.put("seg-$sn", seg(sn, 1000))
        assertEquals(listOf("memory 0", "memory 1", "memory 2", "disk 0"), events)
        assertArrayEquals(seg(1, 1000).buffer, cache.get("seg-1")!!.buffer)
        assertNull(cache.get("seg-0"))
    }

    @Test
    fun registryHandsAPutToTheWaitingLoaderAndDropsOthers() {
        // Asking before anything is put yields a waiter that a later put of the same id completes.
        val waiter = SegmentDownload.registry.get("a")
        val s = seg(0, 10)
        SegmentDownload.registry.put("a", s)
        // No one waits for b, so this put is dropped and a later get of b finds nothing.
        SegmentDownload.registry.put("b", s)
        // await(0) does not wait; the waiter gets the very instance that was put, not a copy.
        assertSame(s, waiter.await(0))
        assertNull(SegmentDownload.registry.get("b").await(0))
    }
}
