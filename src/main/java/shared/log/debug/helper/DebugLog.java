package shared.log.debug.helper;

import com.orhanobut.logger.Logger;

/**
 * Finishes a debug line: appends the tail to the builder and logs it at debug level.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(StringBuilder sb, String tail) {
        Logger.d(sb.append(tail).toString());
    }
}
