package net.evvivo.daaper;

import android.widget.Toast;

import net.evvivo.common.async.Tracker;

/**
 * Sets up service discovery from the event's holder; a null holder only shows a toast.
 */
final class ServerBrowserInitCallback implements Tracker.Predicate
{
    private final DaapServerBrowseActivity activity;

    ServerBrowserInitCallback(DaapServerBrowseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean test(Object event)
    {
        DaapServerBrowseActivity activity = this.activity;
        DaapServerBrowseActivity.JmdnsHolder jmdnsHolder =
            (DaapServerBrowseActivity.JmdnsHolder)event;
        if (jmdnsHolder == null) {
            Toast.makeText(activity, "Unable to initialize server browser.",
                Toast.LENGTH_SHORT).show();
            // Both paths return true, so the event always counts as handled.
            return true;
        }

        // The listener and instance are stored before registering, so the activity holds them once
        // events arrive.
        activity.listener = jmdnsHolder.listener;
        activity.jmdns = jmdnsHolder.jmdns;
        activity.jmdns.a("_daap._tcp.local.", jmdnsHolder.listener);

        return true;
    }
}
