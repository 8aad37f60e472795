package net.evvivo.daaper;

import net.evvivo.lib.util.DialogUtils;

/**
 * Status listener of a server update; it keeps the update's progress dialog so that cancelling
 * can change its message or dismiss it.
 */
abstract class ServerUpdateStatusListener implements LibrarySync.StatusListener {

    final DaapServerListActivity activity;
    /**
     * The constructor leaves this null, so code using it must allow for no dialog yet.
     */
    DialogUtils.ProgressDialogHolder status;

    ServerUpdateStatusListener(DaapServerListActivity activity) {
        this.activity = activity;
    }

}
