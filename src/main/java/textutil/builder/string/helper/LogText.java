package textutil.builder.string.helper;

/**
 * Text building for log lines and wire text (a Range header value, a reject reason).
 */
public final class LogText {

    private LogText() {
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String text, Object value) {
        return text + value;
    }
}
