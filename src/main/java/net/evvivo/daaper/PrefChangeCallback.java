package net.evvivo.daaper;

import net.evvivo.common.async.Tracker;

/**
 * Shows or hides the activity's dialog from a Boolean event and returns the setShowing result.
 */
final class PrefChangeCallback implements Tracker.Predicate
{
    private final DaapServerBrowseActivity activity;

    PrefChangeCallback(DaapServerBrowseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean test(Object event)
    {
        DaapServerBrowseActivity activity = this.activity;

        return activity.dialog.setShowing((Boolean)event);
    }
}
