/*
 * Consumes the holder built by the browser worker. On null it shows a short toast. Otherwise it
 * stores the listener and browser on the activity and registers the listener for DAAP services on
 * the local network.
 */
package net.evvivo.daaper;

import android.widget.Toast;

import net.evvivo.task.EventTracker;

final class ServerBrowserInitCallback implements EventTracker.ConsumableListener<DaapServerBrowseActivity.JmdnsHolder>
{
    private final DaapServerBrowseActivity activity;

    ServerBrowserInitCallback(DaapServerBrowseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean consume(DaapServerBrowseActivity.JmdnsHolder jmdnsHolder)
    {
        if (jmdnsHolder == null) {
            Toast.makeText(activity, "Unable to initialize server browser.",
                Toast.LENGTH_SHORT).show();
            // The event is consumed whether or not setup succeeded.
            return true;
        }

        activity.listener = jmdnsHolder.listener;
        activity.jmdns = jmdnsHolder.jmdns;
        // The listener is registered only after both activity fields are set.
        activity.jmdns.addServiceListener("_daap._tcp.local.", jmdnsHolder.listener);

        return true;
    }
}
