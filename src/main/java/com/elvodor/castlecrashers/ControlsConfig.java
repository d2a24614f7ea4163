package com.elvodor.castlecrashers;

import android.content.Context;

/** On-screen gamepad settings, kept in shared preferences. */
final class ControlsConfig {
    private static final String PREFS = "controls";

    /** 0 = auto (hidden while a physical gamepad is attached), 1 = always on, 2 = off. */
    int mode;

    static ControlsConfig load(Context c) {
        ControlsConfig cfg = new ControlsConfig();
        cfg.mode = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("mode", 0);
        return cfg;
    }

    void save(Context c) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("mode", mode).apply();
    }
}
