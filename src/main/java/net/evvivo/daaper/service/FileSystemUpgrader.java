/*
 * Brings the on-disk layout up to a target version one step at a time on a background task. The
 * current version is stored as 'fileSystemVersion' in the private 'versionService' preferences.
 * The constructor wires runUpgrades as the worker, UpgradeLogCallback for the result,
 * UpgradeProgressCallback for progress and setProgressVisible for cancel. runUpgrades publishes
 * code 1 at start, code 2 with the new version after each finished step, and code 3 at the end.
 * The progress callback drives the wait dialog through setProgressVisible.
 */
package net.evvivo.daaper.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

import net.evvivo.android.lifecycle.ActivityLifeCycleNotifier;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.lib.android.FileCache;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;
import net.evvivo.task.ProgressPublisher;

public class FileSystemUpgrader {
    private static final String TAG = FileSystemUpgrader.class.getSimpleName();

    public BackgroundTask<Integer, Integer, Integer> upgradeTask;
    AlertDialog progressDialog;
    public Context context;
    private ExternalFilesLocator storage;

    /**
     * The context also acts as the task's lifecycle source, so it must implement
     * ActivityLifeCycleNotifier.
     */
    public FileSystemUpgrader(Context context, EventTracker eventTracker, ExternalFilesLocator storage) {
        this.context = context;
        this.storage = storage;

        if (!(context instanceof ActivityLifeCycleNotifier)) {
            throw new IllegalArgumentException("context must implement ActivityLifeCycleNotifier.");
        }

        BackgroundTask<Integer, Integer, Integer> upgradeTask = new BackgroundTask<>("fileSystemUpgrade", (ActivityLifeCycleNotifier) context, eventTracker);
        upgradeTask.worker = this::runUpgrades;

        // Evaluated once, here: callbacks are enabled only when the stored version is below 2 at
        // construction.
        upgradeTask.callbacksEnabled = new UpgradeVersionPredicate(this).apply(2);
        BackgroundTask<Integer, Integer, Integer> resultTask = upgradeTask.setResultCallback(new UpgradeLogCallback(this), eventTracker.intType);
        // The cancel and progress settings are placed on the task that setResultCallback returns,
        // while upgradeTask keeps the original reference.
        resultTask.cancelCallback = this::setProgressVisible;

        UpgradeProgressCallback callback = new UpgradeProgressCallback(this, context);
        TypeToken<Integer[]> progressType = TypeInterner.intern(new TypeToken<Integer[]>() {});
        resultTask.progressCallback = callback;
        resultTask.progressType = progressType;
        this.upgradeTask = upgradeTask;

        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final int getFileSystemVersion() {
        // Returns 1 when the key is absent, so the first step to run is the one to version 2.
        return context.getSharedPreferences("versionService", Context.MODE_PRIVATE).getInt("fileSystemVersion", 1);
    }

    public final void setFileSystemVersion(int version) {
        SharedPreferences.Editor preferences = context.getSharedPreferences("versionService", Context.MODE_PRIVATE).edit();
        preferences.putInt("fileSystemVersion", version);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next getFileSystemVersion in runUpgrades already sees the new value.
        preferences.apply();
    }

    /**
     * Showing creates the wait dialog only when none exists, so repeated calls keep a single
     * dialog. Hiding dismisses and drops it. Returns true only for a hide call, even when there
     * was no dialog.
     */
    final boolean setProgressVisible(boolean visible) {
        boolean dialogModeChanged = false;

        if (visible) {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createWaitDialog(context, "File System Upgrade");
                progressDialog.setMessage("");
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            dialogModeChanged = true;
        }

        return dialogModeChanged;
    }

    /**
     * params[0] is the current version and params[1] the target. With stored 1 and target 2, the
     * run publishes {1}, runs step 2, stores 2, publishes {2, 2}, publishes {3} and returns 1. If
     * the stored version already meets the target, no step runs and params[0] is returned.
     */
    final int runUpgrades(ProgressPublisher<Integer> progress, Integer... params) {
        int nextVersion;
        int fileSystemVersion = params[0];
        int fileSystemVersionTarget = params[1];
        progress.publish(new Integer[]{1});

        // The loop reads the stored version, which each step done advances. A step that fails
        // leaves the stored value unchanged and ends the run, so the next start tries it again.
        upgrade:
        while (getFileSystemVersion() < fileSystemVersionTarget) {
            fileSystemVersion = getFileSystemVersion();
            nextVersion = fileSystemVersion + 1;

            // a failed upgrade step leaves the stored version unchanged
            upgradeStep:
            {
                // A version with no case does no work but is still stored, so the loop moves
                // through it.
                switch (nextVersion) {
                    case 2:
                        try {
                            // move legacy audio files
                            File filesDir = storage.context.getFilesDir();
                            File newAudioDir = new File(filesDir, "diapenteAudio");
                            File oldAudioDir = new File(filesDir, "audio");
                            // An old 'audio' dir takes over: any existing 'diapenteAudio' dir is
                            // deleted first so the rename target is free.
                            if (oldAudioDir.exists() && oldAudioDir.isDirectory()) {
                                new StringBuilder("upgradeFileSystemToVersion: ").append(oldAudioDir.getAbsolutePath());
                                if (newAudioDir.exists()) {
                                    FileCache.deleteRecursively(newAudioDir);
                                }

                                oldAudioDir.renameTo(newAudioDir);
                            }

                            // move cacheDir to externalCacheDir
                            FileCache.moveFile(storage.context.getCacheDir(), storage.context.getExternalCacheDir());

                            // move diapenteAudio dir to external storage
                            FileCache.moveFile(newAudioDir, new File(storage.getExternalDir(false), "diapenteAudio"));

                            // move lyrics dir to external storage
                            FileCache.moveFile(new File(filesDir, "lyrics"), new File(storage.getExternalDir(false).getParentFile(), "lyrics"));
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Skips both setFileSystemVersion and the {2, …} publish, so the run
                            // goes straight to the final {3}.
                            break upgrade;
                        }
                    default:
                        break;
                }

                setFileSystemVersion(nextVersion);
            }

            // Published after each step done, with the version it stored.
            progress.publish(new Integer[]{2, fileSystemVersion + 1});
        }

        progress.publish(new Integer[]{3});

        // Holds the version read at the start of the last pass: one below the last step written,
        // or the version a failed step left.
        return fileSystemVersion;
    }
}
