package net.evvivo.lib.android;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

/**
 * Finds the app's directories for one type of files (for example Environment.DIRECTORY_MUSIC).
 * The external dir is the one on the device's own shared storage. The primary dir and the cache
 * dir are on removable storage while such a volume is mounted, and fall back to the device's own
 * storage when none is.
 */
public final class ExternalFilesLocator {

    public final Context context;
    private final String type;
    private final MountHandler mountHandler;

    /** The type's directory on a mounted removable volume, null when there is none. */
    private File removableDir;
    private File removableCacheDir;

    public ExternalFilesLocator(Context context, String type) {
        this.context = context;
        this.type = type;
        mountHandler = new MountHandler();
        locateRemovable();
    }

    /**
     * Looks through the secondary storage volumes for the first mounted one.
     */
    private void locateRemovable() {
        // Cleared first, so a volume that was unmounted since the last look is dropped when no
        // mounted one is found.
        removableDir = null;
        removableCacheDir = null;
        File[] dirs = context.getExternalFilesDirs(type);
        File[] cacheDirs = context.getExternalCacheDirs();
        // Index 0 of getExternalFilesDirs is the device's own shared storage, so the search starts
        // at 1 to look at secondary volumes only.
        for (int i = 1; i < dirs.length; i++) {
            // Entries can be null for volumes that are not available; those are skipped.
            if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                removableDir = dirs[i];
                // The cache dir is taken from the same volume index; when the cache array is
                // shorter, there is none and getCacheDir falls back.
                removableCacheDir = i < cacheDirs.length ? cacheDirs[i] : null;
                break;
            }
        }
    }

    /**
     * Whether a removable volume is mounted.
     */
    public boolean isAvailable() {
        return removableDir != null;
    }

    /**
     * The type's directory on the device's own shared storage, or under the internal files
     * directory while that storage is not mounted. create makes the directory when it is missing.
     */
    public File getExternalDir(boolean create) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            // While shared storage is not mounted, getExternalFilesDir gives null, so the type's
            // folder under the internal files dir is used.
            dir = new File(context.getFilesDir(), type);
        }
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public String getInternalDirectory(boolean create) {
        return getExternalDir(create).getAbsolutePath();
    }

    /**
     * The type's directory on removable storage, or the external dir when no volume is mounted.
     */
    public File getPrimaryDir() {
        return removableDir != null ? removableDir : getExternalDir(false);
    }

    public String getExternalDirectory() {
        return getPrimaryDir().getAbsolutePath();
    }

    /**
     * The cache directory beside the primary dir.
     */
    public File getCacheDir() {
        File dir = removableCacheDir != null ? removableCacheDir : context.getExternalCacheDir();
        // getExternalCacheDir is null while shared storage is not mounted; the internal cache dir
        // is the last fallback.
        return dir != null ? dir : context.getCacheDir();
    }

    public File getDirectory() {
        return getCacheDir();
    }

    public MountHandler getMountHandler() {
        return mountHandler;
    }

    /**
     * Takes the media mount broadcasts, after which the removable volume is looked up again.
     */
    public final class MountHandler {
        public void onMediaAction(String action) {
            // Other actions leave the located volume as it is.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                locateRemovable();
            }
        }
    }
}
