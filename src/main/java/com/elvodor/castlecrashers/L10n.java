package com.elvodor.castlecrashers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Launcher UI language override. SYSTEM clears the override (follow the OS);
 * concrete codes wrap the base context with a forced locale.
 * Switching recreates the activity.
 */
final class L10n {

    static final String SYSTEM = "";
    static final String ENGLISH = "en";
    static final String PORTUGUESE = "pt";

    private static final String PREFS = "app_prefs";
    private static final String KEY = "language";

    private L10n() {
    }

    /** Stored override ({@link #SYSTEM} when never set). */
    static String get(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM);
    }

    /** Persist the override and recreate so the whole UI re-resolves strings. */
    static void set(Activity activity, String language) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, language).apply();
        // apply() updates the in-memory preferences at once, so wrap() already reads the new value
        // during recreation.
        activity.recreate();
    }

    /** Returns a context with the override applied, or base when none is set. */
    static Context wrap(Context base) {
        String lang = get(base);
        // An empty stored value means no override is in effect.
        if (lang.isEmpty())
            return base;
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        // Language only, with no region.
        cfg.setLocale(new Locale(lang));
        return base.createConfigurationContext(cfg);
    }
}
