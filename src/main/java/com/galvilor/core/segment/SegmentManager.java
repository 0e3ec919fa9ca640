/*
 * Keeps segments by id in two access-ordered LinkedHashMaps, so a get or put moves an entry to the
 * tail and eviction takes from the head. putSegment is where eviction happens: it trims memory to
 * its count limit, spilling each evicted segment to a file, then trims disk to its byte limit. Map
 * and size state is guarded by the instance lock; file reads in getSegment and observer calls
 * happen outside it.
 */
package com.galvilor.core.segment;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two-tier segment cache: a memory LRU limited by count, and behind it (when the disk limit is
 * above 0) an LRU of files limited by bytes. A segment leaving memory moves to disk if there is
 * one; a segment leaving disk is gone. The observer hears of each move after the cache lock is
 * released.
 */
public class SegmentManager {

    public interface Observer {
        void onDiskSegmentRemoved(long sn, String segId);

        void onMemorySegmentRemoved(long sn, String segId);

        void onSegmentAdded(String segId, SegmentBase seg);
    }

    /**
     * Keeps each instance's directory name unique even when two are created in the same
     * nanosecond.
     */
    private static final AtomicInteger dirCount = new AtomicInteger();

    private final int memoryCacheCountLimit;
    private final long diskCacheSizeLimit;
    private final File dir;
    /**
     * The true flag selects access order, so a get counts as a use, not only a put.
     */
    private final LinkedHashMap<String, SegmentBase> memory = new LinkedHashMap<>(16, 0.75f, true);
    private final LinkedHashMap<String, DiskEntry> disk = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the sizes of the files listed in disk, adjusted on every add and removal.
     */
    private long diskSize;
    private volatile Observer observer;

    private static final class DiskEntry {
        final long sn;
        final File file;
        final String contentType;

        DiskEntry(long sn, File file, String contentType) {
            this.sn = sn;
            this.file = file;
            this.contentType = contentType;
        }
    }

    public SegmentManager(int memoryCacheCountLimit, long diskCacheSizeLimit, String cacheDir) {
        // At least one segment always stays in memory; a limit of 0 or below acts as 1.
        this.memoryCacheCountLimit = Math.max(1, memoryCacheCountLimit);
        File d = null;
        if (diskCacheSizeLimit > 0 && cacheDir != null) {
            d = new File(cacheDir, "seg-" + System.nanoTime() + "-" + dirCount.incrementAndGet());
            if (!d.mkdirs() && !d.isDirectory()) {
                Logger.w("segment cache dir unavailable: " + d);
                d = null;
            }
        }
        this.dir = d;
        // Without a usable directory the disk limit becomes 0, which also makes isFull fall back
        // to the memory count.
        this.diskCacheSizeLimit = d == null ? 0 : diskCacheSizeLimit;
    }

    public void setListener(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean containsSegment(String segId) {
        return memory.containsKey(segId) || disk.containsKey(segId);
    }

    /**
     * The cached segment, or null (also when its file can no longer be read).
     */
    public SegmentBase getSegment(String segId) {
        DiskEntry entry;
        synchronized (this) {
            SegmentBase seg = memory.get(segId);
            if (seg != null) return seg;
            // The entry is taken under the lock but its file is read after the lock is released,
            // so a slow read does not hold up other cache calls.
            entry = disk.get(segId);
        }
        if (entry == null) return null;
        try (RandomAccessFile raf = new RandomAccessFile(entry.file, "r")) {
            byte[] buf = new byte[(int) raf.length()];
            raf.readFully(buf);
            SegmentBase seg = SegmentBase.newSegment(entry.sn, segId);
            seg.setBuffer(buf);
            seg.setContentType(entry.contentType);
            return seg;
        } catch (IOException e) {
            Logger.w("read cached segment failed: " + e);
            return null;
        }
    }

    public void putSegment(String segId, SegmentBase segment) {
        List<SegmentBase> leftMemory = new ArrayList<>();
        List<SegmentBase> leftDisk = new ArrayList<>();
        synchronized (this) {
            memory.put(segId, segment);
            Iterator<Map.Entry<String, SegmentBase>> it = memory.entrySet().iterator();
            // Example: with a limit of 2 and A, B cached, putting C leaves three entries; A, the
            // least recently used, is removed and written to disk, leaving B and C in memory.
            while (memory.size() > memoryCacheCountLimit && it.hasNext()) {
                Map.Entry<String, SegmentBase> eldest = it.next();
                it.remove();
                leftMemory.add(eldest.getValue());
                if (dir != null) writeToDisk(eldest.getKey(), eldest.getValue());
            }
            Iterator<Map.Entry<String, DiskEntry>> dit = disk.entrySet().iterator();
            // Runs after the memory spill, so files just written are counted. Example: a 1000-byte
            // limit with files of 400, 400 and 300 bytes totals 1100; the least recently used
            // 400-byte file goes, leaving 700.
            while (diskSize > diskCacheSizeLimit && dit.hasNext()) {
                Map.Entry<String, DiskEntry> eldest = dit.next();
                dit.remove();
                diskSize -= eldest.getValue().file.length();
                eldest.getValue().file.delete();
                leftDisk.add(SegmentBase.newSegment(eldest.getValue().sn, eldest.getKey()));
            }
        }
        Observer o = observer;
        if (o == null) return;
        for (SegmentBase seg : leftMemory) {
            o.onMemorySegmentRemoved(seg.getSN(), seg.getSegId());
        }
        for (SegmentBase seg : leftDisk) {
            o.onDiskSegmentRemoved(seg.getSN(), seg.getSegId());
        }
        o.onSegmentAdded(segId, segment);
    }

    private void writeToDisk(String segId, SegmentBase seg) {
        byte[] buf = seg.getBuffer();
        // A segment with no bytes, or larger than the whole disk limit, gets no file, so it leaves
        // the cache and the observer hears only onMemorySegmentRemoved for it.
        if (buf == null || buf.length > diskCacheSizeLimit) return;
        // An older file for the same id is dropped first so diskSize does not count it twice.
        DiskEntry old = disk.remove(segId);
        if (old != null) {
            diskSize -= old.file.length();
            old.file.delete();
        }
        // The file name joins the sequence number with the hex hash of the id.
        File file = new File(dir, seg.getSN() + "_" + Integer.toHexString(segId.hashCode()));
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Truncates any leftover file of the same name before writing.
            raf.setLength(0);
            raf.write(buf);
        } catch (IOException e) {
            Logger.w("write cached segment failed: " + e);
            file.delete();
            return;
        }
        disk.put(segId, new DiskEntry(seg.getSN(), file, seg.getContentType()));
        diskSize += buf.length;
    }

    public synchronized void removeSegment(long sn, String segId) {
        memory.remove(segId);
        DiskEntry entry = disk.remove(segId);
        if (entry != null) {
            diskSize -= entry.file.length();
            entry.file.delete();
        }
    }

    /**
     * True once the cache cannot take another segment without evicting one.
     */
    public synchronized boolean isFull() {
        if (diskCacheSizeLimit > 0) {
            // With a disk tier only the byte total decides; the memory count is not checked.
            return diskSize >= diskCacheSizeLimit;
        }
        return memory.size() >= memoryCacheCountLimit;
    }

    public synchronized void release() {
        memory.clear();
        for (DiskEntry entry : disk.values()) {
            entry.file.delete();
        }
        disk.clear();
        diskSize = 0;
        // File.delete removes only an empty directory, which is why the files are deleted first.
        if (dir != null) dir.delete();
    }
}
