/*
 * Writes blank PNGs into the imported game directory and checks that GameArt decodes box art at a
 * reduced size, returns achievement icons only for files that exist, returns null for missing art
 * and builds a backdrop only from a real bitmap.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameArtTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each image is a black RGB PNG of the given size, written into GameImporter's game directory,
     * where GameArt looks.
     */
    private void png(String name, int w, int h) throws Exception {
        File dir = GameImporter.gameDir(ctx);
        dir.mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }

    @Test
    public void decodesTheImportedArtAndSkipsWhatIsMissing() throws Exception {
        png("Boxart.png", 400, 560);
        png("Achievement1.png", 64, 64);
        png("Achievement3.png", 64, 64);

        // For 400×560 and 100: 560 halves to 280 and then 140, and one more halving would give 70,
        // below 100, so the sample size is 4 and the height is 560 / 4 = 140.
        Bitmap box = GameArt.boxart(ctx, 100);
        // Sampled down by powers of two while the longest side stays at least 100.
        assertEquals(140, box.getHeight());
        List<Bitmap> icons = GameArt.achievements(ctx, 64);
        // Achievement2 is missing, yet Achievement3 is still returned, so a gap does not end the
        // search.
        assertEquals(2, icons.size());
        assertNull(GameArt.banner(ctx, 100));
        assertNull(GameArt.softBackdrop(null));
        assertTrue(GameArt.softBackdrop(box).getWidth() > 0);
    }
}
