/*
 * Launches GameActivity under Robolectric and checks what it sets up from saved settings and the
 * device: the touch pad overlay and its link to NativeBridge, the refresh-rate cap and FPS label,
 * the launch-state file, the driver arguments, the crash log and the CPU diagnostics log. Each
 * test saves its settings through ControlsConfig, PowerSettings or DriverManager before the
 * activity is set up, because the activity reads them while it is created. Results are read back
 * from NativeBridge's static fields, the activity's views and the files it writes. The main looper
 * is idled so that timed work can run.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The application context, so settings saved through it are the ones the activity reads when
     * it is created.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * NativeBridge keeps its state in static fields that persist from test to test, so they are
     * reset before every test; firstFrameAt of -1 makes the next frame query start counting from
     * zero again.
     */
    @Before
    public void resetBridge() {
        NativeBridge.firstFrameAt = -1;
        NativeBridge.padConnected = false;
        NativeBridge.buttons = 0;
    }

    private static <T extends View> T child(GameActivity a, Class<T> type) {
        // The activity's layout is the first child of the content view; only its direct children
        // are searched, and the first one of the requested type wins.
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (type.isInstance(layout.getChildAt(i)))
                return type.cast(layout.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Other ControlsConfig fields keep their defaults; this must run before the activity is set
     * up, since the config is read on creation.
     */
    private static void setMode(Context ctx, int mode) {
        ControlsConfig cc = new ControlsConfig();
        cc.mode = mode;
        cc.save(ctx);
    }

    @Test
    public void overlayConnectsThePadAndSendsButtonBits() {
        GameActivity a = Robolectric.setupActivity(GameActivity.class);
        TouchControlsView pad = child(a, TouchControlsView.class);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertTrue(NativeBridge.padConnected);

        // SPOTS holds each control's centre as fractions of the view's width and height, so
        // multiplying by the laid-out size gives the touch point in pixels.
        float[] spot = TouchControlsView.SPOTS[5]; // A
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                spot[0] * pad.getWidth(), spot[1] * pad.getHeight(), 0));
        // A single ACTION_DOWN on that control is enough for its bit to reach NativeBridge.
        assertEquals(0x1000, NativeBridge.buttons);
    }

    @Test
    public void modeOffHidesThePadAndNeverConnectsIt() {
        // Mode 2 is the value this test expects to hide the overlay and leave the pad
        // disconnected.
        setMode(ctx, 2);
        GameActivity a = Robolectric.setupActivity(GameActivity.class);
        assertEquals(View.GONE, child(a, TouchControlsView.class).getVisibility());
        assertFalse(NativeBridge.padConnected);
    }

    @Test
    public void autoModeHidesThePadWhileAPhysicalGamepadIsAttached() {
        // The gamepad-source device is registered before launch so the activity sees it during
        // creation, with the controls mode left at its default.
        shadowOf(ctx.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
        GameActivity a = Robolectric.setupActivity(GameActivity.class);
        assertEquals(View.GONE, child(a, TouchControlsView.class).getVisibility());
        assertFalse(NativeBridge.padConnected);
    }

    @Test
    public void powerSettingsCapTheRefreshRateAndShowFps() {
        PowerSettings ps = new PowerSettings();
        ps.cap60Hz = true;
        ps.showFps = true;
        ps.save(ctx);
        GameActivity a = Robolectric.setupActivity(GameActivity.class);
        assertEquals(60f, a.getWindow().getAttributes().preferredRefreshRate, 0f);
        TextView fps = child(a, TextView.class);
        // Before any looper time passes, the label is still empty.
        assertEquals("", fps.getText().toString());
        // idleFor advances the paused main looper and SystemClock by 500 ms; NativeBridge counts
        // 60 frames per second of that clock, 30 frames after 500 ms, which the label shows as 60
        // FPS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("60 FPS", fps.getText().toString());
    }

    @Test
    public void launchStateGoesFromStartedToRunning() throws Exception {
        Robolectric.setupActivity(GameActivity.class);
        File state = LaunchReport.file(ctx);
        // trim drops any line ending written after the state word.
        assertEquals("started", new String(Files.readAllBytes(state.toPath())).trim());
        // After two seconds of looper time the activity has rewritten the same file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("running", new String(Files.readAllBytes(state.toPath())).trim());
    }

    @Test
    public void driverArgumentsOnlyOnAdrenoWithASelectedDriver() throws Exception {
        // A driver directory under DriverManager's root, holding a meta.json that names the
        // library and an empty library file of that name.
        File dir = new File(DriverManager.root(ctx), "Turnip_1");
        assertTrue(dir.mkdirs());
        try (FileOutputStream os = new FileOutputStream(new File(dir, "meta.json"))) {
            os.write("{\"name\":\"Turnip\",\"libraryName\":\"libvulkan_freedreno.so\"}".getBytes());
        }
        assertTrue(new File(dir, "libvulkan_freedreno.so").createNewFile());
        DriverManager.select(ctx, "Turnip_1");

        GameActivity a = Robolectric.setupActivity(GameActivity.class);
        // getArguments is called on the running activity, so the arguments are built per call from
        // the current selection and hardware.
        String args = Arrays.toString(a.getArguments());
        assertTrue(args.contains("--gpu_plugin=xenos"));
        assertFalse(args.contains("--gpu_driver"));

        // Only once the SoC manufacturer reads QTI do the driver directory, with a trailing slash,
        // and the library name appear.
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        args = Arrays.toString(a.getArguments());
        assertTrue(args.contains("--gpu_driver_dir=" + dir.getAbsolutePath() + "/"));
        assertTrue(args.contains("--gpu_driver_lib=libvulkan_freedreno.so"));
    }

    @Test
    public void uncaughtCrashesGoToCrashLog() throws Exception {
        Robolectric.setupActivity(GameActivity.class);
        // Activity setup installs the default handler; it is called directly with an exception
        // instead of letting one be thrown.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String log = new String(Files.readAllBytes(new File(ctx.getExternalFilesDir(null), "crash.log").toPath()));
        // The exception's toString line is expected in the log, and the log text doubles as the
        // failure message.
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void cpuDiagnosticsWritesItsSessionToPerfLog() throws Exception {
        PowerSettings ps = new PowerSettings();
        ps.cpuDiagnostics = true;
        ps.save(ctx);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        // Pausing, stopping and destroying the activity ends the diagnostics session.
        c.pause().stop().destroy();
        File log = new File(ctx.getExternalFilesDir(null), "perf.log");
        // perf.log is written off the test thread, so it is polled every 50 ms, for up to 5 s,
        // until it has content.
        for (int i = 0; i < 100 && log.length() == 0; i++)
            Thread.sleep(50);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.startsWith("==== session "));
    }
}
