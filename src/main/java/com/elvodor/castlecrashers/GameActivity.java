package com.elvodor.castlecrashers;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;

// SDL activity running Castle Crashers (game data and user config live in app-private
// storage, populated by GameImporter). Adds, on top of stock SDLActivity:
// immersive fullscreen, keep-screen-on, the stored power/performance settings,
// an optional FPS readout and the on-screen gamepad (TouchControlsView) exposed
// to the game as a virtual pad.
public class GameActivity extends SDLActivity {
    private ControlsConfig controls;
    private CpuMonitor cpuMonitor;
    // Live effective-FPS counter: emulated frames presented per second (the renderer's
    // guest-frame counter, not Android vsync). Created in addFpsCounter, stopped in
    // onDestroy.
    private Runnable fpsTick;
    private InputManager inputManager;
    /**
     * Mirrors what the bridge was last told about the virtual pad. It starts false, so the first
     * evaluation that shows the overlay also sends the connect.
     */
    private boolean padAttached;

    private TouchControlsView touchView;

    // Fired whenever an input device is added/removed/changed. Keeps the
    // on-screen pad consistent with physical-controller hot-plug (connect a
    // pad mid-game, disconnect it) — re-evaluates the show/hide decision.
    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int deviceId) { updateTouchVisibility(); }

        @Override public void onInputDeviceRemoved(int deviceId) { updateTouchVisibility(); }

        @Override public void onInputDeviceChanged(int deviceId) { updateTouchVisibility(); }
    };
    // Main-thread handler for the 500ms FPS tick and the first-frame watch.
    private final Handler fpsHandler = new Handler(Looper.getMainLooper());

    // FPS readout: "NN FPS" computed from the emulated-frame counter every 500ms.
    private void addFpsCounter() {
        final TextView fps = new TextView(this);
        // White text with a dark shadow keeps it legible against bright game art.
        fps.setTextColor(0xFFFFFFFF);
        fps.setTextSize(16);
        fps.setTypeface(UiKit.display(this));
        fps.setShadowLayer(4f, 0f, 2f, 0xCC000000);
        int p = UiKit.dp(this, 10);
        fps.setPadding(p, p / 2, p, p);
        fps.setText("");
        mLayout.addView(fps, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The previous tick's frame count and timestamp, kept in a final array so the Runnable can
        // update them.
        final long[] last = {NativeBridge.guestFramesPresented(), SystemClock.elapsedRealtime()};
        fpsTick = new Runnable() {
            @Override public void run() {
                long f = NativeBridge.guestFramesPresented();
                long t = SystemClock.elapsedRealtime();
                // Clamped to 1 ms so two readings in the same millisecond never divide by zero.
                long dt = Math.max(1, t - last[1]);
                // Example: 30 frames over a 500 ms window gives 30 * 1000 / 500 = 60 FPS.
                fps.setText(Math.round((f - last[0]) * 1000.0 / dt) + " FPS");
                last[0] = f;
                last[1] = t;
                // Re-posts itself indefinitely; only onDestroy's removeCallbacksAndMessages stops
                // it.
                fpsHandler.postDelayed(this, 500);
            }
        };
        // The text stays empty until this first reading, half a second after creation.
        fpsHandler.postDelayed(fpsTick, 500);
    }

    // Applies the stored power/performance toggles. Called from onCreate.
    private void applyPowerSettings() {
        PowerSettings ps = PowerSettings.load(this);

        // 1) 60Hz cap: pick the lowest refresh mode >= 59Hz at the current resolution.
        if (ps.cap60Hz) {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            Display.Mode best = null;
            for (Display.Mode m : d.getSupportedModes()) {
                // Only modes at the current physical resolution qualify, so the cap never changes
                // resolution. The 59 Hz floor also admits 59.94 Hz modes, and a 60/90/120 Hz panel
                // ends up at 60.
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight()
                        && m.getRefreshRate() >= 59f
                        && (best == null || m.getRefreshRate() < best.getRefreshRate())) {
                    best = m;
                }
            }
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            // When no mode qualifies, only the 60 Hz refresh-rate hint is applied.
            if (best != null) wlp.preferredDisplayModeId = best.getModeId();
            wlp.preferredRefreshRate = 60f;
            getWindow().setAttributes(wlp);
        }

        // 2) Sustained-performance window mode, where the device supports it.
        if (ps.sustained) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isSustainedPerformanceModeSupported()) {
                getWindow().setSustainedPerformanceMode(true);
            }
        }

        // 3) Optional CPU diagnostics monitor.
        if (ps.cpuDiagnostics) {
            cpuMonitor = new CpuMonitor(this);
            cpuMonitor.start();
        }
    }

    // Launch args: game/user data roots, the xenos GPU plugin and the log file,
    // plus — on Adreno only — the selected custom Vulkan driver and the app's
    // native lib dir for the driver hook.
    @Override
    protected String[] getArguments() {
        // Game log goes to the external files dir; falls back to the internal
        // files dir when external storage is unavailable.
        File extDir = getExternalFilesDir(null);
        File logDir = (extDir != null) ? extDir : getFilesDir();
        List<String> args = new ArrayList<>(Arrays.asList(
                "--game_data_root=" + GameImporter.gameDir(this).getAbsolutePath(),
                "--user_data_root=" + GameImporter.userDir(this).getAbsolutePath(),
                "--gpu_plugin=xenos",
                "--log_file=" + new File(logDir, "castle_crashers.log").getAbsolutePath()));

        // Custom Vulkan driver — only on Adreno, and only when one is selected.
        DriverManager.Driver drv = null;
        // drv stays null on non-Adreno GPUs, so none of the driver arguments are added there.
        if (GpuInfo.isAdreno(this))
            drv = DriverManager.selected(this);
        if (drv != null) {
            // Directory arguments are passed with a trailing separator.
            args.add("--gpu_driver_dir=" + drv.dir.getAbsolutePath() + "/");
            args.add("--gpu_driver_lib=" + drv.libraryName);
            args.add("--gpu_hook_lib_dir=" + getApplicationInfo().nativeLibraryDir + "/");
        }
        return args.toArray(new String[0]);
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order.
        return new String[]{"c++_shared", "rexruntime", "main"};
    }

    @Override
    protected String getMainFunction() {
        return "main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash logging first, before SDL/JNI come up.
        CrashLog.install(this);
        // super.onCreate sets mLayout and mBrokenLibraries, so it must run before the overlay
        // check below.
        super.onCreate(savedInstanceState);
        // Keep the screen on during gameplay.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Render behind notches / camera cutouts.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        hideSystemBars();

        // Runs even when the native libraries failed to load.
        applyPowerSettings();

        // Only add the overlay once SDL actually initialized.
        if (!mBrokenLibraries && mLayout != null) {
            // Record the launch state so a crash before the first frame can be told apart.
            watchFirstFrame();

            // On-screen gamepad: own channel into the emulated pad.
            controls = ControlsConfig.load(this);
            touchView = new TouchControlsView(this, controls, false);
            touchView.setListener(new TouchControlsView.Listener() {
                @Override
                public void onOverlayKey(int keyCode) {
                    NativeBridge.pressOverlayKey(keyCode);
                }

                @Override
                public void onState(int buttons, float lx, float ly, float lt, float rt) {
                    // Only drive the emulated pad while it's actually attached.
                    if (padAttached)
                        NativeBridge.setVirtualPadState(buttons, lx, ly, lt, rt);
                }
            });
            mLayout.addView(touchView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Effective-FPS readout (from the emulated frame counter).
            if (PowerSettings.load(this).showFps)
                addFpsCounter();

            // Track physical controllers so the touch overlay disappears the
            // moment a pad is connected and returns on disconnect.
            inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
            // A null handler delivers callbacks on the calling thread's looper, here the main
            // thread.
            inputManager.registerInputDeviceListener(deviceListener, null);
            // Initial evaluation: sets padAttached and connects the virtual pad if the overlay is
            // shown.
            updateTouchVisibility();
        }
    }

    @Override
    protected void onDestroy() {
        // This also cancels the first-frame watch, which shares the handler.
        fpsHandler.removeCallbacksAndMessages(null); // stop the FPS tick so it doesn't touch a dead view
        if (cpuMonitor != null)
            cpuMonitor.interrupt();
        if (inputManager != null)
            inputManager.unregisterInputDeviceListener(deviceListener);
        super.onDestroy();
    }

    // Re-hide bars if they reappear (dialogs, keyboard, rotation).
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemBars();
    }


    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // True if any non-virtual gamepad or joystick input device is currently attached.
    private static boolean physicalGamepadConnected() {
        // Virtual devices are skipped so that built-in virtual inputs never hide the overlay. The
        // source masks are compared in full because the constants share class bits; a plain
        // nonzero test would also match keyboards.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual())
                continue;
            int s = d.getSources();
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                return true;
        }
        return false;
    }

    // Show the on-screen pad per the user's control mode (1 = on, 2 = off,
    // otherwise auto); in auto mode it yields to a physical controller and
    // reappears when none is present. Attach/detach is forwarded to the bridge.
    private void updateTouchVisibility() {
        // Null when SDL failed to initialize; device callbacks can still arrive, and controls is
        // unset then too.
        if (touchView == null)
            return;
        final boolean show;
        switch (controls.mode) {
            case 1:
                show = true;
                break;
            case 2:
                show = false;
                break;
            default: // auto
                show = !physicalGamepadConnected();
                break;
        }
        touchView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Acts only on a transition, so repeated device events don't resend connect or disconnect.
        if (show != padAttached) {
            // Hidden => fingers vanish without UP: release everything so the
            // emulated pad doesn't keep buttons held.
            if (!show)
                touchView.releaseAll();
            padAttached = show;
            NativeBridge.setVirtualPadConnected(show);
        }
    }

    private void watchFirstFrame() {
        // Mark "started" immediately; promote to "running" once a guest frame
        // presents, polling every second until the activity finishes.
        LaunchReport.markStarted(this);
        fpsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Polling ends after the first presented frame, or once the activity is finishing.
                if (NativeBridge.guestFramesPresented() > 0)
                    LaunchReport.markRunning(GameActivity.this);
                else if (!isFinishing())
                    fpsHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }
}
