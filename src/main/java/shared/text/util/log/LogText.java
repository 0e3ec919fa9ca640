package shared.text.util.log;

/**
 * Text building for log lines.
 */
public final class LogText {

    private LogText() {
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }

    public static String of(String text, Object value) {
        return text + value;
    }
}
