/*
 * Moves cached audio, lyrics and cache files between storage locations on a background task, while
 * a preference stays disabled. startMove builds the task. CacheMoveWorker calls moveCacheFiles off
 * the UI thread, and CacheMoveCallback re-enables the preference on the UI handler and reports a
 * failure. The caller's context must implement ActivityLifeCycleNotifier.
 */
package net.evvivo.daaper.service;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;

import java.io.File;
import java.io.IOException;

import net.evvivo.android.lifecycle.ActivityLifeCycleNotifier;
import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.lib.android.FileCache;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.DialogController;

public final class CacheMigration {
    Context context;
    CheckBoxPreference cacheMovePreference;
    private DialogController<AlertDialog> progressDialog;
    private boolean started;

    public final void startMove(Context context, CheckBoxPreference cacheMovePreference) {
        // started is never cleared, so only the first call on an instance starts a move; later
        // calls do nothing.
        if (!started) {
            started = true;
            this.cacheMovePreference = cacheMovePreference;
            this.context = context;
            // Stays disabled until CacheMoveCallback receives the result.
            cacheMovePreference.setEnabled(false);

            if (progressDialog == null) {
                progressDialog = DialogUtils.lazyProgressDialog(context, "Moving Cache Files");
            }

            if (!(context instanceof ActivityLifeCycleNotifier)) {
                throw new IllegalArgumentException("context must implement ActivityLifeCycleNotifier.");
            }

            ExternalFilesLocator musicDirectory = ((DaaperApplication) context.getApplicationContext()).musicDirectory;
            BackgroundTask<ExternalFilesLocator, Boolean, Object> backgroundTask = new BackgroundTask<>("cacheFilesMover", (ActivityLifeCycleNotifier) context, AppServices.getInstance());
            backgroundTask.worker = new CacheMoveWorker(this);
            // The task's cancel callback is routed to the dialog's setShowing.
            backgroundTask.cancelCallback = progressDialog::setShowing;
            // The result arrives through AppServices' uiHandler. The one-element locator array
            // becomes params in moveCacheFiles.
            backgroundTask.setResultCallback(new CacheMoveCallback(this), AppServices.getInstance().uiHandler).execute(new ExternalFilesLocator[]{musicDirectory});
        }
    }

    /**
     * Runs three moves in order: the external cache dir to the locator's cache dir, then
     * 'diapenteAudio' and then the sibling 'lyrics' dir from the external dir to the primary dir.
     * The first IOException skips the remaining moves and returns false; moves already done are
     * not undone.
     */
    static boolean moveCacheFiles(ExternalFilesLocator[] params) {
        boolean moveSucceeded = false;
        ExternalFilesLocator locator = params[0];
        try {
            FileCache.moveFile(locator.context.getExternalCacheDir(), locator.getCacheDir());
            FileCache.moveFile(new File(locator.getExternalDir(false), "diapenteAudio"), new File(locator.getPrimaryDir(), "diapenteAudio"));
            FileCache.moveFile(new File(locator.getExternalDir(false).getParentFile(), "lyrics"), new File(locator.getPrimaryDir().getParentFile(), "lyrics"));
            moveSucceeded = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return moveSucceeded;
    }
}
