package com.alravo.core.download

import com.alravo.core.segment.SegmentBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Hands a loaded segment to the loader that waits for it. */
object SegmentDownload {
    val registry = Registry()

    class Registry {
        private val waiting = ConcurrentHashMap<String, Waiter>()

        /** Called before the load starts, so that no put is missed. */
        fun get(segId: String): Waiter = waiting.computeIfAbsent(segId) { Waiter(it) }

        /** Releases the waiting loader; a segment nobody waits for is dropped. */
        fun put(segId: String, seg: SegmentBase) {
            waiting.remove(segId)?.done(seg)
        }

        inner class Waiter(private val segId: String) {
            private val latch = CountDownLatch(1)

            @Volatile
            private var seg: SegmentBase? = null

            fun done(s: SegmentBase) {
                seg = s
                latch.countDown()
            }

            fun await(timeoutMs: Long): SegmentBase? {
                latch.await(timeoutMs, TimeUnit.MILLISECONDS)
                waiting.remove(segId, this)
                return seg
            }
        }
    }
}
