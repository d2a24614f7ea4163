/*
 * Robolectric tests of driver packages built as small zip files. The first installs a driver,
 * checks its derived id and extracted library, selects it, removes it, and checks that the
 * selection is cleared and the driver is gone. The second gives a package whose meta.json names a
 * library the zip does not contain, and expects a localized error with nothing installed.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriverManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a zip holding driver/meta.json and one library file; every call overwrites the same
     * driver.zip in the cache dir.
     */
    private Uri zip(String meta, String lib) throws IOException {
        File f = new File(ctx.getCacheDir(), "driver.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("driver/meta.json"));
            z.write(meta.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("driver/" + lib));
            // The library's content is only the four-byte ELF magic, enough to make it an
            // ELF-looking file.
            z.write(new byte[]{0x7F, 'E', 'L', 'F'});
        }
        return Uri.fromFile(f);
    }

    @Test
    public void installSelectAndRemove() throws Exception {
        DriverManager.Driver d = DriverManager.install(ctx, zip(
                "{\"name\":\"Turnip\",\"driverVersion\":\"24.1 r2\",\"libraryName\":\"libvulkan_freedreno.so\"}",
                "libvulkan_freedreno.so"));
        // Id is the name and version joined by an underscore, with the space replaced: "Turnip"
        // plus "24.1 r2" gives "Turnip_24.1_r2".
        assertEquals("Turnip_24.1_r2", d.id);
        // The library is extracted into the driver's own dir under its declared name.
        assertTrue(new File(d.dir, "libvulkan_freedreno.so").isFile());
        assertEquals(1, DriverManager.installed(ctx).size());

        DriverManager.select(ctx, d.id);
        // After selection, selected() resolves the stored id back to the installed driver's
        // metadata.
        assertEquals("libvulkan_freedreno.so", DriverManager.selected(ctx).libraryName);

        // Removing the selected driver also clears the selection, so selectedId falls back to
        // null, meaning the system driver.
        DriverManager.remove(ctx, DriverManager.selected(ctx));
        assertNull(DriverManager.selectedId(ctx));
        assertEquals(0, DriverManager.installed(ctx).size());
    }

    @Test
    public void refusesAPackageWithoutItsLibrary() throws Exception {
        // meta.json names libvulkan_x.so, but the zip only holds libother.so.
        Uri uri = zip("{\"name\":\"X\",\"libraryName\":\"libvulkan_x.so\"}", "libother.so");
        Exception e = assertThrows(IOException.class, () -> DriverManager.install(ctx, uri));
        // The error message names the missing library.
        assertEquals(ctx.getString(R.string.err_driver_no_lib, "libvulkan_x.so"), e.getMessage());
        // A failed install must not leave a partial driver listed.
        assertEquals(0, DriverManager.installed(ctx).size());
    }
}
