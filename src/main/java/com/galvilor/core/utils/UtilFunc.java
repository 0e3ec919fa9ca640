package com.galvilor.core.utils;

/**
 * Small checks and byte helpers shared by the schedulers and the data channel.
 */
public final class UtilFunc {

    private UtilFunc() {
    }

    /**
     * Plausibility check on a media body: an empty body is useless data.
     */
    public static boolean isVideoContentType(int length) {
        return length > 0;
    }

    /**
     * A media body must be plausible by length and must not be a text, JSON, XML or playlist reply
     * (an error page, for example). A missing content type is accepted.
     */
    public static boolean isVideoContentType(String contentType, int length) {
        if (!isVideoContentType(length)) {
            return false;
        }
        if (contentType == null) {
            return true;
        }
        String type = contentType.toLowerCase();
        return !(type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("mpegurl"));
    }

    /**
     * Returns a followed by b.
     */
    public static byte[] mergeBytes(byte[] a, byte[] b) {
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }
}
