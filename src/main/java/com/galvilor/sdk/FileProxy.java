/*
 * Downloads one file at a time into a disk cache, using either a plain HTTP source or a hybrid
 * source that can also fetch over peer-to-peer, and holds the single shared instance. downloadFile
 * either resumes the current download of the same URL, or stops P2P, builds the cache setup, and
 * blocks while a pool thread fetches the source's content info. It then checks length and range
 * support, replaces the FileDownloader, and queues InitTrackerRunnable to attach a tracker to
 * hybrid sources in the background. Listeners live in a list handed to every new downloader and
 * are also registered on the current one. The stops counter, shared under this object's lock with
 * stopP2p, discards trackers whose task was queued before a stop.
 */
package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.download.Config;
import com.galvilor.core.download.DownloadInfo;
import com.galvilor.core.download.FileDownloadListener;
import com.galvilor.core.download.FileDownloader;
import com.galvilor.core.download.FileHybridUrlSource;
import com.galvilor.core.download.HttpUrlSource;
import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.download.SourceInfo;
import com.galvilor.core.download.StorageUtils;
import com.galvilor.core.download.UrlSource;
import com.galvilor.core.download.file.FileCache;
import com.galvilor.core.download.file.FileNameGenerator;
import com.galvilor.core.download.file.Md5FileNameGenerator;
import com.galvilor.core.download.file.TotalSizeLruDiskUsage;
import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class FileProxy implements Proxy {

    private FileDownloader fileDownloader;
    /**
     * Copy-on-write, so listeners can be added while it is being iterated; the same list is given
     * to each new FileDownloader, which keeps listeners across downloads.
     */
    private final List<FileDownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final String token;
    private P2pConfig config;
    private volatile TrackerClient tracker;
    /** Counts stopP2p calls, so a tracker task queued before a stop installs no tracker after it. */
    private volatile int stops;
    private volatile String fileId;
    private volatile P2pStatisticsListener p2pStatisticsListener;
    private Context context;
    /**
     * Set by pause and cleared when downloadFile resumes the current download.
     */
    private boolean paused;
    private static FileProxy singleton;

    private FileProxy(Context context, String token, P2pConfig config) {
        this.token = token;
        this.config = config;
        this.context = context;
    }

    public static FileProxy init(Context context, String token, P2pConfig config) {
        // After the first call the arguments are ignored and the existing instance is returned;
        // use setConfig to replace the configuration.
        if (singleton != null) {
            return singleton;
        }
        singleton = new FileProxy(context, token, config);
        return singleton;
    }

    public static FileProxy getInstance() {
        if (singleton == null) {
            // Only logs; callers still receive null if init was never called.
            Logger.wtf("FileProxy is not initialized!");
        }
        return singleton;
    }

    public void setConfig(P2pConfig config) {
        this.config = config;
    }

    @Override
    public boolean isServerRunning() {
        // Files are not served through a local HTTP server.
        return false;
    }

    @Override
    public String getMediaType() {
        return "file";
    }

    @Override
    public int startLocalServer(Context ctx) {
        // Returns 0, a non-negative value, since no server is started.
        return 0;
    }

    public boolean isDownloadingUrl(String url) {
        if (fileDownloader == null) {
            return false;
        }
        // True only while a downloader is active and its source URL string equals url exactly.
        return fileDownloader.isDownloading() && url.equals(fileDownloader.getSourceInfo().url);
    }

    public boolean isDownloading() {
        return fileDownloader != null && fileDownloader.isDownloading();
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        if (fileDownloader == null) {
            return;
        }
        // paused is set only if there is a downloader to pause.
        fileDownloader.pause();
        paused = true;
    }

    public boolean deleteFile(File file){
        if (file.exists()) {
            Logger.w("delete file "+file);
            return file.delete();
        } else {
            // If the finished file is absent, the in-progress sibling with a .download suffix is
            // tried, so video.mp4 becomes video.mp4.download; false when neither exists.
            File downloadingFile = new File(file.getParentFile(), file.getName()+".download");
            if (downloadingFile.exists()) {
                Logger.w("delete file "+downloadingFile);
                return downloadingFile.delete();
            }
            return false;
        }
    }

    public DownloadInfo downloadFile(URL url, String fileId, String channelId, boolean isCdnUrl, File saveDir) {
        try {
            // Resume path: the same URL is still downloading, so it is restarted in place without
            // stopping P2P or rebuilding the source.
            if (fileDownloader != null && fileDownloader.getSourceInfo().url.equals(url.toString()) && fileDownloader.isDownloading()) {
                Logger.i("Resume download "+url);
                fileDownloader.start();
                paused = false;
                SourceInfo sourceInfo = fileDownloader.getSourceInfo();
                File cacheFile = fileDownloader.getCacheFile();
                boolean cached = fileDownloader.isCached();
                // The two boolean flags are always opposite here, both taken from isCached.
                return new DownloadInfo(sourceInfo.length, sourceInfo.url, cacheFile.getName(), cacheFile, cached, !cached, sourceInfo.mime);
            }
            // Bumps stops, so an InitTrackerRunnable still queued for an earlier download discards
            // its tracker.
            stopP2p();
            File cacheRoot;
            // The cache directory is chosen in this order: saveDir, then the configured file cache
            // directory, then the app's individual cache directory.
            if (saveDir != null) {
                cacheRoot = saveDir;
            } else {
                if (config.getFileCacheDirectory() != null) {
                    cacheRoot = config.getFileCacheDirectory();
                } else {
                    cacheRoot = StorageUtils.getIndividualCacheDirectory(context);
                }
            }
            if (LoggerUtil.isDebug()) Logger.d("downloadFile cacheRoot "+cacheRoot);
            FileNameGenerator fileNameGenerator = new FileNameGenerator() {
                @Override
                public String generate(String url) {
                    // The cache file is named after fileId, unless fileId equals the URL itself,
                    // in which case Md5FileNameGenerator names it.
                    return fileId.equals(url) ? new Md5FileNameGenerator().generate(url) : fileId;
                }
            };
            TotalSizeLruDiskUsage diskUsage = new TotalSizeLruDiskUsage(config.getMaxBufferSize()); // 设置pool为cache大小
            SourceInfoStorage sourceInfoStorage = SourceInfoStorageFactory.newEmptySourceInfoStorage();
            HeaderInjector headerInjector;
            if (config.getHttpHeadersForFile() != null) {
                headerInjector = new HeaderInjector() {
                    @Override
                    public Map<String, String> addHeaders(String url) {
                        // This reads the proxy's config field at each call, so headers set through
                        // a later setConfig are picked up.
                        return config.getHttpHeadersForFile();
                    }
                };
            } else {
                headerInjector = new EmptyHeadersInjector();
            }
            Config proxyConfig = new Config(cacheRoot, fileNameGenerator, diskUsage, sourceInfoStorage, headerInjector, 0);

            UrlSource source;
            // The hybrid source is used only for a CDN URL with P2P enabled, and only it later
            // gets a tracker, because InitTrackerRunnable checks the source type.
            if (isCdnUrl && config.isP2pEnabled()) {
                source = new FileHybridUrlSource(url.toString(), proxyConfig.sourceInfoStorage, proxyConfig.headerInjector, config);
            } else {
                source = new HttpUrlSource(url.toString(), proxyConfig.sourceInfoStorage, proxyConfig.headerInjector);
            }
            FileCache cache = new FileCache(proxyConfig.generateCacheFile(url.toString()), proxyConfig.diskUsage);

            // 通过线程池启用任务
            CountDownLatch latch = new CountDownLatch(1);
            WaiContentInfoRunnable waiContentInfoRunnable = new WaiContentInfoRunnable(latch, source);
            FixedThreadPool.getInstance().execute(waiContentInfoRunnable);
            // await blocks the caller until the latch handed to the task reaches zero; an
            // InterruptedException goes to the catch below and is rethrown unchanged.
            latch.await();

            // A length of 0 or -1, or a server that does not accept ranges, aborts the download
            // with a ProxyCacheException.
            if (source.length() <= 0 || !source.getSourceInfo().isRangeAccepted) {
                Logger.e("source " + source + " fetch content info failed");
                throw new ProxyCacheException("source " + source + " fetch content info failed");
            }

            // A file larger than the maximum buffer size is rejected; with a 500 MB limit, a 600
            // MB file fails here.
            if (source.length() > config.getMaxBufferSize()) {
                Logger.e("source " + source + " length < disk cache limit");
                throw new ProxyCacheException("source " + source + " length < disk cache limit");
            }
            Logger.i("source content info: "+source);

            // Piece receives the new source info before the downloader is created.
            Piece.setSourceInfo(source.getSourceInfo());

            // The previous downloader, for another URL or no longer downloading, is shut down
            // before it is replaced.
            if (fileDownloader != null) fileDownloader.shutdown();
            fileDownloader = new FileDownloader(source, cache, proxyConfig, config, listeners);

            if (fileDownloader.isCached()) {  // 已经缓存
                // An already cached file is returned at once: the downloader is not started and no
                // tracker task is queued.
                return new DownloadInfo(source.length(), source.getUrl(), fileNameGenerator.generate(source.getUrl()), fileDownloader.getCacheFile(), true, false, source.getSourceInfo().mime);
            } else {
                fileDownloader.start();
            }
            // 启动tracker
            FixedThreadPool.getInstance().execute(new InitTrackerRunnable(source, channelId));

            return new DownloadInfo(source.length(), source.getUrl(), fileNameGenerator.generate(source.getUrl()), fileDownloader.getCacheFile(), false, true, source.getSourceInfo().mime);
        } catch (Throwable thrown) {
            // Checked exceptions such as ProxyCacheException and InterruptedException propagate as
            // they are, without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public void registerDownloadListener(FileDownloadListener listener) {
        // Added for downloaders created later and for the current one; the list does not reject
        // duplicates.
        listeners.add(listener);
        if (fileDownloader != null) {
            fileDownloader.registerDownloadListener(listener);
        }
    }

    public void unregisterDownloadListener(FileDownloadListener listener) {
        listeners.remove(listener);
        if (fileDownloader != null) {
            fileDownloader.unregisterDownloadListener(listener);
        }
    }

    @Override
    public void addP2pStatisticsListener(P2pStatisticsListener p2pStatisticsListener) {
        // Kept so that trackers built later by initTrackerClient receive it.
        this.p2pStatisticsListener = p2pStatisticsListener;
        if (tracker != null) {
            tracker.setP2pListener(p2pStatisticsListener);
        }
    }

    @Override
    public boolean isConnected() {
        return tracker != null && tracker.isConnected();
    }

    @Override
    public String getPeerId() {
        if (tracker != null && tracker.getPeerId() != null) {
            return tracker.getPeerId();
        } else {
            return "";
        }
    }

    @Override
    public String getProxyUrl(URL url, String videoId) {
        // File downloads have no proxy URL to rewrite.
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean restartP2p(Context context, URL url) {
        Logger.w("FileProxy restartP2p");
        // Returns false when there is no download or the URL is the current one; otherwise it only
        // stops P2P and starts no new download.
        if (fileDownloader == null) {
            return false;
        } else if (url.toString().equals(fileDownloader.getSourceInfo().url)) {
            return false;
        }
        stopP2p();
        return true;
    }

    @Override
    public void shutdown() {
        Logger.w("FileProxy shutdown");
        // P2P is stopped before the downloader; clearing the field makes isDownloading report
        // false afterwards.
        stopP2p();
        if (fileDownloader == null) {
            return;
        }
        fileDownloader.shutdown();
        fileDownloader = null;
    }

    @Override
    public synchronized void stopP2p() {
        // Incremented on every call, with or without a tracker, so any InitTrackerRunnable
        // constructed earlier discards its result.
        stops++;
        if (tracker != null) {
            Logger.i("FileProxy stop p2p");
            tracker.stopP2p();
            tracker = null;
        }
    }

    /**
     * Runs on a pool thread without the lock; returns null when building the channel id throws or
     * yields null, and the tracker is created with the HLS and HEVC flags off.
     */
    private TrackerClient initTrackerClient(String url, String channelId) {
        Logger.i("Init tracker");
        String trackerChannelId;
        try {
            trackerChannelId = UtilFunc.getChannelIdFile(url, config.getWsSignalerAddr(), DataChannel.DC_VERSION, channelId, token, config.getPieceLengthForFile());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (trackerChannelId == null) {
            return null;
        }
        TrackerClient tracker = new TrackerClient(token, trackerChannelId, config, p2pStatisticsListener, P2pEngine.natType.toString(), getMediaType(), false, false);
        tracker.doChannelReq();
        return tracker;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final class InitTrackerRunnable implements Runnable {

        private final UrlSource source;
        private final String channelId;
        private final int stopsAtStart;

        public InitTrackerRunnable(UrlSource source, String channelId) {
            this.source = source;
            this.channelId = channelId;
            // Captured on the caller's thread, after the stopP2p at the start of downloadFile, so
            // only later stops invalidate this task.
            this.stopsAtStart = stops;
        }

        @Override
        public void run() {
            if (source instanceof FileHybridUrlSource) {
                // The tracker is built and its channel request sent outside the lock, so stopP2p
                // is not blocked during that work.
                TrackerClient trackerClient = initTrackerClient(source.getUrl(), channelId);
                synchronized (FileProxy.this) {
                    // Stopped since this task was queued: shut down, restarted or replaced.
                    if (stopsAtStart != stops) {
                        // A tracker built for a stopped download is shut down at once rather than
                        // left running unreferenced.
                        if (trackerClient != null) trackerClient.stopP2p();
                        return;
                    }
                    tracker = trackerClient;
                }
                ((FileHybridUrlSource) source).setTracker(trackerClient);
            }
        }
    }

}
