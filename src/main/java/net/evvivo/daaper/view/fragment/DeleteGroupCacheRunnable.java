package net.evvivo.daaper.view.fragment;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.controller.PlayQueueController;

/**
 * Deletes the audio files of the fragment's current group while the database is open, then
 * redraws the list.
 */
final class DeleteGroupCacheRunnable
implements Runnable {

    private final PlayQueueFragment fragment;
    private final PlayQueueController[] controllers;
    private final DaaperApplication[] apps;

    /**
     * groupId is read when this runs, not when the runnable is made, so it deletes the group
     * current at that moment.
     */
    @Override
    public final void run() {
        PlayQueueFragment fragment = this.fragment;
        PlayQueueController[] controllers = this.controllers;
        // The controller goes into a shared array slot so the caller can read it after this runs.
        controllers[0] = this.apps[0].playerController;
        long groupId = fragment.groupId;
        PlayQueueController playerController = controllers[0];
        // open and close wrap the delete; if it throws, close is never reached.
        playerController.db.open();
        playerController.deleteAudioFiles(
                playerController.db.getDatabase(), groupId, true);
        playerController.db.close();
        // Adapter change notices belong on the UI thread, so this runnable must run there.
        fragment.adapter.notifyDataSetChanged();
    }

    /**
     * apps[0] must hold the application before run; run overwrites controllers[0].
     */
    DeleteGroupCacheRunnable(
            PlayQueueFragment fragment,
            PlayQueueController[] controllers,
            DaaperApplication[] apps) {
        super();
        this.fragment = fragment;
        this.controllers = controllers;
        this.apps = apps;
    }

}
