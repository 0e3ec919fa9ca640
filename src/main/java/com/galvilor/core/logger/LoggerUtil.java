/*
 * Configures the global Logger. Each call clears all adapters and stores the level and the enabled
 * flag in static fields. It then installs either a console adapter filtered through
 * LevelLogStrategy, optionally followed by a CSV disk adapter, or a silent adapter that drops
 * everything. The static getters only read those fields, so they reflect the most recent
 * createLogger call.
 */
package com.galvilor.core.logger;

import android.os.Environment;
import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class LoggerUtil {

    private static int logLevel;
    private static boolean enabled;

    public static void createLogger(boolean enabled, boolean saveToDisk, int level) {
        // Clearing first keeps repeated calls from stacking duplicate adapters.
        Logger.clearLogAdapters();
        logLevel = level;
        LoggerUtil.enabled = enabled;
        if (enabled) {
            PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)  // (Optional) Whether to show thread info or not
                    .methodCount(5)         // (Optional) How many method line to show
                    .methodOffset(5)        // (Optional) Hides internal method calls up to offset
                    .logStrategy(new LevelLogStrategy(level))  // 使用自定义日志级别
                    .tag("P2P")   // (Optional) Global tag for every log
                    .build();

            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));

            if (saveToDisk) {
                // Only the console adapter exists at this point, so this message is not written to
                // disk.
                Logger.i("Save logs to disk to " + Environment.getExternalStorageDirectory().getAbsolutePath());
                CsvFormatStrategy csvFormatStrategy = CsvFormatStrategy.newBuilder()
                        .tag("P2P")
                        .build();
                Logger.addLogAdapter(new DiskLogAdapter(csvFormatStrategy));
            }
        } else {
            Logger.addLogAdapter(new SilentLogAdapter());
        }
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean isDebug() {
        // True only when logging is enabled and the level is DEBUG or lower. Level VERBOSE (2)
        // gives true; INFO (4) gives false.
        return enabled && logLevel <= Log.DEBUG;
    }

    public static boolean isOpen() {
        return enabled;
    }
}
