/*
 * Shows or hides the activity's server-list dialog for a boolean event. It creates the dialog
 * controller on first use and returns setShowing's result as the consumed flag.
 */
package net.evvivo.daaper;

import net.evvivo.lib.util.DeletingDialogFactory;
import net.evvivo.task.DialogController;
import net.evvivo.task.EventTracker;

final class ServerListToggleCallback implements EventTracker.ConsumableListener<Boolean>
{
    private final DaapServerListActivity activity;

    ServerListToggleCallback(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean consume(Boolean event)
    {
        boolean visible = event.booleanValue();
        // Built once and then reused, so later events act on the same controller and dialog
        // factory.
        if (activity.dialogHolder == null) {
            activity.dialogHolder = new DialogController<>(new DeletingDialogFactory(activity));
        }
        return activity.dialogHolder.setShowing(visible);
    }
}
