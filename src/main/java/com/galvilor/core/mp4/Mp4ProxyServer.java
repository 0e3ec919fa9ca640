package com.galvilor.core.mp4;

import android.content.Context;

import com.galvilor.core.download.Config;
import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.download.ProxyCacheUtils;
import com.galvilor.core.download.file.DiskUsage;
import com.galvilor.core.download.file.TotalSizeLruDiskUsage;
import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.utils.IgnoreHostProxySelector;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Http server to serve cache
 */
public class Mp4ProxyServer {

    /**
     * Loopback address, so only clients on the same device can reach the server.
     */
    private final static String PROXY_HOST = "127.0.0.1";

    /**
     * Serializes creation of clients with shutdownClients so an entry cannot be added while the
     * map is being cleared.
     */
    private final Object lock = new Object();
    private final ExecutorService executor;
    /**
     * Holds at most one entry, a rule getRequestClients enforces.
     */
    private final Map<String, Mp4RequestClients> clientsByUrl = new ConcurrentHashMap<>();
    private final Pinger pinger;
    private final ServerSocket serverSocket;
    private final int port;
    private final Thread serverThread;
    private final Config config;
    private final P2pConfig p2pConfig;
    /**
     * Written by getProxyUrl and read on pool threads, hence volatile. Requests for any other url
     * are rejected.
     */
    private volatile String currentUrl;
    private volatile Mp4UrlSource currentSource;

    public Config getConfig() {
        return config;
    }

    public int getPort() {
        return port;
    }

    public String getProxyUrl(String url, Mp4UrlSource source) {
        return getProxyUrl(url, true, source);
    }

    /**
     * Clients are stopped first so running transfers see their stop flag. Interrupting the thread
     * alone does not unblock accept; closing the server socket makes accept throw and ends the
     * loop. executor.shutdown lets running tasks finish but accepts no new ones.
     */
    public void shutdown() {
        Logger.i("Shutdown proxy server");
        shutdownClients();
        config.sourceInfoStorage.release();
        serverThread.interrupt();
        try {
            if (!serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            logError(new ProxyCacheException("Error shutting down proxy server", e));
        }
        executor.shutdown();
    }

    /**
     * Shuts input, then output, then closes, each step in its own try so one failure does not skip
     * the rest. A SocketException on input means the client already closed.
     */
    private void releaseSocket(Socket socket) {
        if (LoggerUtil.isDebug()) {
            Logger.d("releaseSocket");
        }
        try {
            if (!socket.isInputShutdown()) {
                socket.shutdownInput();
            }
        }
        catch (SocketException e) {
            if (LoggerUtil.isDebug()) {
                Logger.d("Releasing input stream Socket is closed by client.");
            }
        }
        catch (IOException e) {
            logError(new ProxyCacheException("Error closing socket input stream", e));
        }
        try {
            if (!socket.isOutputShutdown()) {
                socket.shutdownOutput();
            }
        }
        catch (IOException e) {
            // Failing here is expected when the client disconnected first, so it is only a
            // warning.
            Logger.w("Failed to close socket on proxy side: {}. It seems client have already closed connection.", e.getMessage());
        }
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
        }
        catch (IOException e) {
            logError(new ProxyCacheException("Error closing socket", e));
        }
    }

    public void shutdownClients() {
        synchronized (lock) {
            for (Mp4RequestClients clients : clientsByUrl.values()) {
                clients.shutdown();
            }
            clientsByUrl.clear();
        }
    }

    public static final class Builder {

        /**
         * Defaults are persistent source info storage, a 512 MiB LRU disk limit (536870912 bytes),
         * no extra headers and port 0, which lets the system choose a free port.
         */
        public Builder(Context context) {
            this.sourceInfoStorage = SourceInfoStorageFactory.newSourceInfoStorage(context);
            this.diskUsage = new TotalSizeLruDiskUsage(512 * 1024 * 1024);
            this.headerInjector = new EmptyHeadersInjector();
            this.localPort = 0;
        }

        private SourceInfoStorage sourceInfoStorage;
        private DiskUsage diskUsage;
        private HeaderInjector headerInjector;
        private int localPort;

        public Mp4ProxyServer build(P2pConfig p2pConfig) {
            Config config = buildConfig();
            return new Mp4ProxyServer(config, p2pConfig);
        }

        public Builder diskUsage(DiskUsage diskUsage) {
            if (diskUsage == null)
                throw new NullPointerException();
            this.diskUsage = diskUsage;
            return this;
        }

        public Builder headerInjector(HeaderInjector headerInjector) {
            if(headerInjector == null)
                throw new NullPointerException();
            this.headerInjector = headerInjector;
            return this;
        }

        public Builder localPort(int localPort) {
            this.localPort = localPort;
            return this;
        }

        /**
         * Replaces any diskUsage set earlier; whichever of diskUsage and maxCacheSize is called
         * last wins.
         */
        public Builder maxCacheSize(long maxSize) {
            this.diskUsage = new TotalSizeLruDiskUsage(maxSize);
            return this;
        }

        private Config buildConfig() {
            return new Config(null,
                    null,
                    diskUsage,
                    sourceInfoStorage,
                    headerInjector, localPort);
        }
    }

    public Mp4ProxyServer(Context context, P2pConfig p2pConfig) {
        this(new Builder(context).buildConfig(), p2pConfig);
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri, Mp4UrlSource source) {
        this.currentUrl = url;
        this.currentSource = source;
        if (pinger.check(3, 70)) {
            return String.format(Locale.US, "http://%s:%d/%s", PROXY_HOST, port, ProxyCacheUtils.encode(url));
        }
        return url;
    }

