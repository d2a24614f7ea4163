package com.elvodor.castlecrashers;

import android.content.Context;
import android.content.SharedPreferences;

/** Power/performance toggles applied by GameActivity, kept in shared preferences. */
final class PowerSettings {
    private static final String PREFS = "power";

    boolean cap60Hz;         // prefer a 60 Hz display mode
    boolean sustained;       // sustained-performance window mode
    boolean cpuDiagnostics;  // CpuMonitor writing perf.log
    boolean showFps;         // FPS readout over the game

    static PowerSettings load(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PowerSettings ps = new PowerSettings();
        ps.cap60Hz = p.getBoolean("cap60Hz", false);
        ps.sustained = p.getBoolean("sustained", false);
        ps.cpuDiagnostics = p.getBoolean("cpuDiagnostics", false);
        ps.showFps = p.getBoolean("showFps", false);
        return ps;
    }

    void save(Context c) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("cap60Hz", cap60Hz)
                .putBoolean("sustained", sustained)
                .putBoolean("cpuDiagnostics", cpuDiagnostics)
                .putBoolean("showFps", showFps)
                .apply();
    }
}
