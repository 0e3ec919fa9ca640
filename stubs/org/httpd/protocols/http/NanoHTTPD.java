// Stand-in for NanoHTTPD's org.httpd names, which no registry serves: an adapter that hands on to
// org.nanohttpd:nanohttpd 2.3.1.
package org.httpd.protocols.http;

/**
 * Stand-in for the NanoHTTPD 3.0 development line, which no registry serves. It hands everything
 * on to NanoHTTPD 2.3.1 (org.nanohttpd:nanohttpd), whose server, sessions and responses a subclass
 * inherits.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }
}
