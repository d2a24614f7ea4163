/*
 * Builds the game's Android views in code from one fixed palette, so every screen shares the same
 * colors, fonts and shapes. All members are static and the private constructor blocks instances.
 * The only shared state is the cached display typeface, which heading, primaryButton and tab all
 * reuse. Sizes go through dp(), and most backgrounds start from rounded(). The segmented row keeps
 * its selection in a holder that both its click listeners and its repaint step read.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Shared look-and-feel: a dark palette with accent gradients, and small
 * factories for themed views.
 */
final class UiKit {
    private UiKit() {}

    // ---- palette ----
    /** Display font, loaded lazily and cached. */
    private static Typeface display;


    /** Display face used for headings and buttons; falls back to bold. */
    static Typeface display(Context ctx) {
        // The result goes into a static field, so the first context passed decides the font for
        // every later caller.
        if (display == null) {
            try {
                display = ctx.getResources().getFont(R.font.lilita_one);
            } catch (Throwable t) {
                // A failed load is cached as well, so the font resource is never retried for the
                // life of the process.
                display = Typeface.DEFAULT_BOLD;
            }
        }
        return display;
    }
    /**
     * Colors are ARGB ints: the top byte is alpha, so 0xFF means opaque and CARD's 0xCC is about
     * 80% opaque.
     */
    static final int BG_TOP = 0xFF2A1A12;
    static final int BG_BOTTOM = 0xFF120B08;
    static final int CARD = 0xCC1E1410;         // translucent card
    static final int CARD_STROKE = 0x33F3D9A4;
    static final int TEXT = 0xFFF6EAD3;
    static final int TEXT_DIM = 0xFFC2AE92;
    static final int ACCENT = 0xFFF28C28;       // warm orange
    static final int ACCENT_DARK = 0xFFC2410C;
    static final int GOLD = 0xFFF5C04A;
    static final int GOOD = 0xFF6CC96A;
    static final int BAD = 0xFFE5534B;

