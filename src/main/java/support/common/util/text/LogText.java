package support.common.util.text;

/**
 * Text building for log lines.
 */
public final class LogText {

    private LogText() {
    }

    public static StringBuilder begin(String text) {
        return new StringBuilder(text);
    }
}
