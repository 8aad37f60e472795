/*
 * Redirects database opening and path lookup for a wrapped Context. On devices where
 * StorageHelper.isLegacyDevice() is true, names resolve to files from a StorageHelper built on the
 * base context; otherwise both calls go straight to the base context.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import net.evvivo.android.storage.StorageHelper;

public final class CacheContextWrapper extends ContextWrapper {
    private final StorageHelper cacheStorage;

    public CacheContextWrapper(Context base) {
        super(base);
        cacheStorage = new StorageHelper(base);
    }

    @Override
    public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // On the legacy branch the mode argument is dropped, because
        // SQLiteDatabase.openOrCreateDatabase takes only a file and a cursor factory.
        return StorageHelper.isLegacyDevice()
                ? SQLiteDatabase.openOrCreateDatabase(cacheStorage.getStorageFile(name), factory)
                : getBaseContext().openOrCreateDatabase(name, mode, factory);
    }

    /**
     * Uses the same legacy test and getStorageFile call as openOrCreateDatabase, so on legacy
     * devices both resolve a name to the same file.
     */
    @Override
    public final File getDatabasePath(String name) {
        return StorageHelper.isLegacyDevice() ? cacheStorage.getStorageFile(name) : getBaseContext().getDatabasePath(name);
    }
}
