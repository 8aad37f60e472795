/*
 * Passes a boolean show or hide event to the activity's dialog setShowing and returns its result
 * as the consumed flag. Unlike ServerListToggleCallback, it does not create the controller, so
 * activity.dialog must already exist.
 */
package net.evvivo.daaper;

import net.evvivo.task.EventTracker;

final class ServerBrowserToggleCallback implements EventTracker.ConsumableListener<Boolean>
{
    private final DaapServerBrowseActivity activity;

    ServerBrowserToggleCallback(DaapServerBrowseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean consume(Boolean event)
    {
        return activity.dialog.setShowing(event);
    }
}
