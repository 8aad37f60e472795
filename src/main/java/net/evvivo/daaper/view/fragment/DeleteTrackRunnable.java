/*
 * Runnable that deletes the child item at the fragment's `childPosition` in group `groupId`
 * through the player controller. The fragment must have `adapter`, `groupId` and `childPosition`
 * set before it runs.
 */
package net.evvivo.daaper.view.fragment;

import android.database.Cursor;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.controller.PlayQueueController;

final class DeleteTrackRunnable
implements Runnable {

    private final PlayQueueFragment fragment;
    /**
     * The arrays are shared with the code that created this runnable; `run` overwrites slot 0 of
     * `cursors`, `types` and `controllers`, so the holder of those arrays sees the new values.
     */
    private final Cursor[] cursors;
    private final int[] types;
    private final PlayQueueController[] controllers;
    private final DaaperApplication[] apps;

    @Override
    public final void run() {
        PlayQueueFragment fragment = this.fragment;
        Cursor[] cursors = this.cursors;
        int[] types = this.types;
        PlayQueueController[] controllers = this.controllers;
        DaaperApplication[] apps = this.apps;
        // `groupId` is cast to int and used as the group position in the adapter; the cursor's
        // `type_id` column is then read.
        cursors[0] = fragment.adapter.getGroupCursor((int) fragment.groupId);
        types[0] = cursors[0].getInt(
                cursors[0].getColumnIndex("type_id"));
        // When `type_id` is 4, song details for the group and child are shown before the delete;
        // for any other value, the item is only deleted.
        boolean isPlaying = types[0] == 4;
        controllers[0] = apps[0].playerController;
        if(isPlaying) {
            fragment.showSongDetails(apps[0].playlistController,
                    (int) fragment.groupId,
                    (int) fragment.childPosition);
        }
        controllers[0].deleteItem((int) fragment.groupId,
                (int) fragment.childPosition);
    }

    DeleteTrackRunnable(PlayQueueFragment fragment, Cursor[] cursors,
            int[] types, PlayQueueController[] controllers,
            DaaperApplication[] apps) {
        super();
        this.fragment = fragment;
        this.cursors = cursors;
        this.types = types;
        this.controllers = controllers;
        this.apps = apps;
    }

}
