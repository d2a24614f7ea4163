package com.elvodor.castlecrashers;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports the owner-supplied full game into app-private storage.
 *
 * The package is an STFS title package picked by the user and extracted into
 * Context.getFilesDir(). The file list + SHA-256 hashes the package must match
 * are baked into the APK assets (import-manifest.json).
 *
 * Every extracted file is hashed and compared to the manifest. Files listed as
 * "core" in the manifest must be present and match, otherwise the import fails.
 * Other files that don't match are counted, never fatal.
 *
 * Threading: call off the main thread. Progress is reported through Progress
 * (files done, total, current path); throws IOException with a user-facing
 * message on any problem.
 */
final class GameImporter {
    static final int TITLE_ID = 0x584108B7;

    private GameImporter() {
    }

    /** Result of an import run. */
    static final class Result {
        int imported;     // files extracted and hash-verified
        int mismatched;   // non-core files hash-mismatching (counted)
        int missing;      // manifest files absent from the package (counted)
        String message;   // user-facing summary
    }

    /** Progress callback; called from the import thread. */
    interface Progress {
        /** @param done files processed so far, @param total files in the package. */
        void onProgress(int done, int total, String path);
    }

    /**
     * Extract the package at {@code pkgUri} into gameDir(), verify per manifest.
     * Blocking; off the main thread.
     */
    static Result importPackage(Context ctx, Uri pkgUri, Progress progress) throws Exception {
        JSONObject manifest = loadManifest(ctx);
        JSONObject want = manifest.getJSONObject("files");           // path -> {sha256, ...}
        JSONArray coreArr = manifest.getJSONArray("core_files");     // path must verify
        Set<String> core = new HashSet<>();
        for (int i = 0; i < coreArr.length(); i++)
            core.add(coreArr.getString(i));

        // Stage into a temp dir and publish only on full success, so a failed
        // import never leaves a half-imported library in place.
        File stage = new File(ctx.getFilesDir(), "game.importing");
        // Clears leftovers from an earlier import that failed or was interrupted.
        deleteRecursive(stage);
        if (!stage.mkdirs())
            throw new IOException("Cannot create " + stage);

        Result r = new Result();
        Set<String> got = new HashSet<>();
        // The package is read through a FileChannel over the picked file's descriptor;
        // all three stay open until every entry has been extracted.
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(pkgUri, "r");
                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                FileChannel ch = fis.getChannel()) {
            StfsPackage pkg = new StfsPackage(ch);
            // The error shows the found title id as 8 hex digits.
            if (pkg.titleId != TITLE_ID)
                throw new IOException(ctx.getString(R.string.err_not_cc, String.format("%08X", pkg.titleId)));
            if (pkg.contentType != 0x000D0000) /* full game */
                throw new IOException(ctx.getString(R.string.err_not_game_pkg));

            // Directories are excluded from the count, so done reaches total exactly.
            int total = 0, done = 0;
            for (StfsPackage.Entry e : pkg.entries)
                if (!e.isDir) total++;

            for (StfsPackage.Entry e : pkg.entries) {
                if (e.isDir) continue;
                progress.onProgress(done, total, e.path);

                File out = new File(stage, e.path);
                // The trailing separator keeps a sibling such as "game.importing2" from passing
                // the prefix test. Entries that resolve outside the stage dir (for example via
                // "..") abort the whole import.
                String stageRoot = stage.getCanonicalPath() + File.separator;
                if (!out.getCanonicalPath().startsWith(stageRoot))
                    throw new IOException("Invalid path in package: " + e.path);
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot create " + parent);

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The hash is computed while the entry is written, so each entry is read only
                // once.
                try (OutputStream os = new DigestOutputStream(
                        new BufferedOutputStream(new FileOutputStream(out), 65536), md)) {
                    pkg.extract(e, os);
                }
                String sha = hex(md.digest());
                // Recorded even on a mismatch, so a kept non-core file is not also counted as
                // missing.
                got.add(e.path);

                JSONObject w = want.optJSONObject(e.path);
                // Case-insensitive comparison against the lowercase hex digest. An entry absent
                // from "files" never matches: it is counted as mismatched, or fails the import if
                // listed as core.
                boolean match = w != null && w.getString("sha256").equalsIgnoreCase(sha);
                if (match) {
                    r.imported++;
                } else if (core.contains(e.path)) {
                    // A core file did not verify: refuse rather than boot
                    // against different/corrupt data.
                    throw new IOException(ctx.getString(R.string.err_core_mismatch, e.path));
                } else {
                    // Non-core file not matching: counted, kept.
                    r.mismatched++;
                }
                done++;
            }
            // Final progress callback with done == total and an empty path.
            progress.onProgress(total, total, "");
        }

