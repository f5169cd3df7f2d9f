/*
 * Each call goes to logcat first, then appends one line of epoch milliseconds, tag and message to
 * the file at DeviceInfo.getLogFilePath(), followed for errors by the stack trace.
 */
package audio.logging;

import android.util.Log;

import app.device.DeviceInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes to Android's log and appends each line to the app's log file, which feedback attaches.
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        append(tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        append(tag, msg, throwable);
    }

    /**
     * Synchronized so lines written from several threads don't interleave in the file.
     */
    private static synchronized void append(String tag, String msg, Throwable throwable) {
        String path = DeviceInfo.getLogFilePath();
        if (null == path) {
            return;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(System.currentTimeMillis() + " " + tag + ": " + msg);
            if (null != throwable) {
                throwable.printStackTrace(writer);
            }
        } catch (IOException e) {
            // A write failure only becomes a logcat warning and isn't thrown to the caller.
            Log.w(tag, "log file not written", e);
        }
    }
}
