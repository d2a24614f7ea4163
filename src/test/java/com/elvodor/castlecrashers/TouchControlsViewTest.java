/*
 * Feeds synthetic multi-touch events to a TouchControlsView laid out at 1000×500 and reads back
 * what it reports through its Listener: button bits, stick axes and triggers from onState, and key
 * codes from onOverlayKey. The tests check that each pointer keeps driving the control it first
 * landed on and that lifting one finger releases only that finger's control. They also check that
 * releaseAll clears everything and that the menu spot sends a key instead of pad state.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsViewTest {
    /**
     * The last onState values, in the order buttons, lx, ly, lt, rt, all zero until the first
     * report.
     */
    private final float[] state = new float[5];
    private int overlayKey;
    private final TouchControlsView pad = new TouchControlsView(RuntimeEnvironment.getApplication(), new ControlsConfig(), false);

    {
        // The listener is set and the view measured and laid out at 1000×500 in the instance
        // initializer, so every test starts with a sized pad whose SPOTS map to pixels.
        pad.setListener(new TouchControlsView.Listener() {
            @Override
            public void onState(int buttons, float lx, float ly, float lt, float rt) {
                state[0] = buttons;
                state[1] = lx;
                state[2] = ly;
                state[3] = lt;
                state[4] = rt;
            }

            @Override
            public void onOverlayKey(int keyCode) {
                overlayKey = keyCode;
            }
        });
        pad.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 1000, 500);
    }

    /** A touch event for pointers 0..n-1 at the centres of the given controls, the stick's offset by dy. */
    private MotionEvent event(int action, float dy, int... controls) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[controls.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[controls.length];
        // Pointer i gets id i and sits at SPOTS[controls[i]] scaled to the 1000×500 layout; only
        // control 0, the stick, takes the dy offset.
        for (int i = 0; i < controls.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = TouchControlsView.SPOTS[controls[i]][0] * 1000;
            coords[i].y = TouchControlsView.SPOTS[controls[i]][1] * 500 + (controls[i] == 0 ? dy : 0);
        }
        // All pointers go into one event, as Android delivers multi-touch, with the action naming
        // the index that changed.
        return MotionEvent.obtain(0, 0, action, controls.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void eachFingerDrivesTheControlItWentDownOn() {
        // POINTER_DOWN with pointer index 1 shifted into the action, so the second finger lands
        // while the first holds the stick.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        pad.dispatchTouchEvent(event(second, 0, 0, 11)); // LT
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, -200, 0, 11)); // stick pushed up, past its edge
        // The stick pushed 200 px up, past its edge, gives ly 1, clamped and with up positive, and
        // the trigger finger gives lt 1, while buttons and lx stay 0.
        assertArrayEquals(new float[]{0, 0, 1, 1, 0}, state, 0.001f);

        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Lifting finger 1 releases only the trigger; the stick finger, still offset by -200,
        // keeps ly at 1.
        pad.dispatchTouchEvent(event(secondUp, -200, 0, 11));
        pad.dispatchTouchEvent(event(second, -200, 0, 8)); // Y
        // A new second finger on Y sets its bit while ly stays 1 and lt is back at 0.
        assertArrayEquals(new float[]{0x8000, 0, 1, 0, 0}, state, 0.001f);

        pad.releaseAll();
        // releaseAll reports an all-zero state without any touch event.
        assertArrayEquals(new float[5], state, 0f);
    }

    @Test
    public void menuKeySendsEscape() {
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 15));
        assertEquals(KeyEvent.KEYCODE_ESCAPE, overlayKey);
        // The menu spot reports ESCAPE through onOverlayKey and sends no pad state.
        assertArrayEquals(new float[5], state, 0f);
    }
}
