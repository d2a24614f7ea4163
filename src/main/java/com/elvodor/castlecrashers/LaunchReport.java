package com.elvodor.castlecrashers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The last launch's state in launch_state beside the game log: "started" when the game activity
 * comes up, "running" once a guest frame has presented. A log left at "started" after a crash
 * means it died before the first frame.
 */
final class LaunchReport {
    private LaunchReport() {
    }

    static File file(Context c) {
        return new File(CrashLog.dir(c), "launch_state");
    }

    static void markStarted(Context c) {
        write(c, "started");
    }

    static void markRunning(Context c) {
        write(c, "running");
    }

    private static void write(Context c, String state) {
        try (FileOutputStream os = new FileOutputStream(file(c))) {
            os.write((state + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CrashLog.write(c, "launch-report", e);
        }
    }
}
