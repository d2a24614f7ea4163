// Stand-in for the game runtime's JNI bridge; in the app these are natives of the runtime, which
// does not ship here. Frames "present" at 60 a second of the app's clock from the first call, and
// the last virtual-pad state it was given is kept where a run can read it. Every call is logged.
package com.elvodor.castlecrashers;

import android.os.SystemClock;
import android.util.Log;

final class NativeBridge {
    private static final String TAG = "NativeBridge";

    /** Clock time of the first frame query, -1 before it. */
    static long firstFrameAt = -1;
    static boolean padConnected;
    static int buttons;
    static float lx, ly, lt, rt;
    static int overlayKey;

    private NativeBridge() {
    }

    static long guestFramesPresented() {
        long now = SystemClock.elapsedRealtime();
        if (firstFrameAt < 0)
            firstFrameAt = now;
        return (now - firstFrameAt) * 60 / 1000;
    }

    static void pressOverlayKey(int keyCode) {
        Log.v(TAG, "pressOverlayKey " + keyCode);
        overlayKey = keyCode;
    }

    static void setVirtualPadState(int buttons, float lx, float ly, float lt, float rt) {
        Log.v(TAG, "setVirtualPadState " + Integer.toHexString(buttons) + " " + lx + " " + ly + " " + lt + " " + rt);
        NativeBridge.buttons = buttons;
        NativeBridge.lx = lx;
        NativeBridge.ly = ly;
        NativeBridge.lt = lt;
        NativeBridge.rt = rt;
    }

    static void setVirtualPadConnected(boolean connected) {
        Log.v(TAG, "setVirtualPadConnected " + connected);
        padConnected = connected;
    }
}
