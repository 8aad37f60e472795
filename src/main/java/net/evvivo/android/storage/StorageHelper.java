/*
 * Builds File objects inside this app's directory on external storage and creates that directory
 * if it is absent. isLegacyDevice reports API level 10 or lower.
 */
package net.evvivo.android.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public final class StorageHelper {

    private final Context context;

    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public StorageHelper(Context context) {
        this.context = context;
    }

    public final File getStorageFile(final String fileName) {
        final String packageName = this.context.getPackageName();

        final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For package com.example.app this is <external root>/Android/data/com.example.app/files.
        final String directoryPath = absolutePath
                + "/Android/data/" + packageName + "/files";

        final File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Only the directory is created; the returned File itself is not.
        return new File(directory, fileName);
    }
}
