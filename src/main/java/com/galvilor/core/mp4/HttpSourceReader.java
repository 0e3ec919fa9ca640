/*
 * Answers one proxied GET request on a socket. It writes an HTTP status line and headers built
 * from the source's length and mime type, then copies the source's bytes from the requested
 * offset. Copying stops when the source reports end of data or when shutdown sets the stop flag.
 * processRequest and shutdown can run on different threads and share only the volatile stopped
 * flag for ending the copy. Any failure, checked or not, leaves processRequest as thrown.
 */
package com.galvilor.core.mp4;

import android.text.TextUtils;

import com.galvilor.core.logger.LoggerUtil;
import com.orhanobut.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

public class HttpSourceReader {

    private final int bufferSize;
    private final Object lock = new Object();
    private volatile boolean stopped;
    private final Mp4UrlSource source;


    public HttpSourceReader(Mp4UrlSource source, int bufferSize) {
        this.source = source;
        this.bufferSize = bufferSize;
    }

    private String format(String pattern, Object... args) {
        return String.format(Locale.US, pattern, args);
    }

    public void processRequest(GetRequest request, Socket socket) {
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String mime = source.getMime();
            boolean mimeKnown = !TextUtils.isEmpty(mime);
            long length = source.length();
            boolean lengthKnown = length >= 0;
            // For a partial request the body is the tail starting at rangeOffset. For example,
            // length 1000 and rangeOffset 400 give Content-Length 600 and Content-Range bytes
            // 400-999/1000.
            long contentLength = request.partial ? length - request.rangeOffset : length;
            boolean addRange = lengthKnown && request.partial;
            String headers = (request.partial ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Accept-Ranges: bytes\r\n"
                    + (lengthKnown ? format("Content-Length: %d\r\n", contentLength) : "")
                    + (addRange ? format("Content-Range: bytes %d-%d/%d\r\n", request.rangeOffset, length - 1, length) : "")
                    + (mimeKnown ? format("Content-Type: %s\r\n", mime) : "")
                    + "\r\n";
            out.write(headers.getBytes("UTF-8"));
            long offset = request.rangeOffset;

                // Read the http response body

                byte[] buffer = new byte[bufferSize];

                    // Positions the source before reading. Each read then passes the running
                    // offset explicitly.
                    source.open(offset);
                int readBytes;
                while ((readBytes = source.readFromOffset(buffer, offset)) != -1) {
                    // The flag is checked after a read returns, so a chunk read after shutdown is
                    // discarded instead of written.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, readBytes);
                    offset += readBytes;
                }
                // The buffered stream may still hold the headers and the last chunk until this
                // flush.
                out.flush();

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void shutdown() {
        synchronized (lock) {
            if (LoggerUtil.isDebug()) {
                Logger.d("Shutdown proxy for " + source);
            }
            stopped = true;
        }
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
