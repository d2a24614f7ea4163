/*
 * Builds an STFS image in memory for tests and writes it to a file. The image holds a header with
 * the LIVE magic, content type, title id and UTF-16 display name, then a file table in data block
 * 0, then each file's content in whole 4096-byte blocks. Directories are taken from the paths and
 * listed first in the table, followed by files in argument order. Every file but the last gets
 * consecutive blocks. The last is written in reverse block order and linked through the per-block
 * records, so a reader has to follow the chain.
 */
package com.elvodor.castlecrashers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes small read-only STFS packages for the tests (after shared/stfs.md). */
final class Stfs {
    /**
     * Data block k starts at DATA + (k + 1) * BLOCK, so the first BLOCK after DATA holds the
     * per-block records.
     */
    private static final int DATA = 0xA000, BLOCK = 0x1000;

    private Stfs() {
    }

    /**
     * files are path/content pairs; "a/b" puts b in directory a. The file table is data block 0.
     * The last file is not consecutive: its blocks are laid out backwards and chained through the
     * hash table.
     */
    static File write(File f, int titleId, int contentType, String name, String... files) throws IOException {
        List<String> dirs = new ArrayList<>();
        // Starts at 1 for the file-table block; each file adds its length rounded up to whole
        // blocks, and an empty file adds none.
        int blocks = 1;
        for (int i = 0; i < files.length; i += 2) {
            int slash = files[i].lastIndexOf('/');
            if (slash > 0 && !dirs.contains(files[i].substring(0, slash)))
                dirs.add(files[i].substring(0, slash));
            blocks += (files[i + 1].length() + BLOCK - 1) / BLOCK;
        }
        // For default.xex (4 chars), media/Boxart.png (3) and data.bin (9000), the files need 1 +
        // 1 + 3 blocks, 6 with the table, so the buffer is DATA + 7 * BLOCK bytes and block index
        // 5 ends exactly at its end.
        ByteBuffer b = ByteBuffer.allocate(DATA + (blocks + 1) * BLOCK);
        b.put(0, "LIVE".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0x340, 0x971A).putInt(0x344, contentType).putInt(0x360, titleId);
        b.put(0x37B, (byte) 1).put(0x37C, (byte) 1);
        b.put(0x411, name.getBytes(StandardCharsets.UTF_16BE));
        int entry = 0;
        // Directories take the first table entries, so a file's parent is the directory's index in
        // dirs; 0xFFFF marks the root.
        for (String d : dirs)
            entry(b, entry++, d, 0x80, 0, 0, 0xFFFF);
        int next = 1;
        for (int i = 0; i < files.length; i += 2) {
            byte[] data = files[i + 1].getBytes(StandardCharsets.UTF_8);
            int n = (data.length + BLOCK - 1) / BLOCK;
            boolean chained = i + 2 == files.length;
            // A chained file starts at its highest block and runs downwards: with next = 3 and n =
            // 3, it reads from blocks 5, 4 and 3 in that order.
            int first = chained ? next + n - 1 : next;
            int slash = files[i].lastIndexOf('/');
            int parent = slash > 0 ? dirs.indexOf(files[i].substring(0, slash)) : 0xFFFF;
            // Flags are 0x80 for a directory, 0x40 for a consecutive file and 0 for the chained
            // one, and the name length shares the same byte.
            entry(b, entry++, files[i].substring(slash + 1), chained ? 0 : 0x40, first, data.length, parent);
            for (int k = 0; k < n; k++) {
                int block = chained ? first - k : first + k;
                b.put(DATA + (block + 1) * BLOCK, data, k * BLOCK, Math.min(BLOCK, data.length - k * BLOCK));
                // Each block has a 0x18-byte record starting at DATA whose last byte names the
                // next block, so 5 points to 4 and 4 to 3, and the final block's record stays
                // zero.
                if (chained && k + 1 < n)
                    b.put(DATA + block * 0x18 + 0x17, (byte) (block - 1));
            }
            next += n;
        }
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(b.array());
        }
        return f;
    }

    private static void entry(ByteBuffer b, int index, String name, int flags, int first, int size, int parent) {
        // Table entries are 0x40 bytes each, starting at data block 0.
        int o = DATA + BLOCK + index * 0x40;
        b.put(o, name.getBytes(StandardCharsets.US_ASCII));
        b.put(o + 0x28, (byte) (flags | name.length()));
        // The first block is written as one byte, and the parent and size are written big-endian,
        // ByteBuffer's default order.
        b.put(o + 0x2F, (byte) first).putShort(o + 0x32, (short) parent).putInt(o + 0x34, size);
    }
}