    // ---- dp helper ----
    static int dp(Context ctx, float v) {
        // Converts density-independent units to whole pixels by rounding. At density 2.75, dp(ctx,
        // 18) gives 49.5, which rounds to 50 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    // ---- backgrounds ----
    static GradientDrawable rounded(int color, float radiusPx) {
        // Each call builds a new drawable, so a caller such as card() can add a stroke without
        // changing any other view's background.
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    static GradientDrawable card(Context ctx) {
        GradientDrawable d = rounded(CARD, dp(ctx, 18));
        d.setStroke(dp(ctx, 1), CARD_STROKE);
        return d;
    }

    // ---- views ----
    static TextView heading(Context ctx, String text, float sp) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(sp);
        t.setTypeface(display(ctx));
        t.setTextColor(TEXT);
        // The shadow has a 3dp blur and sits 2dp below the text, in semi-opaque black.
        t.setShadowLayer(dp(ctx, 3), 0, dp(ctx, 2), 0xAA000000);
        return t;
    }

    static TextView body(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(14);
        t.setTextColor(TEXT_DIM);
        // The 1.15 multiplier adds 15% line height and no fixed extra spacing.
        t.setLineSpacing(0f, 1.15f);
        return t;
    }

    static TextView label(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(15);
        t.setTextColor(TEXT);
        return t;
    }

    /** Rounded, shadowed gradient button for the main call-to-action. */
    static TextView primaryButton(Context ctx, String text) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextSize(26);
        b.setTypeface(display(ctx));
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(dp(ctx, 2), 0, dp(ctx, 2), 0x99000000);
        int padV = dp(ctx, 14), padH = dp(ctx, 24);
        b.setPadding(padH, padV, padH, padV);
        // The fill is a three-stop vertical gradient from a lighter orange through ACCENT down to
        // ACCENT_DARK.
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFA545, ACCENT, ACCENT_DARK});
        fill.setCornerRadius(dp(ctx, 16));
        fill.setStroke(dp(ctx, 2), 0x66FFE2B0);
        GradientDrawable disabled = rounded(0xFF4A3A30, dp(ctx, 16));
        StateListDrawable st = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, and the negative attribute means
        // "not enabled". The disabled entry must come before the empty catch-all, or the orange
        // fill would show even when the button is disabled.
        st.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        st.addState(new int[]{}, fill);
        // With a null mask, the ripple is clipped to the state-list content behind it.
        RippleDrawable rip = new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), st, null);
        b.setBackground(rip);
        // A plain TextView only gets pressed state, and so the ripple, once it is clickable.
        b.setClickable(true);
        b.setFocusable(true);
        b.setElevation(dp(ctx, 6));
        return b;
    }

    static TextView secondaryButton(Context ctx, String text) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextSize(15);
        b.setTextColor(TEXT);
        b.setGravity(Gravity.CENTER);
        int p = dp(ctx, 12);
        b.setPadding(p, p, p, p);
        GradientDrawable fill = rounded(0x22F3D9A4, dp(ctx, 12));
        fill.setStroke(dp(ctx, 1), 0x55F3D9A4);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), fill, null));
        b.setClickable(true);
        b.setFocusable(true);
        // These are LinearLayout params, so they apply only when the button is added to a
        // LinearLayout. There it spans the full width with 8dp above.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(ctx, 8);
        b.setLayoutParams(lp);
        return b;
    }

    static SeekBar slider(Context ctx, int min, int max, int value) {
        SeekBar s = new SeekBar(ctx);
        s.setMin(min);
        s.setMax(max);
        // setMin clamps to the current maximum (100 on a new bar), so it is set again once max is.
        s.setMin(min);
        // Progress is set after the range, so it is clamped into min..max. For example, a value of
        // 150 on a 0..120 bar shows 120.
        s.setProgress(value);
        s.setProgressTintList(ColorStateList.valueOf(ACCENT));
        s.setThumbTintList(ColorStateList.valueOf(GOLD));
        return s;
    }

    static Switch switchRow(Context ctx, String label, boolean checked) {
        Switch sw = new Switch(ctx);
        sw.setText(label);
        sw.setTextSize(15);
        sw.setTextColor(TEXT);
        sw.setChecked(checked);
        // Entries pair with the color arrays by index. The checked state comes first, and the
        // empty array is the fallback for unchecked.
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        sw.setThumbTintList(new ColorStateList(states, new int[]{ACCENT, 0xFFBDB2A6}));
        // When checked, the track uses ACCENT's RGB at 0x99 alpha, so it reads as a dimmer orange
        // than the thumb.
        sw.setTrackTintList(new ColorStateList(states, new int[]{0x99F28C28, 0x55FFFFFF}));
        sw.setPadding(0, dp(ctx, 6), 0, dp(ctx, 6));
        return sw;
    }

    /** A small translucent label chip tinted with the given color. */
    static TextView chip(Context ctx, String text, int color) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        int ph = dp(ctx, 10), pv = dp(ctx, 4);
        t.setPadding(ph, pv, ph, pv);
        // This keeps the color's RGB and replaces its alpha. GOOD (0xFF6CC96A) becomes fill
        // 0x266CC96A, about 15% opaque, and stroke 0x886CC96A, about 53% opaque.
        GradientDrawable bg = rounded((color & 0x00FFFFFF) | 0x26000000, dp(ctx, 20));
        bg.setStroke(dp(ctx, 1), (color & 0x00FFFFFF) | 0x88000000);
        t.setBackground(bg);
        return t;
    }

    /** Chunky top-bar tab label; call {@link #setTabSelected} to style it. */
    static TextView tab(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(16);
        t.setTypeface(display(ctx));
        t.setGravity(Gravity.CENTER);
        int ph = dp(ctx, 14), pv = dp(ctx, 8);
        t.setPadding(ph, pv, ph, pv);
        t.setClickable(true);
        t.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(ctx, 6);
        t.setLayoutParams(lp);
        // Tabs start unselected, which also gives them their first background.
        setTabSelected(ctx, t, false);
        return t;
    }

    /**
     * Each call installs a new background. A selected tab gets white text on ACCENT, and an
     * unselected one gets dim text on faint white.
     */
    static void setTabSelected(Context ctx, TextView tab, boolean selected) {
        tab.setTextColor(selected ? 0xFFFFFFFF : TEXT_DIM);
        int fill = selected ? ACCENT : 0x1FFFFFFF;
        tab.setBackground(rounded(fill, dp(ctx, 20)));
    }

    /** A card-styled vertical group holding a heading + content rows. */
    static LinearLayout cardLayout(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(card(ctx));
        int p = dp(ctx, 16);
        l.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(ctx, 12);
        l.setLayoutParams(lp);
        return l;
    }

    /** Equal-width segmented row; {@code onChoose(index)} fires on selection. */
    static LinearLayout segmented(Context ctx, String[] options, int selected, Choice onChoose) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(rounded(0x26FFFFFF, dp(ctx, 14)));
        int p = dp(ctx, 4);
        row.setPadding(p, p, p, p);
        final TextView[] tabs = new TextView[options.length];
        for (int i = 0; i < options.length; i++) {
            TextView tv = new TextView(ctx);
            tv.setText(options[i]);
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER);
            int ph = dp(ctx, 8), pv = dp(ctx, 8);
            tv.setPadding(ph, pv, ph, pv);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            row.addView(tv, lp);
            tabs[i] = tv;
        }
        // This one-element array is a mutable holder, because lambdas can only capture effectively
        // final locals. If selected is out of range, for example -1, no tab is highlighted until
        // one is clicked.
        final int[] sel = {selected};
        final Runnable paint = () -> {
            for (int i = 0; i < tabs.length; i++) {
                boolean on = (i == sel[0]);
                tabs[i].setTextColor(on ? 0xFFFFFFFF : TEXT_DIM);
                tabs[i].setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // Unselected tabs get a null background, so the row's translucent rounded fill
                // shows through them.
                tabs[i].setBackground(on ? rounded(ACCENT, dp(ctx, 10)) : null);
            }
        };
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            // The selection is updated and repainted before the callback, so the callback runs
            // with the new highlight already shown. Tapping the tab that is already selected still
            // fires the callback.
            tabs[i].setOnClickListener(v -> {
                sel[0] = idx;
                paint.run();
                onChoose.onChoose(idx);
            });
        }
        // This paints the initial selection, since the listeners only repaint after a click.
        paint.run();
        return row;
    }

    /**
     * This is a single-method interface, so callers can pass a lambda taking the chosen index.
     */
    interface Choice { void onChoose(int index); }

    static View spacer(Context ctx, int h) {
        View v = new View(ctx);
        // The spacer is 1px wide and h dp tall, so it adds vertical space inside a vertical
        // LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(ctx, h)));
        return v;
    }
}
