/*
 * Keeps a directory of cached files named by key. Each write goes to a '.partial' sibling that is
 * renamed to the key only when it is complete. FileCache creates the directory, opens a CacheEntry
 * per key, removes leftover partial files, wipes the tree and counts mp3 files. A writer calls
 * openOutputStream, writes through outputStream while totalBytes is kept outside, then closeFile
 * promotes or discards the partial file. A reader sets resumeOffset before openInputStream to
 * start mid-file.
 */
package net.evvivo.daaper.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;
import net.evvivo.lib.Strings;

public class FileCache {
    static final String TAG = FileCache.class.getSimpleName();

    public File cacheDir;
    private String keyPrefix;

    public FileCache(File cacheDir, String keyPrefix) {
        // An existing directory is accepted as it is; a missing one that mkdirs cannot create
        // throws.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalArgumentException("unable to create cache directory");
        }

        this.cacheDir = cacheDir;
        this.keyPrefix = keyPrefix;
    }

    public FileCache(File cacheDir) {
        this(cacheDir, "");
    }

    public final CacheEntry openEntry(String key, boolean readOnly) throws IOException {
        return new CacheEntry(cacheDir, key, readOnly, keyPrefix);
    }

    /**
     * Deletes the whole tree, and with create makes the directory again so new entries can be
     * written. If deletion throws, the error is printed and the directory is not recreated.
     */
    public final void reset(boolean create) {
        try {
            net.evvivo.lib.android.FileCache.deleteRecursively(cacheDir);
            if (create) {
                cacheDir.mkdirs();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static final boolean isPartialFile(String fileName) {
        return fileName.endsWith(".partial");
    }

    /**
     * Deletes each '.partial' file directly inside cacheDir, such as writes that never reached
     * closeFile; subdirectories are not searched.
     */
    public final void deletePartialFiles() {
        File[] filesToDelete = cacheDir.listFiles(PartialFileFilter.INSTANCE);
        for (File fileToDelete : filesToDelete) {
            if (fileToDelete.delete()) {
                Strings.format("deleted %s", fileToDelete.getName());
            }
        }
    }

    /**
     * Counts files ending '.mp3' in the tree. With stopWhenFound, each level breaks as soon as its
     * count turns nonzero, so the result is 0 or 1, which works as a presence test.
     */
    public final int countMp3Files(File directory, boolean stopWhenFound) {
        int result = 0;
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                result += countMp3Files(file, stopWhenFound);
            } else if (file.getName().endsWith(".mp3")) {
                ++result;
            }

            if (stopWhenFound && result != 0) {
                break;
            }
        }

        return result;
    }

    public static final class CacheEntry {
        public BufferedOutputStream outputStream;
        private BufferedInputStream inputStream;
        private File file;
        private final boolean readOnly;
        private File partialFile;

        /**
         * True when the key's file existed at construction or closeFile renamed the partial file
         * into place.
         */
        public boolean complete;
        public long contentLength;
        /**
         * Number of bytes openInputStream skips before returning the stream; 0 reads from the
         * start.
         */
        public int resumeOffset;
        /**
         * Bytes written so far, updated outside this class. closeFile compares it with
         * contentLength and then resets it to 0.
         */
        public int totalBytes;

        /**
         * An existing file makes the entry complete with its current length and leaves partialFile
         * null. A missing file gets a partial path, and any old file at that path is deleted so a
         * new write starts empty.
         */
        CacheEntry(File cacheDir, String key, boolean readOnly, String keyPrefix) {
            file = new File(cacheDir, key);

            this.readOnly = readOnly;

            if (!file.exists()) {
                partialFile = new File(cacheDir, key + ".partial");
                // The name is key, '.', keyPrefix, '.partial'; e.g. key 'a.mp3' with prefix 'p'
                // gives 'a.mp3.p.partial'.
                partialFile = new File(cacheDir, Strings.format("%s.%s%s", key, keyPrefix, ".partial"));
                if (partialFile.exists()) {
                    partialFile.delete();
                }
            } else {
                contentLength = file.length();
                complete = true;
            }
        }

        public final String getAbsolutePath() {
            String returnValue;
            if (file == null) {
                returnValue = "";
            } else {
                Strings.format("path: %s", file.getPath());
                Strings.format("absolute path: %s", file.getAbsolutePath());
                returnValue = file.getAbsolutePath();
            }

            return returnValue;
        }

        /**
         * Opens the final file, not the partial one, and returns null when it is missing. skip may
         * move fewer bytes than asked, so the loop adds up results until they reach resumeOffset;
         * e.g. 5000 may come as 4096 and then 904.
         */
        public final InputStream openInputStream() {
            BufferedInputStream returnValue = null;

            try {
                inputStream = new BufferedInputStream(new FileInputStream(file));

                if (resumeOffset != 0) {
                    try {
                        int skipped = 0;
                        do {
                            skipped += inputStream.skip(resumeOffset - skipped);
                            Strings.format("total skipped: %d/%d", skipped, resumeOffset);
                        } while (skipped != resumeOffset);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                returnValue = inputStream;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return returnValue;
        }

        /**
         * Only a writable entry opens. It records the expected length, then opens partialFile from
         * its start, replacing any contents. Returns false for a read-only entry or when the file
         * cannot be created or opened.
         */
        public final boolean openOutputStream(long contentLength) {
            boolean returnValue = false;

            if (!readOnly) {
                this.contentLength = contentLength;
                try {
                    partialFile.createNewFile();
                    outputStream = new BufferedOutputStream(new FileOutputStream(partialFile));
                    returnValue = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return returnValue;
        }

        /**
         * Removes only the final file; a partial file is left in place.
         */
        public final void deleteFile() {
            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * Finalises a write: the partial file is promoted only when it was written out and
         * totalBytes equals contentLength, otherwise it is deleted and the entry stays incomplete.
         */
        @SneakyThrows
        public final void closeFile() throws IOException {
            boolean partialDeleted = false;

            // Only an entry with an open writer is promoted or discarded; an entry that was only
            // read just closes its input stream below.
            if (outputStream != null) {
                boolean written = false;
                try {
                    outputStream.flush();
                    outputStream.close();
                    written = true;
                } finally {
                    // Cleared even when flush or close throws, so a later closeFile does not act
                    // on the partial file again. With contentLength 1000, a totalBytes of 1000
                    // renames the file, while 600 deletes it.
                    outputStream = null;
                    // Complete only once the renamed file holds all the bytes.
                    if (written && totalBytes == contentLength && partialFile.renameTo(file)) {
                        complete = true;
                    } else {
                        partialDeleted = partialFile.delete();
                        complete = false;
                    }

                    Strings.format("closeFile contentLength %d total %d complete %b partialDeleted %b", contentLength, totalBytes, complete, partialDeleted);
                    // Reset so the next write on this entry counts from zero.
                    totalBytes = 0;
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } finally {
                    inputStream = null;
                }
            }

            file.getParentFile().listFiles(TempFileFilter.INSTANCE);
        }
    }
}
