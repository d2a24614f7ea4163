/*
 * Robolectric tests of DLC queuing against an app-private user directory. The first test places an
 * installed pack folder, queues a marketplace package and checks that list() puts the queued entry
 * ahead of the installed one. The second checks that a package with another content type is
 * refused with a localized error and leaves nothing listed.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DlcManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void queuedDlcIsListedBeforeInstalledDlc() throws Exception {
        // An installed pack is simulated by its folder alone; mkdirs returning true shows the
        // folder did not exist beforehand.
        File installed = new File(GameImporter.userDir(ctx), "content/E0000123/584108b7/00000002/Pack0001");
        assertTrue(installed.mkdirs());
        // Package carries the game's title id and the marketplace content type, so it should pass
        // the queue's checks.
        File pkg = Stfs.write(new File(ctx.getCacheDir(), "dlc.pkg"), GameImporter.TITLE_ID,
                DlcManager.CONTENT_MARKETPLACE, "Cool Pack", "pack.bin", "data");
        // queue returns the package's display name.
        assertEquals("Cool Pack", DlcManager.queue(ctx, Uri.fromFile(pkg)));

        List<DlcManager.Dlc> list = DlcManager.list(ctx);
        // Two entries: the queued package first, then the installed folder, which is listed under
        // its folder name.
        assertEquals(2, list.size());
        assertEquals("Cool Pack", list.get(0).name);
        assertTrue(list.get(0).pending);
        assertEquals("Pack0001", list.get(1).name);
        assertEquals(false, list.get(1).pending);
    }

    @Test
    public void refusesAPackageThatIsNotDlc() throws Exception {
        // Same title id but a content type other than the marketplace one.
        File game = Stfs.write(new File(ctx.getCacheDir(), "game.pkg"), GameImporter.TITLE_ID, 0x000D0000, "Game");
        Exception e = assertThrows(IOException.class, () -> DlcManager.queue(ctx, Uri.fromFile(game)));
        // The exception message is the localized err_not_dlc string, which the launcher shows as
        // its status.
        assertEquals(ctx.getString(R.string.err_not_dlc), e.getMessage());
        // A refused package must leave nothing queued behind.
        assertEquals(0, DlcManager.list(ctx).size());
    }
}
