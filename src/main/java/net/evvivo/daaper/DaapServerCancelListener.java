/*
 * Handles a dialog cancel during a library sync by cancelling the sync. If the request queue is
 * still running, it shows a canceled message on the parent listener's status; otherwise it
 * dismisses the activity's progress.
 */
package net.evvivo.daaper;

import android.content.DialogInterface;

final class DaapServerCancelListener implements DialogInterface.OnCancelListener {
    
    private final ServerUpdateStatusListener parentListener;
    private final LibrarySync librarySync;

    @Override
    public final void onCancel(DialogInterface dialog) {
        librarySync.cancel();
        if (!librarySync.requestQueue.isDone()) {
            parentListener.status.setMessage("Canceled!");
        } else {
            parentListener.activity.dismissProgress();
        }
    }

    DaapServerCancelListener(ServerUpdateStatusListener parentListener, LibrarySync librarySync) {
        this.parentListener = parentListener;
        this.librarySync = librarySync;
    }

}
