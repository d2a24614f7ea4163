package com.elvodor.castlecrashers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Display artwork (boxart, banner, achievement icons) read at display time
 * from the imported game files in app-private storage.
 * Each returns null when the game is not imported yet or a file is missing/corrupt.
 */
final class GameArt {

    private GameArt() {
    }

    static Bitmap banner(Context c, int maxSide) {
        return load(new File(GameImporter.gameDir(c), "MarketplaceBanner.png"), maxSide);
    }

    static Bitmap boxart(Context c, int maxSide) {
        return load(new File(GameImporter.gameDir(c), "Boxart.png"), maxSide);
    }

    static List<Bitmap> achievements(Context c, int maxSide) {
        List<Bitmap> out = new ArrayList<>();
        // Achievement1..12; missing or unreadable icons are skipped, so the list may be shorter or
        // empty.
        for (int i = 1; i <= 12; i++) {
            Bitmap b = load(new File(GameImporter.gameDir(c), "Achievement" + i + ".png"), maxSide);
            if (b != null)
                out.add(b);
        }
        return out;
    }

    /**
     * Soft backdrop: the source downscaled to a tiny size and rescaled up,
     * which blurs it cheaply.
     */
    static Bitmap softBackdrop(Bitmap src) {
        if (src == null)
            return null;
        // Example: a 1920x1080 source goes to 80x45, then 240x135, and returns 160x90. Each side
        // is at least 8 px.
        int w = Math.max(8, src.getWidth() / 24);
        int h = Math.max(8, src.getHeight() / 24);
        Bitmap tiny = Bitmap.createScaledBitmap(src, w, h, true);
        Bitmap soft = Bitmap.createScaledBitmap(tiny, w * 3, h * 3, true);
        return Bitmap.createScaledBitmap(soft, w * 2, h * 2, true);
    }

    private static Bitmap load(File f, int maxSide) {
        if (!f.isFile())
            return null;
        try {
            // Bound the decode to ~maxSide px (power-of-two) so the full-res PNG
            // is never held.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            int sample = 1;
            // Expects maxSide > 0. Example: a 2000 px image with maxSide 500 yields sample 4,
            // decoding to 500 px; the longest side never drops below maxSide. If the bounds pass
            // fails, outWidth is -1 and sample stays 1.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide)
                sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } catch (Throwable t) {
            return null;
        }
    }
}
