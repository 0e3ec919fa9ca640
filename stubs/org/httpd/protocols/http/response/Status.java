// Stand-in for NanoHTTPD's org.httpd names, which no registry serves: an adapter that hands on to
// org.nanohttpd:nanohttpd 2.3.1.
package org.httpd.protocols.http.response;

/**
 * Stand-in for NanoHTTPD 3.0's status enum, with the statuses the local proxy answers with.
 */
public enum Status implements IStatus {
    OK(200, "OK"),
    NOT_FOUND(404, "Not Found"),
    BAD_GATEWAY(502, "Bad Gateway");

    private final int requestStatus;
    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    /** 2xx is OK, 404 stays 404, anything else from an origin is a bad gateway. */
    public static Status fromOrigin(int code) {
        if (code >= 200 && code < 300) return OK;
        return code == 404 ? NOT_FOUND : BAD_GATEWAY;
    }

    @Override
    public String getDescription() {
        return requestStatus + " " + description;
    }

    @Override
    public int getRequestStatus() {
        return requestStatus;
    }
}
