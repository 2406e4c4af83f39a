package com.alravo.core.hls

import com.alravo.core.segment.SegmentState
import java.util.concurrent.ConcurrentHashMap

/** Per level, the SNs held and in what state. Metadata SNs are complete. */
class HlsBitmap(val isLive: Boolean, data: Map<Int, Array<Long>> = emptyMap()) {
    class Entry(val state: SegmentState, val segId: String?)

    private val levels = ConcurrentHashMap<Int, MutableMap<Long, Entry>>()

    init {
        for ((level, sns) in data) for (sn in sns) level(level)[sn] = Entry(SegmentState.COMPLETE, null)
    }

    private fun level(level: Int) = levels.getOrPut(level) { ConcurrentHashMap() }

    fun levelMap(level: Int): Map<Long, Entry> = levels[level] ?: emptyMap()
    fun has(sn: Long, level: Int) = levelMap(level).containsKey(sn)
    fun has(sn: Long, level: Int, state: SegmentState) = levelMap(level)[sn]?.state == state

    /** Held in this state or complete. */
    fun isLoaded(sn: Long, level: Int, state: SegmentState) =
        levelMap(level)[sn]?.state.let { it == SegmentState.COMPLETE || it != null && it == state }

    fun set(sn: Long, level: Int, segId: String, state: SegmentState) {
        level(level)[sn] = Entry(state, segId)
    }

    fun remove(sn: Long, level: Int) {
        levels[level]?.remove(sn)
    }

    fun toMap(): Map<Int, Array<Long>> = levels.mapValues { it.value.keys.sorted().toTypedArray() }
}

/** Per level, how many peers announced an SN not held here; a missing key means none. */
class BitCounter {
    private val levels = ConcurrentHashMap<Int, MutableMap<Long, Int>>()

    fun forLevel(level: Int): MutableMap<Long, Int> = levels.getOrPut(level) { ConcurrentHashMap() }

    fun increment(sn: Long, level: Int) {
        forLevel(level).merge(sn, 1, Int::plus)
    }

    fun decrement(sn: Long, level: Int) {
        forLevel(level).computeIfPresent(sn) { _, n -> if (n <= 1) null else n - 1 }
    }
}

object PeerFilter {
    /** The idle peers whose bitmap shows the segment in this state. */
    fun select(
        peers: List<com.alravo.core.p2p.DataChannel>, state: SegmentState, sn: Long, level: Int, segId: String
    ) = peers.filter { p ->
        val e = (p as HlsChannel).peerBitmap?.levelMap(level)?.get(sn)
        e != null && e.state == state && (e.segId == null || e.segId == segId) && p.isAvailableUrgently()
    }
}
