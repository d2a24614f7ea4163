/*
 * Builds STFS packages with the Stfs helper and runs them through GameImporter. A full game
 * package must come out file by file with identical content. Packages for another title or content
 * type, and a file that is no package at all, must be refused without leaving a game behind. A
 * settings file must lose its path keys. Content is read back as UTF-8 from GameImporter's game
 * directory.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void importsEveryFileOfTheGamePackage() throws Exception {
        // 9000 characters need three 4096-byte blocks, and as the last pair this is also the file
        // Stfs lays out backwards and chains, so reading it back checks both multi-block and
        // chained reads.
        String big = "0123456789".repeat(900);
        File pkg = Stfs.write(new File(ctx.getCacheDir(), "game.pkg"), GameImporter.TITLE_ID, 0x000D0000, "Game",
                "default.xex", "XEX2", "media/Boxart.png", "png", "data.bin", big);
        // The callback keeps only its last done and total counts; both are 3, the number of files,
        // while the media directory is not counted.
        int[] last = new int[2];
        GameImporter.Result r = GameImporter.importPackage(ctx, Uri.fromFile(pkg), (done, total, path) -> {
            last[0] = done;
            last[1] = total;
        });

        File game = GameImporter.gameDir(ctx);
        assertEquals("XEX2", read(new File(game, "default.xex")));
        assertEquals("png", read(new File(game, "media/Boxart.png")));
        assertEquals(big, read(new File(game, "data.bin")));
        assertTrue(GameImporter.isImported(ctx));
        assertEquals(3, last[0]);
        assertEquals(3, last[1]);
        // The shipped manifest lists no files, so none verify and none are missing.
        assertEquals(ctx.getString(R.string.import_result, 0, 3, 0), r.message);
    }

    @Test
    public void refusesOtherTitlesContentTypesAndNonPackages() throws Exception {
        // Right header but the wrong title id; the error carries the id as eight hex digits.
        File other = Stfs.write(new File(ctx.getCacheDir(), "other.pkg"), 0x12345678, 0x000D0000, "x");
        Exception e = assertThrows(IOException.class, () -> GameImporter.importPackage(ctx, Uri.fromFile(other), null));
        assertEquals(ctx.getString(R.string.err_not_cc, "12345678"), e.getMessage());

        // Right title, but content type 2 is refused as not a game package.
        File dlc = Stfs.write(new File(ctx.getCacheDir(), "dlc.pkg"), GameImporter.TITLE_ID, 2, "x");
        e = assertThrows(IOException.class, () -> GameImporter.importPackage(ctx, Uri.fromFile(dlc), null));
        assertEquals(ctx.getString(R.string.err_not_game_pkg), e.getMessage());

        // 4096 zero bytes carry no package header at all.
        File zip = new File(ctx.getCacheDir(), "game.zip");
        try (FileOutputStream os = new FileOutputStream(zip)) {
            os.write(new byte[0x1000]);
        }
        assertThrows(IOException.class, () -> GameImporter.importPackage(ctx, Uri.fromFile(zip), null));
        // None of the three refused inputs may leave the game marked as imported.
        assertFalse(GameImporter.isImported(ctx));
    }

    @Test
    public void importedSettingsLoseTheirPathKeys() throws Exception {
        File toml = new File(ctx.getCacheDir(), "in.toml");
        try (FileOutputStream os = new FileOutputStream(toml)) {
            // The input mixes CRLF and LF endings and has an indented key, a key without spaces
            // around = and trailing blank lines.
            os.write("vsync = true\r\n  log_file = \"/x\"\ngpu_driver_dir=/y\n[audio]\nvolume = 3\n\n\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        GameImporter.importSettings(ctx, Uri.fromFile(toml));
        // Both path keys are dropped whatever their indentation or spacing, CRLF becomes LF, the
        // trailing blank lines reduce to one final newline, and the section header and its key are
        // kept.
        assertEquals("vsync = true\n[audio]\nvolume = 3\n", GameImporter.readConfig(ctx));
    }
}
