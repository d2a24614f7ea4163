/*
 * Builds the launcher screen entirely in code: a translucent art backdrop, a row of four tabs, a
 * status line, and a scrolling content area that the selected tab fills. Switching tabs clears the
 * content area and rebuilds it from current state, so each tab shows fresh data. Buttons that need
 * a file open a system document picker, tagged with a request code. The result comes back in
 * onActivityResult, which hands the job to work(). work() runs it on its own thread, posts the
 * message to the status line and redraws the tab through refresh().
 */
package com.elvodor.castlecrashers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The app's start: Play, DLC, Drivers and Settings tabs. Pickers go through the document UI;
 * whatever reads a picked file runs on a worker thread and shows its message when done.
 */
public class LauncherActivity extends Activity {
    /**
     * Request codes tell onActivityResult which picker answered, so each must be distinct; the
     * same codes select the branch that handles the returned URI.
     */
    private static final int PICK_GAME = 1, PICK_DLC = 2, PICK_DRIVER = 3, PICK_SETTINGS = 4,
            EXPORT_SETTINGS = 5;

    private ImageView backdrop;
    private TextView[] tabs;
    private LinearLayout content;
    private TextView status;
    /**
     * Index of the visible tab, 0 to 3 in the order of the tab bar; it starts at 0, so the Play
     * tab shows first, and refresh() reopens whichever tab was last chosen.
     */
    private int tab;

