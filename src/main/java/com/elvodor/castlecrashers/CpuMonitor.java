/*
 * Profiles the app's own threads for a fixed window of about three minutes. It takes a snapshot of
 * every thread's cumulative CPU ticks, then after each interval takes another snapshot and
 * subtracts the two. For each sample it appends a process total, the battery status and up to ten
 * of the busiest threads. The previous snapshot is the only state carried from one sample to the
 * next. Call start() once; interrupting the thread ends the session without an error entry.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every {@value #INTERVAL_MS} ms it samples per-thread CPU time from
 * /proc/self/task and the battery, and appends the top CPU consumers
 * (100% = one whole core) to perf.log in the external files dir.
 */
final class CpuMonitor extends Thread {

    /**
     * With SAMPLES at 18, the session covers 18 × 10 s = 180 s; the percentage formulas divide by
     * this interval.
     */
    private static final long INTERVAL_MS = 10_000;

    /** Samples to take, then stop (~3 min). */
    private static final int SAMPLES = 18;
    private static final double TICKS_PER_SEC = 100.0; // Android userspace CLK_TCK

    private final Context ctx;

    CpuMonitor(Context ctx) {
        super("CpuMonitor");
        // The thread keeps the application context rather than the caller's context.
        this.ctx = ctx.getApplicationContext();
        // As a daemon, the thread does not keep the process alive once the other threads have
        // finished.
        setDaemon(true);
    }

    @Override
    public void run() {
        File dir = ctx.getExternalFilesDir(null);
        // Without external storage there is nowhere to write, so the thread exits before taking
        // any sample.
        if (dir == null) return;
        File out = new File(dir, "perf.log");
        // This baseline makes the first sample measure only the first interval, not the whole life
        // of each thread.
        Map<String, Long> prev = readThreads();
        // The log is opened in append mode, so each session adds a new header below the earlier
        // ones.
        try (PrintWriter w = new PrintWriter(new FileOutputStream(out, true))) {
            w.println("==== session " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.US).format(new Date())
                    + " cores=" + Runtime.getRuntime().availableProcessors());
            for (int s = 0; s < SAMPLES; s++) {
                Thread.sleep(INTERVAL_MS);
                Map<String, Long> cur = readThreads();
                // Delta per thread, sorted desc.
                List<Map.Entry<String, Long>> deltas = new ArrayList<>();
                long total = 0;
                for (Map.Entry<String, Long> e : cur.entrySet()) {
                    // A key absent from prev, such as a thread started during the interval, counts
                    // from zero.
                    long before = prev.containsKey(e.getKey())
                            ? prev.get(e.getKey()) : 0;
                    long d = e.getValue() - before;
                    // Only threads that ran are kept; threads that exited since the last snapshot
                    // are absent from cur and add nothing.
                    if (d > 0) {
                        deltas.add(new AbstractMap.SimpleEntry<>(e.getKey(), d));
                        total += d;
                    }
                }
                deltas.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
                // For example, 250 ticks in 10 s gives 250 × 100 / 100 / 10 = 25%; with several
                // busy cores the total can exceed 100%.
                double totalPct = total * 100.0 / TICKS_PER_SEC
                        / (INTERVAL_MS / 1000.0);
                // The t= value is the elapsed time in seconds: 10, 20, … up to 180.
                w.printf(Locale.US, "t=%3ds process=%5.1f%% of one core | battery: %s%n",
                        (s + 1) * INTERVAL_MS / 1000, totalPct, battery());
                int n = Math.min(10, deltas.size());
                for (int i = 0; i < n; i++) {
                    Map.Entry<String, Long> e = deltas.get(i);
                    double pct = e.getValue() * 100.0 / TICKS_PER_SEC
                            / (INTERVAL_MS / 1000.0);
                    w.printf(Locale.US, "    %5.1f%%  %s%n", pct, e.getKey());
                }
                // Flushing after each sample keeps the lines already written if the process dies
                // mid-session.
                w.flush();
                // The current snapshot becomes the baseline for the next delta.
                prev = cur;
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            CrashLog.write(ctx, "cpu-monitor", t);
        }
    }

    private String battery() {
        try {
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing to updates.
            Intent i = ctx.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            BatteryManager bm = (BatteryManager) ctx.getSystemService(
                    Context.BATTERY_SERVICE);
            int level = i != null ? i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            // The extra is reported in tenths of a degree, so 312 becomes 31.2C.
            float temp = i != null ? i.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f : 0;
            // The property is in microamps and is divided by 1000 below, so 450000 prints as
            // 450mA.
            long curUa = bm != null ? bm.getLongProperty(
                    BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) : 0;
            return String.format(Locale.US, "%d%% %.1fC current=%dmA",
                    level, temp, curUa / 1000);
        } catch (Throwable t) {
            // Any failure yields "?", so the sample line is still written.
            return "?";
        }
    }

    /**
     * Read cumulative CPU ticks (utime+stime) for every thread in
     * /proc/self/task, keyed "tid:name". utime/stime are the 12th/13th
     * fields after the ")" closing the comm field.
     */
    private static Map<String, Long> readThreads() {
        Map<String, Long> result = new HashMap<>();
        File taskDir = new File("/proc/self/task");
        File[] tasks = taskDir.listFiles();
        // An unlistable directory yields an empty map, which makes that sample report 0% and no
        // thread lines.
        if (tasks == null) return result;
        for (File t : tasks) {
            try (BufferedReader r = new BufferedReader(new FileReader(new File(t, "stat")))) {
                String line = r.readLine();
                if (line == null) continue;
                int open = line.indexOf('(');
                // Using the last ')' keeps thread names that contain ')' or spaces intact.
                int close = line.lastIndexOf(')');
                if (open < 0 || close < open) continue;
                String tid = t.getName();
                String comm = line.substring(open + 1, close);
                // Skipping ") " makes after[0] the state field, so indexes 11 and 12 land on utime
                // and stime.
                String[] after = line.substring(close + 2).split(" ");
                // A short or non-numeric line throws, and that thread is skipped by the catch
                // below.
                long ticks = Long.parseLong(after[11]) + Long.parseLong(after[12]);
                result.put(tid + ":" + comm, ticks);
            } catch (Throwable ignored) {
                // Unreadable or vanished thread; skip it.
            }
        }
        return result;
    }
}
