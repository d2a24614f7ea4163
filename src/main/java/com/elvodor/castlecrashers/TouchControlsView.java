package com.elvodor.castlecrashers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen gamepad drawn as plain shapes with labels: left stick, d-pad, A B X Y, LB RB, LT RT,
 * Back, Start, and a menu key outside the pad. Each finger drives the control it went down on;
 * every change is reported as XInput button bits, the stick in [-1, 1] (up positive) and the
 * triggers in [0, 1].
 */
final class TouchControlsView extends View {

    interface Listener {
        void onState(int buttons, float lx, float ly, float lt, float rt);

        void onOverlayKey(int keyCode);
    }

    // Codes of the controls that are not a button bit.
    static final int STICK = -1, LT = -2, RT = -3, MENU = -4;
    static final int[] CODES = {STICK, 0x1, 0x2, 0x4, 0x8, 0x1000, 0x2000, 0x4000, 0x8000,
            0x100, 0x200, LT, RT, 0x20, 0x10, MENU};
    private static final String[] LABELS = {"", "\u25B2", "\u25BC", "\u25C0", "\u25B6", "A", "B", "X", "Y",
            "LB", "RB", "LT", "RT", "Back", "Start", "Menu"};
    /** Centre x, y as fractions of the width and height; radius as a fraction of the height. */
    static final float[][] SPOTS = {
            {0.14f, 0.62f, 0.16f},
            {0.32f, 0.66f, 0.06f}, {0.32f, 0.90f, 0.06f}, {0.27f, 0.78f, 0.06f}, {0.37f, 0.78f, 0.06f},
            {0.86f, 0.80f, 0.07f}, {0.94f, 0.64f, 0.07f}, {0.78f, 0.64f, 0.07f}, {0.86f, 0.48f, 0.07f},
            {0.07f, 0.30f, 0.06f}, {0.93f, 0.30f, 0.06f}, {0.07f, 0.12f, 0.06f}, {0.93f, 0.12f, 0.06f},
            {0.43f, 0.88f, 0.07f}, {0.57f, 0.88f, 0.07f}, {0.50f, 0.09f, 0.07f}};

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Pointer id -> index of the control it went down on. */
    private final SparseIntArray fingers = new SparseIntArray();
    private float stickX, stickY;
    private Listener listener;

    TouchControlsView(Context ctx, ControlsConfig config, boolean editing) {
        super(ctx);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(UiKit.display(ctx));
    }

    void setListener(Listener l) {
        listener = l;
    }

    /** Drops every finger and reports the zero state. */
    void releaseAll() {
        fingers.clear();
        stickX = stickY = 0;
        report();
    }

    private float cx(int i) {
        return SPOTS[i][0] * getWidth();
    }

    private float cy(int i) {
        return SPOTS[i][1] * getHeight();
    }

    private float radius(int i) {
        return SPOTS[i][2] * getHeight();
    }

    /** The control under (x, y), or -1. */
    private int hit(float x, float y) {
        for (int i = 0; i < SPOTS.length; i++)
            if (Math.hypot(x - cx(i), y - cy(i)) <= radius(i) * 1.2f)
                return i;
        return -1;
    }

    private void moveStick(float x, float y) {
        float r = radius(0);
        stickX = Math.max(-1f, Math.min(1f, (x - cx(0)) / r));
        stickY = Math.max(-1f, Math.min(1f, (cy(0) - y) / r));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int i = e.getActionIndex();
        int id = e.getPointerId(i);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int c = hit(e.getX(i), e.getY(i));
                if (c >= 0 && CODES[c] == MENU) {
                    if (listener != null)
                        listener.onOverlayKey(KeyEvent.KEYCODE_ESCAPE);
                } else if (c >= 0) {
                    fingers.put(id, c);
                    if (CODES[c] == STICK)
                        moveStick(e.getX(i), e.getY(i));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < e.getPointerCount(); p++)
                    if (fingers.get(e.getPointerId(p), -1) == 0)
                        moveStick(e.getX(p), e.getY(p));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (fingers.get(id, -1) == 0)
                    stickX = stickY = 0;
                fingers.delete(id);
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                return true;
            default:
                return true;
        }
        report();
        return true;
    }

    private void report() {
        int buttons = 0;
        float lt = 0, rt = 0;
        for (int k = 0; k < fingers.size(); k++) {
            int code = CODES[fingers.valueAt(k)];
            if (code == LT)
                lt = 1;
            else if (code == RT)
                rt = 1;
            else if (code > 0)
                buttons |= code;
        }
        if (listener != null)
            listener.onState(buttons, stickX, stickY, lt, rt);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        text.setTextSize(getHeight() * 0.035f);
        for (int i = 0; i < SPOTS.length; i++) {
            boolean held = fingers.indexOfValue(i) >= 0;
            fill.setColor(held ? 0xAAF28C28 : 0x44FFFFFF);
            canvas.drawCircle(cx(i), cy(i), radius(i), fill);
            canvas.drawText(LABELS[i], cx(i), cy(i) - (text.ascent() + text.descent()) / 2, text);
        }
        // The stick's knob follows its value.
        fill.setColor(0xCCF6EAD3);
        canvas.drawCircle(cx(0) + stickX * radius(0), cy(0) - stickY * radius(0), radius(0) * 0.45f, fill);
    }
}
