/*
 * Drives LauncherActivity under Robolectric by finding views through their visible text. The tests
 * switch tabs, import a game through the document picker and launch GameActivity, and switch the
 * interface to Portuguese. Because views are found by their text, the tests depend on the English
 * and Portuguese labels, and a changed label breaks them. A last test checks the range of
 * UiKit.slider on its own.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** The view showing exactly this text, or null. */
    private static TextView find(View v, String text) {
        // The search is depth-first with children in order, so the first match in layout order
        // wins, and the text must match exactly.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    @Test
    public void importsAPickedGameThenPlays() throws Exception {
        LauncherActivity a = Robolectric.setupActivity(LauncherActivity.class);
        View root = a.getWindow().getDecorView();
        ShadowActivity shadow = shadowOf(a);
        // Each tab click swaps the content, checked through a label that only that tab shows.
        find(root, "DLC").performClick();
        assertTrue(find(root, "Add DLC") != null);
        find(root, "Drivers").performClick();
        assertTrue(find(root, "System driver") != null);
        find(root, "Play").performClick();
        // Before any import, the Play card reports the game as not imported and its Play button is
        // disabled.
        assertTrue(find(root, "Not imported") != null);
        assertFalse(play(root).isEnabled());

        // The package holds a single file, so the finished message is import_result with 1 as its
        // middle count.
        File pkg = Stfs.write(new File(a.getCacheDir(), "game.pkg"), GameImporter.TITLE_ID, 0x000D0000, "Game",
                "default.xex", "XEX2");
        find(root, "Import game").performClick();
        // The click starts the picker for a result; its intent is taken from the shadow and
        // answered with the package's file Uri.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pkg)));
        String done = a.getString(R.string.import_result, 0, 1, 0);
        // The import finishes off the main thread and posts its message back, so the main looper
        // is idled every 20 ms, for up to 4 s, until the message shows.
        for (int i = 0; i < 200 && find(root, done) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(find(root, "Imported") != null);
        assertTrue(play(root).isEnabled());
        play(root).performClick();
        // Play starts GameActivity through an explicit component.
        assertEquals(GameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** The Play button on the Play tab's card, beside Import game (the tab bar has a "Play" too). */
    private static TextView play(View root) {
        return find((View) find(root, "Import game").getParent(), "Play");
    }

    @Test
    public void portugueseAppliesThroughTheWrappedContext() {
        LauncherActivity a = Robolectric.setupActivity(LauncherActivity.class);
        // L10n.set stores the choice, and an activity created afterwards picks it up through its
        // wrapped context, so its labels come out in Portuguese.
        L10n.set(a, L10n.PORTUGUESE);
        LauncherActivity again = Robolectric.setupActivity(LauncherActivity.class);
        assertTrue(find(again.getWindow().getDecorView(), "Jogar") != null);
        assertTrue(find(again.getWindow().getDecorView(), "Importar jogo") != null);
    }

    @Test
    public void sliderKeepsAMinimumAboveTheDefaultMaximum() {
        // The minimum of 150 lies above SeekBar's default maximum of 100, and the progress is
        // expected to read that minimum.
        SeekBar s = UiKit.slider(RuntimeEnvironment.getApplication(), 150, 300, 120);
        assertEquals(150, s.getMin());
        assertEquals(150, s.getProgress());
    }
}
