package com.elvodor.castlecrashers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends crashes to crash.log beside the game log. */
final class CrashLog {
    /** The application context of the latest install; null before the first. */
    private static Context app;

    private CrashLog() {
    }

    /** The game log's dir: the external files dir, else the internal files dir. */
    static File dir(Context c) {
        File ext = c.getExternalFilesDir(null);
        return ext != null ? ext : c.getFilesDir();
    }

    /** Logs uncaught exceptions, then hands them on to the handler that was there. Once per process. */
    static synchronized void install(Context c) {
        boolean first = app == null;
        app = c.getApplicationContext();
        if (!first)
            return;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            write(app, "thread " + thread.getName(), e);
            if (previous != null)
                previous.uncaughtException(thread, e);
        });
    }

    static synchronized void write(Context c, String where, Throwable t) {
        try (PrintWriter w = new PrintWriter(new FileOutputStream(new File(dir(c), "crash.log"), true))) {
            w.println("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + where);
            t.printStackTrace(w);
        } catch (Throwable ignored) {
            // Nowhere left to report it.
        }
    }
}
