/*
 * Static file helpers for an app cache. They write JSONObjects as two-space indented text and read
 * them back, trim a cache directory by modification age, move files or directory trees by channel
 * copy then delete the source, and delete trees bottom-up. The JSON methods print I/O and parse
 * errors instead of throwing. moveFile and deleteRecursively pass their failures to the caller.
 */
package net.evvivo.lib.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import net.evvivo.lib.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class FileCache {
    private static final String TAG = FileCache.class.getSimpleName();

    public static void writeJson(File file, JSONObject json) {
        writeJsonFile(file, json);
    }

    public static void writeJsonFile(final File file, final JSONObject json) {
        // Any old file is removed first so the content is fully replaced. If createNewFile then
        // reports false, the method returns without writing; an IOException from it is only
        // printed, and writing is still tried.
        if (file.exists()) {
            file.delete();
        }
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileWriter writer = new FileWriter(file);
            Throwable closer = null;
            // Hand-written equivalent of try-with-resources: when writing fails, an exception from
            // close is attached to the original as suppressed instead of replacing it.
            try {
                writer.write(json.toString(2));
                writer.flush();
            } catch (Throwable e) {
                closer = e;
                throw e;
            } finally {
                if (closer != null) {
                    try {
                        writer.close();
                    } catch (Throwable e) {
                        closer.addSuppressed(e);
                    }
                } else {
                    writer.close();
                }
            }
        } catch (IOException | JSONException e) {
            // I/O and JSON errors end here, and the method returns normally either way.
            e.printStackTrace();
        }
    }

    public static JSONObject readJson(final File file) {
        JSONObject json;

        new StringBuilder("JSON file name ").append(file.getName());
        // An empty object is returned when the file is missing, unreadable or not valid JSON.
        json = new JSONObject();
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                Throwable closer = null;
                String line;

                try {
                    StringBuilder builder = new StringBuilder();
                    while ((line =reader.readLine()) != null) {
                        // Lines are joined without separators; JSON allows no raw line breaks
                        // inside strings, so dropping them leaves the parsed content unchanged.
                        builder.append(line);
                    }
                    json = new JSONObject(builder.toString());
                } catch (Throwable e) {
                    closer = e;
                    throw e;
                } finally {
                    if (closer != null) {
                        try {
                            reader.close();
                        } catch (Throwable e) {
                            closer.addSuppressed(e);
                        }
                    } else {
                        reader.close();
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * If a cache folder has at least 1000 items, prune it by 10%, oldest last modified first.
     */
    public static void pruneCache(final File cache) {
        final File[] files;

        files = cache.listFiles();
        if (files != null && files.length >= 1000) {
            int pruneIncrement;

            // Ascending lastModified order, so the oldest files come first and are the ones
            // deleted.
            Arrays.sort(files, (l, r) -> Long.valueOf(l.lastModified())
                    .compareTo(r.lastModified())
            );
            // Ten percent rounded down, e.g. 1005 files give 100 deletions; a failed delete is
            // neither retried nor reported.
            pruneIncrement = files.length / 10;

            Strings.format("pruning cache: %d files", pruneIncrement);
            for (int i = 0; i < pruneIncrement; i++) {
                files[i].delete();
            }
        }
    }

    public static void moveFile(final File sourceLocation, final File targetLocation)
            throws IOException {
        if (sourceLocation != null && sourceLocation.exists() && targetLocation != null) {
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    // mkdir creates one level only, so the target's parent must already exist. The
                    // source directory itself stays in place after its entries are moved.
                    targetLocation.mkdir();
                }

                for (final String filename : sourceLocation.list()) {
                    moveFile(
                            new File(sourceLocation, filename),
                            new File(targetLocation, filename)
                    );
                }
            } else {
                Strings.format("moveFile: %s %s", sourceLocation.getAbsolutePath(), 
                  targetLocation.getAbsolutePath());
                if (targetLocation.exists()) {
                    // An existing target file is replaced. The source is deleted only after
                    // transferTo returns without an exception.
                    targetLocation.delete();
                }
                try (final FileChannel writer = new FileOutputStream(targetLocation).getChannel()) {
                    try (final FileChannel reader = new FileInputStream(sourceLocation).getChannel()) {
                        reader.transferTo(0, reader.size(), writer);
                        sourceLocation.delete();
                    }
                }
            }
        }
    }

    // Deletes a file, or a directory with everything inside it.
    public static void deleteRecursively(File fileOrDirectory) throws FileNotFoundException {
        if (fileOrDirectory.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory; the first
            // failure throws and leaves the remaining entries.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        if (!fileOrDirectory.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + fileOrDirectory);
        }
    }
}