        // Every manifest core file must have shown up.
        for (String c : core)
            if (!got.contains(c))
                throw new IOException(ctx.getString(R.string.err_core_missing, c));
        // Count what the manifest expects but the package lacked (informational).
        Iterator<String> it = want.keys();
        // Each manifest path that never appeared in the package adds to missing.
        while (it.hasNext())
            if (!got.contains(it.next()))
                r.missing++;

        // Marker recording a completed import (checked by isImported).
        File marker = new File(stage, ".import-ok");
        // Written inside the stage before the rename, so it reaches gameDir only together with the
        // data.
        try (OutputStream os = new FileOutputStream(marker)) {
            os.write(("imported=" + r.imported + "\n").getBytes(StandardCharsets.UTF_8));
        }

        // Publish: replace any previous library.
        File dest = gameDir(ctx);
        deleteRecursive(dest);
        // Stage and destination both live under getFilesDir().
        if (!stage.renameTo(dest))
            throw new IOException("Cannot move imported data into place");
        r.message = ctx.getString(R.string.import_result, r.imported, r.mismatched, r.missing);
        return r;
    }

    /** The app-private user data dir (config lives here). */
    static File userDir(Context ctx) {
        return new File(ctx.getFilesDir(), "user");
    }

    static File gameDir(Context ctx) {
        return new File(ctx.getFilesDir(), "game");
    }

    static File configFile(Context ctx) {
        return new File(userDir(ctx), "castle_crashers.toml");
    }

    /** True once the game data has been imported. */
    static boolean isImported(Context ctx) {
        // A published import always contains default.xex + the .import-ok marker.
        return new File(gameDir(ctx), "default.xex").isFile()
                && new File(gameDir(ctx), ".import-ok").isFile();
    }

    // ---- internals ----

    private static JSONObject loadManifest(Context ctx) throws Exception {
        try (InputStream is = ctx.getAssets().open("import-manifest.json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = is.read(b)) > 0)
                bo.write(b, 0, n);
            return new JSONObject(bo.toString("UTF-8"));
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Formatting a negative byte with %02x gives its unsigned value, so every byte becomes
        // exactly two lowercase digits (64 for SHA-256).
        for (byte x : d)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null)
                for (File k : kids)
                    deleteRecursive(k);
        }
        // Works on plain files as well; the result is ignored, and a missing path is a no-op.
        f.delete();
    }

    // ---- User settings import/export (config TOML) ----

    /** Current config text, or "" when no config file exists. */
    static String readConfig(Context ctx) throws IOException {
        File f = configFile(ctx);
        if (!f.isFile())
            return "";
        try (InputStream is = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0)
                bo.write(b, 0, n);
            return bo.toString("UTF-8");
        }
    }

    /** Writes the config with path keys stripped. */
    static void writeConfig(Context ctx, String text) throws IOException {
        File dir = userDir(ctx);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        // Replaces any existing config file.
        try (OutputStream os = new FileOutputStream(configFile(ctx))) {
            os.write(stripPathKeys(text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Imports a user-picked config file (at most 1 MiB). */
    static void importSettings(Context ctx, Uri uri) throws IOException {
        File dir = userDir(ctx);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            if (is == null)
                throw new IOException(ctx.getString(R.string.err_open_file));
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) {
                bo.write(b, 0, n);
                // Checked after each chunk: exactly 1 MiB is accepted, and anything larger throws
                // before any config is written.
                if (bo.size() > 1048576)
                    throw new IOException(ctx.getString(R.string.err_config_too_big));
            }
        }
        // Path keys are stripped inside writeConfig.
        writeConfig(ctx, bo.toString("UTF-8"));
    }

    /**
     * Drop machine-local path keys from a config so a TOML from another device
     * can't override paths. Any launcher-controlled arg (game/user/update/cache/
     * metadata roots, log file, GPU plugin/driver, hook dir) is removed.
     */
    static String stripPathKeys(String body) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty lines. Every line is re-emitted with '\n', so CRLF
        // input comes out as LF.
        for (String line : body.split("\r?\n", -1)) {
            // The key is the text before the first '=', trimmed, so "  log_file = x" matches.
            // Quoted or dotted keys are not matched.
            String key = line.trim().split("=", 2)[0].trim();
            if (!PATH_KEYS.contains(key))
                out.append(line).append('\n');
        }
        // Collapse trailing blank lines.
        return out.toString().replaceAll("\n+$", "\n");
    }

    private static final Set<String> PATH_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "game_data_root", "user_data_root", "update_data_root", "cache_root",
                "metadata_root", "log_file", "gpu_plugin", "gpu_driver_dir",
                "gpu_driver_lib", "gpu_hook_lib_dir")));
}
