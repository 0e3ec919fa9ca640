/*
 * Supplies MP4 bytes to the local proxy piece by piece. A read at an offset maps to a fixed-length
 * piece. That piece is loaded through the scheduler of a connected tracker when one is set,
 * otherwise over HTTP, and the requested slice is copied into the caller's buffer.
 * fetchContentInfo has to succeed first: until then, unless stored info exists for the url, the
 * length is Integer.MIN_VALUE and every read reports end of stream. Before loading, a read may
 * sleep on waitLock while the player's buffer exceeds 15 seconds, and open wakes any such sleeping
 * reader.
 */
package com.galvilor.core.mp4;

import support.common.util.text.LogText;

import android.os.Handler;
import android.os.Looper;

import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.download.ProxyCacheUtils;
import com.galvilor.core.download.SourceInfo;
import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.piece.HttpPieceLoader;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.ContentInfo;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HybridMp4UrlSource implements Mp4UrlSource {

    /**
     * Replaced as a whole, never mutated, when fetchContentInfo succeeds.
     */
    private SourceInfo sourceInfo;
    private final SourceInfoStorage sourceInfoStorage;
    private Map<String, String> headers;
    private final P2pConfig p2pConfig;
    /**
     * Static, so all instances share one main-thread handler for querying the player interactor.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor used only for pausing reads; open notifies it to end a pause early.
     */
    private final Object waitLock = new Object();

    //  ---mp4 特有参数
    private volatile TrackerClient tracker;
    private long lastPieceIndex;
    //  ---mp4 特有参数

    public HybridMp4UrlSource(String url, P2pConfig p2pConfig) {
        this(url, SourceInfoStorageFactory.newEmptySourceInfoStorage(), p2pConfig);
    }

    public HybridMp4UrlSource(String url, SourceInfoStorage sourceInfoStorage, P2pConfig p2pConfig) {
        this(url, sourceInfoStorage, new EmptyHeadersInjector(), p2pConfig);
    }

    public HybridMp4UrlSource(String url, SourceInfoStorage sourceInfoStorage, HeaderInjector headerInjector, P2pConfig p2pConfig) {
        if (sourceInfoStorage == null) {
            throw new NullPointerException();
        }
        this.sourceInfoStorage = sourceInfoStorage;
        if (headerInjector == null)
            throw new NullPointerException();
        this.headers = headerInjector.addHeaders(url);
        SourceInfo sourceInfo = sourceInfoStorage.get(url);
        // Without stored info the length is Integer.MIN_VALUE, so readFromOffset treats every
        // offset as past the end until fetchContentInfo runs.
        this.sourceInfo = sourceInfo != null ? sourceInfo : new SourceInfo(url, Integer.MIN_VALUE, ProxyCacheUtils.getSupposablyMime(url));
        this.p2pConfig = p2pConfig;

        // mp4 时设置
        Piece.setPieceLength(p2pConfig.getPieceLengthForMp4());
    }

    @Override
    public void close() {
        Logger.w("HybridMp4UrlSource close");
    }

    @Override
    public void fetchContentInfo() {
        try {
            // Called with 5, 3000 and the mp4 headers. An IOException is only printed, leaving
            // sourceInfo and lastPieceIndex as they were.
            ContentInfo contentInfo = LogText.requestContentInfo(this.sourceInfo.url, 5, 3000, p2pConfig.getHttpHeadersForMp4());
            this.sourceInfo = new SourceInfo(this.sourceInfo.url, contentInfo.contentLength, contentInfo.mime);
            //  ---mp4 特有参数
            lastPieceIndex = (contentInfo.contentLength - 1) / p2pConfig.getPieceLengthForMp4();
            // The last piece index computed above is zero-based and covers the final byte. For
            // example, length 2500 with piece length 1000 gives 2499 / 1000 = 2. It is set
            // statically on TrackerClient, not per instance.
            TrackerClient.setEndSN(lastPieceIndex);
            //  ---mp4 特有参数
            sourceInfoStorage.put(this.sourceInfo.url, this.sourceInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMime() {
        return this.sourceInfo.mime;
    }

    @Override
    public SourceInfo getSourceInfo() {
        return this.sourceInfo;
    }

    @Override
    public String getUrl() {
        return this.sourceInfo.url;
    }

    @Override
    public long length() {
        return this.sourceInfo.length;
    }

    @Override
    public void open(long offset) {
        Logger.i("HybridMp4UrlSource open " + offset);
        synchronized (waitLock) {
            // Wakes any reader sleeping in readFromOffset so it does not wait out the buffer
            // delay; the offset itself is only logged.
            waitLock.notifyAll();
        }
    }

    @Override
    public int read(byte[] buffer) {
        // Logs and returns 0 without touching the buffer; the proxy reads through readFromOffset.
        Logger.e("Not implemented");
        return 0;
    }

    @Override
    public int readFromOffset(byte[] buffer, long offset) {
        Logger.i("HybridMp4UrlSource read from " + offset);
        // Reaching or passing the length is reported as -1, which ends the copy loop in
        // HttpSourceReader.
        if (offset >= length()) {
            Logger.i("HybridUrlSource read end ");
            return -1;
        }

        long waitTimeMs = 0;
        // The buffered duration is queried on the main thread by posting a task and waiting at
        // most 100 ms. On timeout, failure or interruption, waitTimeMs stays 0 and no pause
        // follows.
        if (p2pConfig.getPlayerInteractor() != null) {
            FutureTask<Long> futureTask = new FutureTask<>(new Callable<Long>() {
                @Override
                public Long call() {
                    return p2pConfig.getPlayerInteractor().onBufferedDuration();
                }
            });
            try {
                mainHandler.post(futureTask);
                waitTimeMs = futureTask.get(100, TimeUnit.MILLISECONDS);
                Logger.i("onBufferedDuration: " + waitTimeMs);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Only buffer beyond 15 seconds is waited out. For example, 20000 ms buffered gives a 5000
        // ms wait, which open can cut short.
        if (waitTimeMs > 15000) {
            waitTimeMs = waitTimeMs - 15000;
            Logger.i("load piece wait timeout " + waitTimeMs);
            try {
                synchronized (waitLock) {
                    waitLock.wait(waitTimeMs);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // As below: interruption is reported as end of stream.
                return -1;
            }
        }

        // Last byte the caller's buffer can hold. A 4096-byte buffer at offset 1000 ends at 5095.
        long readLastPos = buffer.length + offset - 1;  // 应该读到的结尾位置
        long pieceIndex = Piece.getPieceIndexByStartByte(offset);
        Piece piece = new Piece(pieceIndex);

        // Once configured, the mp4 headers replace the injected headers, and the field keeps them
        // for later reads.
        if (p2pConfig.getHttpHeadersForMp4() != null) {
            headers = p2pConfig.getHttpHeadersForMp4();
        }
        try {

            // 使用p2p下载优质源首先要等待1200ms
            if (p2pConfig.isWaitForPeer() && pieceIndex == 0 && (tracker == null || !tracker.isConnected())) {
                // For piece 0, when waiting for peers is enabled and no tracker is connected, the
                // read pauses up to 1200 ms before loadPiece checks the tracker again. open can
                // end the pause early.
                synchronized (waitLock) {
                    waitLock.wait(1200);
                }
            }
            piece = loadPiece(piece, headers);
        } catch (InterruptedException e) {
            return -1;
        } catch (IOException e) {
            // Load failures leave this method as an undeclared ProxyCacheException.
            throw sneakyThrow(new ProxyCacheException("HybridUrlSource load piece failed"));
        }

        // Copies up to the piece end or the buffer end, whichever comes first. With piece
        // 1000-1999, offset 1500 and a 4096-byte buffer, len is 1999, readBuffer gets 500 and 999,
        // and 500 is returned.
        long len = Math.min(piece.getEndByte(), readLastPos);
        piece.readBuffer((int) (offset - piece.getStartByte()), (int) (len - piece.getStartByte()), buffer);
        return (int) (len - offset + 1);
    }

    /**
     * Prefers the connected tracker's scheduler. It falls back to a blocking HTTP load when no
     * tracker is connected or the scheduler returns null, and a null HTTP result becomes an
     * IOException.
     */
    private Piece loadPiece(Piece piece, Map<String, String> headers) throws IOException, InterruptedException {
        if (tracker != null && tracker.isConnected()) {
            Logger.i("scheduler loadPiece " + piece.getPieceId() + " range "
                    + piece.getStartByte() + "-" + piece.getEndByte());
            Piece loaded = tracker.getScheduler().loadPiece(piece, headers);
            if (loaded != null)
                return loaded;
            else
                Logger.w("Mp4Scheduler loadPiece null segId " + piece.getPieceId());
        }
        Logger.i("HybridMp4UrlSource loadPiece " + piece.getPieceId()
                + " range " + piece.getStartByte() + "-"
                + piece.getEndByte());
        piece = HttpPieceLoader.loadPieceSync(piece, headers);
        if (piece == null) {
            throw new IOException("PieceHttpLoader loadPieceSync failed");
        }
        return piece;
    }

    /**
     * The field is volatile so proxy threads see a tracker set from another thread; null makes
     * every load go over HTTP.
     */
    public void setTracker(TrackerClient tracker) {
        this.tracker = tracker;
    }

    @Override
    public String toString() {
        return "HybridMp4UrlSource{sourceInfo='" + sourceInfo
                + "}";
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