    private Mp4ProxyServer(Config config, P2pConfig p2pConfig) {
        // 固定线程数的线程池
        this.executor = Executors.newFixedThreadPool(8);
        if (config == null) {
            throw new NullPointerException();
        }
        this.config = config;
        this.p2pConfig = p2pConfig;
        try {
            InetAddress inetAddress = InetAddress.getByName(PROXY_HOST);
            // 代理服务器socket，绑定locaghost
            this.serverSocket = new ServerSocket(config.localPort, 8, inetAddress);
            // Read back from the socket because a configured 0 means the system chose the port.
            this.port = serverSocket.getLocalPort();
            // 用本地地址增加禁用代理 相当于把本地服务器排除在代理之外
            IgnoreHostProxySelector.install(PROXY_HOST, port);
            // 根据指定数量的计数创建一个同步工具类
            CountDownLatch startSignal = new CountDownLatch(1);
            this.serverThread = new Thread(new WaitRequestsRunnable(startSignal));
            this.serverThread.start();
            // Waits until the accept thread is running. Connections arriving before accept is
            // entered are still queued by the bound socket, so the ping below can succeed.
            startSignal.await(); // freeze thread, wait for server starts
            this.pinger = new Pinger(PROXY_HOST, port);  // 用于服务器测试
            Logger.i("PROXY_HOST " + PROXY_HOST + " port " + port);
            Logger.i("Proxy cache server started. Is it alive? " + pinger.check(3, 70));
        } catch (IOException | InterruptedException e) {
            // On failure the pool is stopped, and the checked exception is wrapped in an
            // IllegalStateException so construction fails unchecked.
            executor.shutdown();
            throw new IllegalStateException("Error starting local proxy server", e);
        }
    }

    // 等待客户端连接的方法
    private void acceptConnections() {
        try {
            // Ends on interrupt or when accept throws, which happens after shutdown closes the
            // socket; that exception is logged.
            while (!Thread.currentThread().isInterrupted()) {
                Socket socket = serverSocket.accept();
                if (LoggerUtil.isDebug()) {
                    Logger.d("Accept new socket " + socket);
                }
                // Each connection runs on the pool; beyond 8 concurrent sockets, tasks wait in the
                // pool's queue.
                executor.submit(new SocketProcessorRunnable(socket));
            }
        } catch (IOException e) {
            logError(new ProxyCacheException("Error during waiting connection", e));
        }
    }

    private void processSocket(Socket socket) {
        if (LoggerUtil.isDebug()) {
            Logger.d("processSocket");
        }
        try {
            // 读取请求
            GetRequest request = GetRequest.read(socket.getInputStream());
            if (LoggerUtil.isDebug()) {
                Logger.d("Request to cache proxy:" + request);
            }
            // 请求的url就是解码默认编码
            String url = ProxyCacheUtils.decode(request.uri);
            // 判断ping的服务器的状态
            if (pinger.isPingRequest(url)) {
                Logger.i("isPingRequest " + url);
                // 响应ping
                pinger.respond(socket);
            } else {
                // Only the url last passed to getProxyUrl is served. Any other path raises
                // IOException, which is logged below, and the socket is still released.
                if (!url.equals(currentUrl)) {
                    throw new IOException("request " + url + " is not equal to currentUrl");
                }
                getRequestClients(url).processRequest(request, socket);
            }
        } catch (SocketException e) {
            // SocketException is a subclass of IOException, so it has to be caught first. It is
            // treated as a client disconnect and logged only in debug.
            if (LoggerUtil.isDebug()) {
                Logger.d("Closing socket Socket is closed by client.");
            }
        } catch (ProxyCacheException | IOException e) {
            e.printStackTrace();
            logError(new ProxyCacheException("Error processing request", e));
        } finally {
            // Runs for pings, served requests and failures alike.
            releaseSocket(socket);
        }
    }

    /**
     * Creates the clients for a url on its first request, using the currentSource at that moment
     * and the mp4 piece length. Later requests for the same url reuse that instance.
     */
    private Mp4RequestClients getRequestClients(String url) {
        synchronized (lock) {
            Mp4RequestClients clients = clientsByUrl.get(url);
            if (clients == null) {
                clients = new Mp4RequestClients(url, config, currentSource, p2pConfig.getPieceLengthForMp4());
                clientsByUrl.put(url, clients);
                // The map is meant to hold a single url; a second distinct url raises
                // IllegalStateException and is not kept.
                if (clientsByUrl.size() > 1) {
                    clientsByUrl.remove(url);
                    throw new IllegalStateException("Mp4 clients more than 1");
                }
            }
            return clients;
        }
    }

    private void logError(Throwable e) {
        Logger.w("Mp4ProxyServer error", e);
    }

    // 等待请求任务
    private final class WaitRequestsRunnable implements Runnable {

        private final CountDownLatch startSignal;

        // 构造
        public WaitRequestsRunnable(CountDownLatch startSignal) {
            this.startSignal = startSignal;
        }

        @Override
        public void run() {
            // Counted down before blocking in accept so the constructor can continue.
            startSignal.countDown(); // 计数减一
            // 等待连接
            acceptConnections();
        }
    }

    // socket连接的处理任务
    private final class SocketProcessorRunnable implements Runnable {

        private final Socket socket;

        public SocketProcessorRunnable(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // Runs on a pool thread, so several sockets, for example ranged requests from one
            // player, are handled at once.
            processSocket(socket);
        }
    }
}
