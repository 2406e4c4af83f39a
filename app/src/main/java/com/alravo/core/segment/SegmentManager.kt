/*
 * Segments are cached in two tiers, both keyed by segment id. The first tier is an
 * insertion-ordered map in memory, capped by entry count. The second is a set of files on disk,
 * capped by total bytes. put adds to memory, pushes out the oldest entries past the count, and
 * hands each one to toDisk when disk caching is on; toDisk then deletes the oldest files until the
 * byte total fits. One lock, the instance, guards both maps and diskUsed, and observer callbacks
 * run after it is released.
 */
package com.alravo.core.segment

import com.orhanobut.logger.Logger
import java.io.File

/**
 * Keeps the last memoryCountLimit segments in memory. Older ones go to files in cacheDir while
 * they fit in diskLimit bytes; the oldest files go first.
 */
class SegmentManager(private val memoryCountLimit: Int, private val diskLimit: Long, private val cacheDir: File?) {
    /**
     * Callbacks run on the thread that called put, after the maps have changed and without the
     * manager's lock held.
     */
    interface Observer {
        fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int)
        fun onSegmentAdded(segId: String, segment: SegmentBase)
        fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int)
    }

    /**
     * Holds what get needs to rebuild a segment, plus the byte size so diskUsed can be lowered
     * when the file is dropped.
     */
    private class DiskEntry(val sn: Long, val level: Int, val file: File, val size: Long, val contentType: String)

    var observer: Observer? = null
    /**
     * The first entry is always the oldest; putting an id that is already stored returns early and
     * does not refresh its place.
     */
    private val memory = LinkedHashMap<String, SegmentBase>()
    private val disk = LinkedHashMap<String, DiskEntry>()
    private var diskUsed = 0L
    /**
     * When diskLimit is zero or less, or there is no cacheDir, segments pushed out of memory are
     * only reported and then dropped.
     */
    private val diskOn = diskLimit > 0 && cacheDir != null

    /** No room left on disk, so earlier segments are not worth fetching. */
    val isFinished: Boolean @Synchronized get() = diskUsed >= diskLimit

    @Synchronized
    fun contains(segId: String) = memory.containsKey(segId) || disk.containsKey(segId)

    fun put(segId: String, seg: SegmentBase) {
        val evicted = synchronized(this) {
            if (contains(segId)) return
            memory[segId] = seg
            val out = ArrayList<SegmentBase>()
            // With memoryCountLimit 3, the fourth put removes the first segment added.
            while (memory.size > memoryCountLimit) {
                val first = memory.entries.first()
                memory.remove(first.key)
                out.add(first.value)
            }
            out
        }
        observer?.onSegmentAdded(segId, seg)
        for (s in evicted) {
            observer?.onMemorySegmentRemoved(s.sn, s.segId, s.level)
            if (diskOn) toDisk(s)
        }
    }

    private fun toDisk(seg: SegmentBase) {
        val buf = seg.buffer ?: return
        // A buffer larger than the whole limit is never written, since the loop below would delete
        // every file, this one included.
        if (buf.size > diskLimit) return
        val removed = ArrayList<Pair<String, DiskEntry>>()
        synchronized(this) {
            val file = File(cacheDir, "seg-${seg.level}-${seg.sn}-${seg.segId.hashCode()}")
            try {
                cacheDir!!.mkdirs()
                file.writeBytes(buf)
            } catch (e: Exception) {
                Logger.e("write ${file.path} failed: ${e.message}")
                return
            }
            disk[seg.segId] = DiskEntry(seg.sn, seg.level, file, buf.size.toLong(), seg.contentType)
            diskUsed += buf.size
            // Limit 100, used 80, write 40: used becomes 120, and the oldest files go until used
            // is at most 100.
            while (diskUsed > diskLimit) {
                val first = disk.entries.first()
                disk.remove(first.key)
                first.value.file.delete()
                diskUsed -= first.value.size
                removed.add(first.key to first.value)
            }
        }
        for ((id, e) in removed) observer?.onDiskSegmentRemoved(e.sn, id, e.level)
    }

    @Synchronized
    fun get(segId: String): SegmentBase? {
        // A memory hit returns the stored object; a disk hit builds a new SegmentBase and reads
        // the file again on each call.
        memory[segId]?.let { return it }
        val e = disk[segId] ?: return null
        return try {
            SegmentBase(e.sn, segId, e.level, "").apply {
                buffer = e.file.readBytes()
                contentType = e.contentType
            }
        } catch (ex: Exception) {
            null
        }
    }

    @Synchronized
    fun release() {
        memory.clear()
        // Every file is deleted and the counters are reset, without telling the observer.
        disk.values.forEach { it.file.delete() }
        disk.clear()
        diskUsed = 0
    }
}
