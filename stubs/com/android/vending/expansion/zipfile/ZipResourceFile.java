/*
 * Working replacement for the expansion file support library's zip reader: reads the central
 * directory of one or more zip files and hands out an AssetFileDescriptor into the zip for each
 * stored (uncompressed) entry, so a MediaPlayer can play it in place.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the library's class, this one offers no input stream for an entry, only a descriptor or
 * the list of entries.
 */
public class ZipResourceFile {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int END_LENGTH = 22;
    private static final int CENTRAL_LENGTH = 46;
    private static final int LOCAL_LENGTH = 30;
    private static final int STORED = 0;

    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /**
     * Adds the entries of another zip; an entry of the same name replaces the earlier one.
     */
    public void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            ByteBuffer end = findEnd(raf);
            int count = end.getShort(10) & 0xffff;
            long size = end.getInt(12) & 0xffffffffL;
            long offset = end.getInt(16) & 0xffffffffL;

            ByteBuffer dir = read(raf, offset, (int) size);
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (dir.getInt(pos) != CENTRAL_SIGNATURE) {
                    throw new IOException("Bad central directory in " + zipFileName);
                }
                int nameLength = dir.getShort(pos + 28) & 0xffff;
                int extraLength = dir.getShort(pos + 30) & 0xffff;
                int commentLength = dir.getShort(pos + 32) & 0xffff;
                byte[] name = new byte[nameLength];
                dir.position(pos + CENTRAL_LENGTH);
                dir.get(name);

                ZipEntryRO entry = new ZipEntryRO(file, new String(name, StandardCharsets.UTF_8));
                entry.mMethod = dir.getShort(pos + 10) & 0xffff;
                entry.mUncompressedLength = dir.getInt(pos + 24) & 0xffffffffL;
                long localOffset = dir.getInt(pos + 42) & 0xffffffffL;
                ByteBuffer local = read(raf, localOffset, LOCAL_LENGTH);
                entry.mOffset = localOffset + LOCAL_LENGTH
                        + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                mEntries.put(entry.mFileName, entry);

                pos += CENTRAL_LENGTH + nameLength + extraLength + commentLength;
            }
        } finally {
            raf.close();
        }
    }

    private static ByteBuffer findEnd(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        // The end record sits at the end of the file, behind a comment of at most 65535 bytes.
        int tail = (int) Math.min(length, END_LENGTH + 0xffff);
        ByteBuffer buffer = read(raf, length - tail, tail);
        for (int pos = tail - END_LENGTH; pos >= 0; pos--) {
            if (buffer.getInt(pos) == END_SIGNATURE) {
                buffer.position(pos);
                return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        throw new IOException("Not a zip file");
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[mEntries.size()]);
    }

    /**
     * Returns a descriptor of the entry's bytes inside the zip, or null when the entry is missing
     * or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = mEntries.get(assetPath);
        return entry == null ? null : entry.getAssetFileDescriptor();
    }

    public static final class ZipEntryRO {
        public final File mFile;
        public final String mFileName;
        public long mOffset;
        public int mMethod;
        public long mUncompressedLength;

        public ZipEntryRO(File file, String fileName) {
            mFile = file;
            mFileName = fileName;
        }

        public AssetFileDescriptor getAssetFileDescriptor() {
            if (mMethod != STORED) {
                return null;
            }
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, mOffset, mUncompressedLength);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }
}
