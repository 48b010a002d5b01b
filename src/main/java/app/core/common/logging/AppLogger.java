package app.core.common.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's log. Each line goes to logcat at once and is kept until flush() appends the kept lines
 * to logs/app_log.txt in the app's files. The app flushes when it goes to the background, when
 * it crashes, and where a screen asks for it.
 */
public class AppLogger {

    public enum LogLevel {INFO, ERROR, CRITICAL}

    private static AppLogger instance;

    private final Context context;
    private final List<String> pending = new ArrayList<>();

    private AppLogger(Context context) {
        this.context = context;
    }

    public static synchronized AppLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AppLogger(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** source names the writer: a tag, or any object (its class name is used). */
    public void log(String message, LogLevel level, Object source) {
        String tag = source == null ? "AppLogger" : source instanceof String ? (String) source : source.getClass().getSimpleName();
        Log.println(level == LogLevel.INFO ? Log.INFO : Log.ERROR, tag, String.valueOf(message));
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (pending) {
            pending.add(time + " " + level + " " + tag + ": " + message);
        }
    }

    public void logWithTag(String message, LogLevel level, String tag) {
        log(message, level, tag);
    }

    public void logMessage(String message, LogLevel level, String tag) {
        log(message, level, tag);
    }

    public void logWithContext(String message, LogLevel level, Context source) {
        log(message, level, source);
    }

    /** Records the crash under its id (the id the app also stores in prefs as "crash_id") and writes the log. */
    public void logCrash(Context context, Throwable throwable, Object source, String crashId) {
        log("crash " + crashId + ": " + Log.getStackTraceString(throwable), LogLevel.CRITICAL, source);
        flush();
    }

    public void onAppForeground() {
        log("app in foreground", LogLevel.INFO, "AppLogger");
    }

    public void onAppBackground() {
        log("app in background", LogLevel.INFO, "AppLogger");
        flush();
    }

    private File getLogFile() {
        File folder = new File(context.getFilesDir(), "logs");
        folder.mkdirs();
        return new File(folder, "app_log.txt");
    }

    /** Appends the kept lines to the log file; lines that could not be written are kept. */
    public void flush() {
        List<String> lines;
        synchronized (pending) {
            lines = new ArrayList<>(pending);
            pending.clear();
        }
        if (lines.isEmpty()) return;
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            for (String line : lines) writer.write(line + "\n");
        } catch (IOException e) {
            Log.w("AppLogger", "flush failed", e);
            synchronized (pending) {
                pending.addAll(0, lines);
            }
        }
    }
}
