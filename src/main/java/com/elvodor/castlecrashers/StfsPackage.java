package com.elvodor.castlecrashers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an STFS package (CON/LIVE/PIRS): the header fields, the file table and each file's blocks,
 * consecutive or chained through the level-0 hash tables. SVOD packages are refused.
 */
final class StfsPackage {
    private static final int BLOCK = 0x1000;

    /** A file-table entry; path is joined with '/' from the root. */
    static final class Entry {
        String path;
        boolean isDir;
        boolean consecutive;
        int firstBlock;
        long size;
    }

    final int titleId;
    final int contentType;
    final String displayName;
    final List<Entry> entries = new ArrayList<>();

    private final FileChannel ch;
    private final int tables;    // hash tables per level: 1 (read-only LIVE/PIRS) or 2 (CON)
    private final long dataStart;

    StfsPackage(FileChannel ch) throws IOException {
        this.ch = ch;
        ByteBuffer h = read(0, 0x491);
        String magic = new String(h.array(), 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS"))
            throw new IOException("Not an STFS package");
        if (h.getInt(0x3A9) != 0)
            throw new IOException("SVOD packages are not supported");
        contentType = h.getInt(0x344);
        titleId = h.getInt(0x360);
        tables = 1 << ((~h.get(0x37B)) & 1);
        dataStart = (h.getInt(0x340) + 0xFFF) & 0xF000;
        String name = new String(h.array(), 0x411, 0x80, StandardCharsets.UTF_16BE);
        int nul = name.indexOf('\0');
        displayName = nul < 0 ? name : name.substring(0, nul);
        readFileTable(u16le(h, 0x37C), int24le(h, 0x37E));
    }

    private void readFileTable(int count, int block) throws IOException {
        List<String> names = new ArrayList<>();
        List<Integer> parents = new ArrayList<>();
        table:
        for (int i = 0; i < count; i++) {
            ByteBuffer t = read(offset(block), BLOCK);
            for (int o = 0; o < BLOCK; o += 0x40) {
                int flags = t.get(o + 0x28) & 0xFF;
                if ((flags & 0x3F) == 0)
                    break table;
                Entry e = new Entry();
                e.isDir = (flags & 0x80) != 0;
                e.consecutive = (flags & 0x40) != 0;
                e.firstBlock = int24le(t, o + 0x2F);
                e.size = t.getInt(o + 0x34) & 0xFFFFFFFFL;
                names.add(new String(t.array(), o, flags & 0x3F, StandardCharsets.US_ASCII));
                parents.add(t.getShort(o + 0x32) & 0xFFFF);
                entries.add(e);
            }
            if (i + 1 < count)
                block = nextBlock(block);
        }
        // Parents are table indexes; walking up is bounded so a looping table can't hang.
        for (int k = 0; k < entries.size(); k++) {
            String path = names.get(k);
            for (int up = parents.get(k), depth = 0; up != 0xFFFF; up = parents.get(up), depth++) {
                if (up >= names.size() || depth > names.size())
                    throw new IOException("Invalid file table");
                path = names.get(up) + "/" + path;
            }
            entries.get(k).path = path;
        }
    }

    /** Writes the file's bytes to out. */
    void extract(Entry e, OutputStream out) throws IOException {
        int block = e.firstBlock;
        for (long left = e.size; left > 0; left -= BLOCK) {
            int n = (int) Math.min(BLOCK, left);
            out.write(read(offset(block), n).array(), 0, n);
            if (left > BLOCK)
                block = e.consecutive ? block + 1 : nextBlock(block);
        }
    }

    /** Data block number to file offset, skipping the interleaved hash-table blocks. */
    private long offset(int b) {
        long backing = b + (b + 170) / 170 * tables;
        if (b >= 170)
            backing += (b + 28900) / 28900 * tables;
        if (b >= 28900)
            backing += tables;
        return dataStart + backing * BLOCK;
    }

    /** The next block of b's chain, from its entry in the level-0 hash table of its group. */
    private int nextBlock(int b) throws IOException {
        long table = offset(b - b % 170) - tables * BLOCK;
        ByteBuffer entry = read(table + (b % 170) * 0x18L + 0x15, 3);
        return (entry.get(0) & 0xFF) << 16 | (entry.get(1) & 0xFF) << 8 | (entry.get(2) & 0xFF);
    }

    private ByteBuffer read(long pos, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len);
        while (b.hasRemaining())
            if (ch.read(b, pos + b.position()) < 0)
                throw new IOException("Not an STFS package (truncated)");
        return b;
    }

    private static int u16le(ByteBuffer b, int o) {
        return (b.get(o) & 0xFF) | (b.get(o + 1) & 0xFF) << 8;
    }

    private static int int24le(ByteBuffer b, int o) {
        return u16le(b, o) | (b.get(o + 2) & 0xFF) << 16;
    }
}
