// Stand-in for NanoHTTPD's org.httpd names, which no registry serves: an adapter that hands on to
// org.nanohttpd:nanohttpd 2.3.1.
package org.httpd.protocols.http.response;

/**
 * Stand-in for NanoHTTPD 3.0's response status: the same two members as 2.3.1's
 * Response.IStatus, which it extends so a status goes straight to 2.3.1's responses.
 */
public interface IStatus extends fi.iki.elonen.NanoHTTPD.Response.IStatus {

    @Override
    String getDescription();

    @Override
    int getRequestStatus();
}
