package com.galvilor.core.utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers for the local proxy.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /**
     * The origin of a URL (scheme, host and port, no path). The proxy keeps request paths as they
     * are, so origin location plus a proxied path gives back the source URL.
     */
    public static URL getLocation(URL url) {
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
