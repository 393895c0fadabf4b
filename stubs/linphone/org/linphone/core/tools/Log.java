// Stands in for the Linphone SDK (org.linphone...): plain Java, no network or audio; part of this project's stand-ins.
package org.linphone.core.tools;

import org.linphone.core.Core;
import org.linphone.core.LogCollectionState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The engine's log: the arguments are joined into one message (a Throwable adds its stack trace), written to logcat
 * and, while log collection is on, appended to {@code <path>/<prefix>.log}.
 */
public final class Log {
    private static final String TAG = "Linphone";

    private Log() {
    }

    public static void d(Object... objects) {
        log(android.util.Log.DEBUG, "DEBUG", objects);
    }

    public static void i(Object... objects) {
        log(android.util.Log.INFO, "MESSAGE", objects);
    }

    public static void w(Object... objects) {
        log(android.util.Log.WARN, "WARNING", objects);
    }

    public static void e(Object... objects) {
        log(android.util.Log.ERROR, "ERROR", objects);
    }

    public static void f(Object... objects) {
        log(android.util.Log.ASSERT, "FATAL", objects);
    }

    private static void log(int priority, String level, Object... objects) {
        StringBuilder message = new StringBuilder();
        for (Object object : objects) {
            if (object instanceof Throwable) {
                StringWriter trace = new StringWriter();
                ((Throwable) object).printStackTrace(new PrintWriter(trace));
                message.append(trace);
            } else {
                message.append(object);
            }
        }
        android.util.Log.println(priority, TAG, message.toString());
        collect(level, message.toString());
    }

    private static synchronized void collect(String level, String message) {
        String path = Core.getLogCollectionPath();
        if (Core.logCollectionEnabled() == LogCollectionState.Disabled || path == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        try (Writer writer = new FileWriter(new File(path, Core.getLogCollectionPrefix() + ".log"), true)) {
            writer.write(time + " " + level + " " + message + "\n");
        } catch (IOException e) {
            android.util.Log.w(TAG, "Can't collect log: " + e);
        }
    }
}
