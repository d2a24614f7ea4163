/*
 * Manages custom GPU drivers on disk. install() unpacks a picked zip into a fixed staging
 * directory and checks its meta.json against the extracted libraries. It then renames the staging
 * directory to root/<name_version>. installed() rebuilds Driver records by rescanning those
 * directories each time, with nothing cached. selected() and select() link the id stored in
 * preferences to those records, and remove() clears a matching selection before it deletes the
 * files.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Custom GPU drivers. Drivers are installed from zip packages into
 * filesDir/gpu_drivers/<id>/, each holding meta.json and the driver's
 * .so files. The selected driver's id is kept in shared preferences.
 */
final class DriverManager {

    /** Size cap for a single extracted library (200 MB). */
    private static final long MAX_LIB_BYTES = 200L << 20;

    /**
     * fromMeta fills the descriptive fields from meta.json; installed() or install() sets id and
     * dir afterwards.
     */
    static final class Driver {
        String id;            /* directory name on disk */
        String name;
        String description;
        String version;
        String libraryName;
        File dir;
    }

    /**
     * In this preferences file, the key "selected" holds the chosen driver's directory id, or null
     * when none is chosen.
     */
    private static final String PREFS = "gpu_driver";

    private DriverManager() {}

    static File root(Context c) { return new File(c.getFilesDir(), "gpu_drivers"); }

    static String selectedId(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("selected", null);
    }

    static void select(Context c, String id) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("selected", id).apply();
    }

    /** The selected installed driver, or null. */
    static Driver selected(Context c) {
        String id = selectedId(c);
        if (id == null) return null;
        // The id is matched only against drivers that installed() currently lists, so a stored id
        // whose directory is broken or gone gives null but stays in preferences.
        for (Driver d : installed(c)) if (d.id.equals(id)) return d;
        return null;
    }

    static List<Driver> installed(Context c) {
        List<Driver> out = new ArrayList<>();
        File[] dirs = root(c).listFiles(File::isDirectory);
        if (dirs == null) return out;
        for (File d : dirs) {
            try {
                JSONObject meta = new JSONObject(readText(new File(d, "meta.json")));
                Driver dr = fromMeta(meta);
                dr.id = d.getName();
                dr.dir = d;
                // An empty libraryName resolves to the directory itself, which is not a file, so
                // that install is not listed.
                if (new File(d, dr.libraryName).isFile()) out.add(dr);
            } catch (Throwable ignored) {
                /* Broken install — not listed. */
            }
        }
        return out;
    }

    private static Driver fromMeta(JSONObject meta) {
        Driver d = new Driver();
        d.name = meta.optString("name", "Driver");
        d.description = meta.optString("description", "");
        // driverVersion is preferred, then packageVersion, then "?".
        d.version = meta.optString("driverVersion",
                meta.optString("packageVersion", "?"));
        d.libraryName = meta.optString("libraryName", "");
        return d;
    }

    static void remove(Context c, Driver d) {
        // Clearing the selection first means the preference never names a deleted directory; a
        // null selectedId simply fails equals.
        if (d.id.equals(selectedId(c))) select(c, null);
        GameImporter.deleteRecursive(d.dir);
    }

    /**
     * Install a driver package picked by the user (zip).
     * Extracts just meta.json and the .so files — path-sanitized,
     * streams capped. Throws IOException with a user-facing message.
     */
    static Driver install(Context c, Uri uri) throws IOException {
        Map<String, byte[]> small = new HashMap<>();
        File staging = new File(c.getFilesDir(), "gpu_driver.installing");
        // Clearing leftovers from an earlier failed install keeps stale libraries out of this
        // package.
        GameImporter.deleteRecursive(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);

        List<String> libs = new ArrayList<>();
        try (InputStream raw = c.getContentResolver().openInputStream(uri)) {
            if (raw == null) throw new IOException(c.getString(R.string.err_open_file));
            String msg = c.getString(R.string.err_file_too_big);
            ZipInputStream zin = new ZipInputStream(raw);
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // Only the last path component is kept, so "lib/arm64/libx.so" and "../libx.so"
                // both become "libx.so"; a later entry with the same base name overwrites the
                // earlier one.
                String base = new File(e.getName()).getName(); /* path-sanitized */
                if (base.equals("meta.json")) {
                    // meta.json is held in memory, capped at 1 MiB.
                    small.put(base, readAll(zin, 1 << 20, msg));
                } else if (base.endsWith(".so")) {
                    // Each library is capped at 200 MB; going over throws, leaving the staging
                    // directory for the next install to clear.
                    copyLimited(zin, new File(staging, base), MAX_LIB_BYTES, msg);
                    libs.add(base);
                }
            }
        }
        byte[] metaBytes = small.get("meta.json");
        if (metaBytes == null) throw new IOException(c.getString(R.string.err_driver_no_meta));
        Driver d;
        try {
            d = fromMeta(new JSONObject(new String(metaBytes, "UTF-8")));
        } catch (Exception e) {
            throw new IOException(c.getString(R.string.err_driver_bad_meta, e.getMessage()));
        }
        // The name must be a bare file name that was actually extracted: "" and "../a.so" fail the
        // pattern, and "x.so" fails if the zip lacked it.
        if (!d.libraryName.matches("[A-Za-z0-9._-]+\\.so") || !libs.contains(d.libraryName))
            throw new IOException(c.getString(R.string.err_driver_no_lib, d.libraryName));

        /* meta.json is written out for the listing. */
        try (OutputStream out = new FileOutputStream(new File(staging, "meta.json"))) {
            // The original bytes are written unchanged, so installed() parses the same JSON that
            // was validated here.
            out.write(metaBytes);
        }
        /* Directory id from name and version, sanitized. */
        String id = (d.name + "_" + d.version).replaceAll("[^A-Za-z0-9._-]", "_");
        File dest = new File(root(c), id);
        // A driver with the same id is replaced by this install.
        GameImporter.deleteRecursive(dest);
        if (!root(c).isDirectory() && !root(c).mkdirs())
            throw new IOException("Cannot create " + root(c));
        // If the rename fails, the staging directory stays in place and any earlier copy at dest
        // is already gone.
        if (!staging.renameTo(dest)) throw new IOException("Cannot move driver into place");
        d.id = id;
        d.dir = dest;
        return d;
    }

    private static void copyLimited(InputStream in, File out, long limit, String msg)
            throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            long total = 0;
            // The loop stops at end of stream (-1); the total is checked before writing, so at
            // most limit bytes reach the file.
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                if (total > limit) throw new IOException(msg);
                os.write(buf, 0, n);
            }
        }
    }

    private static byte[] readAll(InputStream in, int limit, String msg) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
            // The check comes after each write, so exactly limit bytes are accepted and one more
            // throws.
            if (bos.size() > limit) throw new IOException(msg);
        }
        return bos.toByteArray();
    }

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            // An oversized or unreadable meta.json throws here, and installed() then skips that
            // directory.
            return new String(readAll(in, 1 << 20, "meta.json too large"), "UTF-8");
        }
    }
}
