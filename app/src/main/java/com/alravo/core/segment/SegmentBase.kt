/*
 * A segment's request and response data, with its creation time for expiry in live streams.
 * SegmentKey builds a key from level and sn: level 2, sn 157 gives "2-157". SegmentState says
 * whether a segment is held from its start, from its end, or whole.
 */
package com.alravo.core.segment

import java.io.InputStream

open class SegmentBase(val sn: Long, val segId: String, val level: Int, val urlString: String) {
    val headers: MutableMap<String, String> = HashMap()
    var buffer: ByteArray? = null
    var statusCode = 0
    var contentType = ""
    var stream: InputStream? = null
    var contentLength = 0L
    val timestamp = System.currentTimeMillis()
    val bufLength: Int get() = buffer?.size ?: 0

    /** Too old to share in a live stream. */
    val isExpired: Boolean get() = System.currentTimeMillis() - timestamp > EXPIRE_MS

    companion object {
        /**
         * Two minutes after the segment object is created, isExpired turns true.
         */
        const val EXPIRE_MS = 120000L
    }
}

class HlsSegment(sn: Long, segId: String, level: Int, urlString: String) : SegmentBase(sn, segId, level, urlString) {
    companion object {
        const val DEFAULT_CONTENT_TYPE = "video/mp2t"
    }
}

enum class SegmentState { PARTIAL_FORWARD, PARTIAL_REVERSE, COMPLETE }

object SegmentKey {
    fun of(sn: Long, level: Int) = "$level-$sn"
}
