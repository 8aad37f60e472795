package net.evvivo.daaper;

import net.evvivo.common.async.Tracker;
import net.evvivo.daaper.model.AppServices;

/**
 * Stores the current server, resets the session id, and dismisses the waiting dialog.
 */
final class SessionIdCallback implements Tracker.Listener
{
    private final DaapServerListActivity activity;
    private final AppServices store;

    SessionIdCallback(DaapServerListActivity activity, AppServices services)
    {
        this.activity = activity;
        this.store = services;
    }

    @Override
    public final void onEvent(Object event)
    {
        DaapServerListActivity activity = this.activity;
        AppServices store = this.store;

        // put returns the previous session id, which becomes the server entry's created time as
        // the default is written.
        store.put("daapServer", activity.serverTracker).createdTime =
            store.put("sessionId", store.defaultSessionId).longValue();

        if (activity.waitDialog != null) activity.dismissWaitDialog();
    }
}
