package com.elvodor.castlecrashers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * DLC listing and queueing. Installed DLC is found as directories under
 * a 584108B7/00000002 (title / Marketplace content type) folder in the
 * user dir. Queueing copies a picked, titleId- and type-checked package
 * into dlc_inbox.
 */
final class DlcManager {

    /** Marketplace content type (STFS value). */
    static final int CONTENT_MARKETPLACE = 0x00000002;

    private DlcManager() {}

    static final class Dlc {
        String name;      /* display name (installed: directory name) */
        boolean pending;  /* queued in dlc_inbox, not installed yet */
    }

    /**
     * The inbox lives inside the user dir, so the installed-DLC walk has to skip it.
     */
    static File inbox(Context c) {
        return new File(GameImporter.userDir(c), "dlc_inbox");
    }

    /**
     * Recursively collect directories sitting directly under a
     * 584108B7/00000002 folder, skipping dlc_inbox.
     */
    private static void collectInstalled(File dir, List<Dlc> out, int depth) {
        // Directories more than six levels below the start are never searched.
        if (depth > 6) return;
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) return;
        for (File c : children) {
            File titleDir = dir.getParentFile();
            // A child matches when the directory being listed is named 00000002 and its parent is
            // 584108B7. The title match ignores case, but the content type match does not.
            boolean marketplace = dir.getName().equals("00000002");
            boolean underTitle = titleDir != null
                    && titleDir.getName().equalsIgnoreCase("584108B7");
            if (marketplace && underTitle && !dir.getName().equals("Headers")) {
                Dlc d = new Dlc();
                d.name = c.getName();
                d.pending = false;
                // Matched directories are not descended into.
                out.add(d);
            } else if (!c.getName().equals("dlc_inbox")) {
                // Everything else is walked further, except a folder named dlc_inbox.
                collectInstalled(c, out, depth + 1);
            }
        }
    }

    /** Inbox files show the package header's display name, if any. */
    private static String displayNameOf(File f) {
        try (FileInputStream fis = new FileInputStream(f);
             FileChannel ch = fis.getChannel()) {
            StfsPackage pkg = new StfsPackage(ch);
            // An empty header name falls back to the file name.
            return pkg.displayName.isEmpty() ? f.getName() : pkg.displayName;
        } catch (Throwable t) {
            return f.getName(); /* unreadable package: shows the file name */
        }
    }

    static List<Dlc> list(Context c) {
        List<Dlc> out = new ArrayList<>();
        // Queued entries are listed first, followed by installed ones.
        File[] pending = inbox(c).listFiles(File::isFile);
        if (pending != null) {
            for (File f : pending) {
                Dlc d = new Dlc();
                d.name = displayNameOf(f);
                d.pending = true;
                out.add(d);
            }
        }
        collectInstalled(GameImporter.userDir(c), out, 0);
        return out;
    }

    private static String displayFileName(Context c, Uri uri) {
        String name = null;
        try (Cursor cur = c.getContentResolver().query(uri,
                new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cur != null && cur.moveToFirst()) name = cur.getString(0);
        } catch (Throwable ignored) { /* picker without display names */ }
        // This is the fallback when the provider supplies no usable name.
        if (name == null || name.isEmpty()) name = "dlc_" + System.currentTimeMillis();
        // Anything other than letters, digits, '.', '_' and '-' becomes '_', so the name cannot
        // hold path separators. For example, "My DLC (1).bin" becomes "My_DLC__1_.bin".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Copy a picked package into the inbox. Returns its display name. */
    static String queue(Context c, Uri uri) throws IOException {
        String fileName = displayFileName(c, uri);
        String displayName;
        // The header is checked before anything is written, so a package with the wrong title or
        // content type leaves the inbox untouched.
        try (ParcelFileDescriptor pfd = c.getContentResolver()
                .openFileDescriptor(uri, "r");
             FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
             FileChannel ch = fis.getChannel()) {
            StfsPackage pkg = new StfsPackage(ch);
            if (pkg.titleId != GameImporter.TITLE_ID) {
                throw new IOException(c.getString(R.string.err_dlc_not_cc,
                        String.format("%08X", pkg.titleId)));
            }
            if (pkg.contentType != CONTENT_MARKETPLACE) {
                throw new IOException(c.getString(R.string.err_not_dlc));
            }
            displayName = pkg.displayName.isEmpty() ? fileName : pkg.displayName;
        }
        File dir = inbox(c);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        /* Size cap: 1 GiB. */
        final long MAX = 1024L << 20;
        // A fresh stream is opened for the copy, starting at the beginning of the package.
        File dest = new File(dir, fileName);
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) throw new IOException(c.getString(R.string.err_open_file));
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The cap is checked before each write, so at most 1 GiB is written.
                if (total > MAX) throw new IOException(c.getString(R.string.err_dlc_too_big));
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A partial copy would otherwise stay in the inbox as a pending package.
            dest.delete();
            throw e;
        }
        return displayName;
    }

}