    /** A job run off the main thread; returns the message to show. */
    private interface Work {
        /**
         * A thrown exception is not fatal: work() shows its message in the error colour instead of
         * the returned text.
         */
        String run() throws Exception;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity is attached, so every later getString in
        // this class resolves through the wrapped context.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // Gradient sits under the backdrop image, which is drawn at 45% opacity so the gradient
        // shows through.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{UiKit.BG_TOP, UiKit.BG_BOTTOM}));
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(0.45f);
        root.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int p = UiKit.dp(this, 16);
        column.setPadding(p, p, p, p);
        LinearLayout bar = new LinearLayout(this);
        int[] names = {R.string.tab_play, R.string.tab_dlc, R.string.tab_drivers, R.string.tab_settings};
        tabs = new TextView[names.length];
        // The order of names fixes the indexes 0 to 3 that showTab dispatches on; index is copied
        // into a final local so each click listener keeps its own value.
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            tabs[i] = UiKit.tab(this, getString(names[i]));
            tabs[i].setOnClickListener(v -> showTab(index));
            bar.addView(tabs[i]);
        }
        column.addView(bar);
        // Starts empty; say() fills it with the outcome of the last job.
        status = UiKit.body(this, "");
        column.addView(status);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, UiKit.dp(this, 12), 0, 0);
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all the height left below the tab bar and
        // status line.
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(column);
        setContentView(root);
        // Must come last: refresh() draws into backdrop, tabs and content, which are all assigned
        // above.
        refresh();
    }

    /** Re-reads the game's art and redraws the current tab. */
    private void refresh() {
        // Called on create and after every job, so art from a newly imported game replaces the old
        // backdrop.
        backdrop.setImageBitmap(GameArt.softBackdrop(GameArt.banner(this, 960)));
        showTab(tab);
    }

    private void showTab(int index) {
        tab = index;
        for (int i = 0; i < tabs.length; i++)
            UiKit.setTabSelected(this, tabs[i], i == index);
        // Each tab builder only appends, so the old views must go first or tabs would stack up.
        content.removeAllViews();
        // Any index other than 0, 1 or 2 falls through to the settings tab.
        if (index == 0)
            playTab();
        else if (index == 1)
            dlcTab();
        else if (index == 2)
            driversTab();
        else
            settingsTab();
    }

    private void say(String message, int color) {
        status.setText(message);
        status.setTextColor(color);
    }

    /** Runs w on a worker thread, then shows its message (or its error's) and refreshes. */
    private void work(Work w) {
        // Each call starts a new thread with no queue, so two jobs picked in quick succession can
        // run at the same time.
        new Thread(() -> {
            String message;
            int color = UiKit.GOOD;
            try {
                message = w.run();
            } catch (Exception e) {
                // Some exceptions carry no message, for example a bare NullPointerException;
                // toString() then shows at least the class name.
                message = e.getMessage() != null ? e.getMessage() : e.toString();
                color = UiKit.BAD;
            }
            // Copied into final locals because the UI-thread lambda can only capture effectively
            // final values.
            final String m = message;
            final int c = color;
            // The status view and tab are touched only from the UI thread; the job itself never
            // touches views directly.
            runOnUiThread(() -> {
                say(m, c);
                // Runs on success and on failure alike, so the tab always reflects whatever state
                // the job left behind.
                refresh();
            });
        }, "launcher-work").start();
    }

    private void open(int request) {
        // Accepts any MIME type; the openable category limits results to documents whose URI can
        // be opened as a stream.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), request);
    }

    private TextView button(int text, View.OnClickListener onClick) {
        TextView b = UiKit.secondaryButton(this, getString(text));
        b.setOnClickListener(onClick);
        return b;
    }

    private LinearLayout row(View left, View right) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The left view takes all the spare width through weight 1, which pushes the right view to
        // the row's end at its natural size.
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(right);
        return row;
    }

    private void playTab() {
        // One check drives both the status chip and whether Play is enabled.
        boolean imported = GameImporter.isImported(this);
        LinearLayout card = UiKit.cardLayout(this);
        ImageView box = new ImageView(this);
        box.setImageBitmap(GameArt.boxart(this, UiKit.dp(this, 160)));
        box.setAdjustViewBounds(true);
        box.setMaxHeight(UiKit.dp(this, 160));
        card.addView(row(box, UiKit.chip(this, getString(imported ? R.string.imported : R.string.not_imported),
                imported ? UiKit.GOOD : UiKit.BAD)));
        LinearLayout icons = new LinearLayout(this);
        // One 48 dp icon per achievement bitmap; the row scrolls sideways when it is wider than
        // the card.
        for (Bitmap b : GameArt.achievements(this, UiKit.dp(this, 48))) {
            ImageView icon = new ImageView(this);
            icon.setImageBitmap(b);
            icon.setPadding(0, 0, UiKit.dp(this, 6), 0);
            icons.addView(icon);
        }
        HorizontalScrollView iconScroll = new HorizontalScrollView(this);
        iconScroll.addView(icons);
        card.addView(iconScroll);
        card.addView(UiKit.spacer(this, 12));
        TextView play = UiKit.primaryButton(this, getString(R.string.play));
        // Play stays disabled until an import succeeds; the refresh after the import job rebuilds
        // this tab and enables it.
        play.setEnabled(imported);
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        card.addView(play);
        card.addView(button(R.string.import_game, v -> open(PICK_GAME)));
        content.addView(card);
    }

    private void dlcTab() {
        LinearLayout card = UiKit.cardLayout(this);
        card.addView(UiKit.heading(this, getString(R.string.tab_dlc), 22));
        // One row per DLC: a pending entry gets the queued chip in gold, any other the installed
        // chip in green.
        for (DlcManager.Dlc d : DlcManager.list(this))
            card.addView(row(UiKit.label(this, d.name), UiKit.chip(this,
                    getString(d.pending ? R.string.queued : R.string.installed), d.pending ? UiKit.GOLD : UiKit.GOOD)));
        card.addView(button(R.string.add_dlc, v -> open(PICK_DLC)));
        content.addView(card);
    }

    private void driversTab() {
        // Null means the system driver is selected, which is why its card is marked selected when
        // the value is null.
        String selected = DriverManager.selectedId(this);
        LinearLayout system = UiKit.cardLayout(this);
        system.addView(UiKit.heading(this, getString(R.string.system_driver), 20));
        addSelect(system, selected == null, null);
        content.addView(system);
        for (DriverManager.Driver d : DriverManager.installed(this)) {
            LinearLayout card = UiKit.cardLayout(this);
            card.addView(UiKit.heading(this, d.name, 20));
            card.addView(UiKit.body(this, getString(R.string.driver_version, d.version) + "\n" + d.description));
            // Compared as d.id.equals(selected), which works when selected is null; the reverse
            // order would throw.
            addSelect(card, d.id.equals(selected), d.id);
            // Removal runs on the UI thread, not through work(), and the tab is rebuilt straight
            // away.
            card.addView(button(R.string.remove, v -> {
                DriverManager.remove(this, d);
                showTab(tab);
            }));
            content.addView(card);
        }
        content.addView(button(R.string.install_driver, v -> open(PICK_DRIVER)));
    }

    /** The selected chip, or a button selecting the driver id (null for the system driver). */
    private void addSelect(LinearLayout card, boolean isSelected, String id) {
        if (isSelected) {
            // The empty view absorbs the row's spare width, so the chip sits at the right where a
            // select button would be.
            card.addView(row(new View(this), UiKit.chip(this, getString(R.string.selected), UiKit.GOOD)));
            return;
        }
        card.addView(button(R.string.select, v -> {
            // A null id selects the system driver.
            DriverManager.select(this, id);
            showTab(tab);
        }));
    }

    private interface Toggle {
        void set(boolean on);
    }

    private void powerSwitch(LinearLayout card, PowerSettings ps, int label, boolean on, Toggle t) {
        Switch sw = UiKit.switchRow(this, getString(label), on);
        // All four switches share one PowerSettings instance, so each toggle saves every field
        // with its current value.
        sw.setOnCheckedChangeListener((b, checked) -> {
            t.set(checked);
            ps.save(this);
        });
        card.addView(sw);
    }

    private void settingsTab() {
        // Reloaded on each redraw of the tab, so the switches show what was last saved.
        PowerSettings ps = PowerSettings.load(this);
        LinearLayout power = UiKit.cardLayout(this);
        power.addView(UiKit.heading(this, getString(R.string.performance), 20));
        powerSwitch(power, ps, R.string.cap_60hz, ps.cap60Hz, on -> ps.cap60Hz = on);
        powerSwitch(power, ps, R.string.sustained, ps.sustained, on -> ps.sustained = on);
        powerSwitch(power, ps, R.string.cpu_diagnostics, ps.cpuDiagnostics, on -> ps.cpuDiagnostics = on);
        powerSwitch(power, ps, R.string.show_fps, ps.showFps, on -> ps.showFps = on);
        content.addView(power);

        ControlsConfig cc = ControlsConfig.load(this);
        LinearLayout controls = UiKit.cardLayout(this);
        controls.addView(UiKit.heading(this, getString(R.string.touch_controls), 20));
        controls.addView(UiKit.segmented(this, new String[]{getString(R.string.mode_auto),
                getString(R.string.mode_on), getString(R.string.mode_off)}, cc.mode, i -> {
            cc.mode = i;
            cc.save(this);
        }));
        content.addView(controls);

        // Parallel to the labels below: segment i chooses codes[i], and the current code's
        // position in this array picks the highlighted segment.
        String[] codes = {L10n.SYSTEM, L10n.ENGLISH, L10n.PORTUGUESE};
        LinearLayout language = UiKit.cardLayout(this);
        language.addView(UiKit.heading(this, getString(R.string.language), 20));
        language.addView(UiKit.segmented(this, new String[]{getString(R.string.lang_system), "English", "Português"},
                Arrays.asList(codes).indexOf(L10n.get(this)), i -> L10n.set(this, codes[i])));
        content.addView(language);

        LinearLayout game = UiKit.cardLayout(this);
        game.addView(UiKit.heading(this, getString(R.string.game_settings), 20));
        game.addView(button(R.string.import_settings, v -> open(PICK_SETTINGS)));
        // Save dialog proposes the config file's own name; the chosen URI comes back under
        // EXPORT_SETTINGS.
        game.addView(button(R.string.export_settings, v -> startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, GameImporter.configFile(this).getName()), EXPORT_SETTINGS)));
        content.addView(game);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker or a result with no URI is dropped silently, with no status message.
        if (result != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        if (request == PICK_GAME) {
            // The progress callback fires on the worker thread, so each update is posted to the UI
            // thread; the job's message becomes the final status.
            work(() -> GameImporter.importPackage(this, uri, (done, total, path) -> runOnUiThread(
                    () -> say(getString(R.string.importing, done, total, path), UiKit.TEXT))).message);
        } else if (request == PICK_DLC) {
            // The name returned by queue is formatted into the queued message.
            work(() -> getString(R.string.dlc_queued, DlcManager.queue(this, uri)));
        } else if (request == PICK_DRIVER) {
            work(() -> getString(R.string.driver_installed, DriverManager.install(this, uri).name));
        } else if (request == PICK_SETTINGS) {
            work(() -> {
                GameImporter.importSettings(this, uri);
                return getString(R.string.settings_imported);
            });
        } else if (request == EXPORT_SETTINGS) {
            work(() -> {
                // Try-with-resources closes the stream even if the write fails; the config text is
                // written as UTF-8.
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    os.write(GameImporter.readConfig(this).getBytes(StandardCharsets.UTF_8));
                }
                // The success message is returned only after the write and the close have both
                // completed without throwing.
                return getString(R.string.settings_exported);
            });
        }
    }
}
