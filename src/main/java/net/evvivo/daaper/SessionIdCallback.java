package net.evvivo.daaper;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.task.EventTracker;

/**
 * Stores the current server, resets the session id, and dismisses the waiting dialog.
 */
final class SessionIdCallback implements EventTracker.ValueListener<Long>
{
    private final DaapServerListActivity activity;
    private final AppServices store;

    SessionIdCallback(DaapServerListActivity activity, AppServices services)
    {
        this.activity = activity;
        this.store = services;
    }

    @Override
    public final void onValue(Long event)
    {
        // pop returns the stored session id and removes it; it becomes the server entry's created
        // time.
        store.pop("daapServer", activity.serverTracker).createdTime =
            store.pop("sessionId", store.longType).longValue();

        if (activity.waitDialog != null) activity.dismissWaitDialog();
    }
}
