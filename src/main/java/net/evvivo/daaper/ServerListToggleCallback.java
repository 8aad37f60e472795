package net.evvivo.daaper;

import net.evvivo.common.async.DialogHolder;
import net.evvivo.common.async.Tracker;
import net.evvivo.lib.util.DeletingDialogFactory;

/**
 * Creates the dialog holder on first use, then shows or hides it from the Boolean event.
 */
final class ServerListToggleCallback implements Tracker.Predicate
{
    private final DaapServerListActivity activity;

    ServerListToggleCallback(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean test(Object event)
    {
        DaapServerListActivity activity = this.activity;

        boolean visible = ((Boolean)event).booleanValue();
        if (activity.dialogHolder == null) {
            activity.dialogHolder = new DialogHolder<>(new DeletingDialogFactory(activity));
        }
        return activity.dialogHolder.setShowing(visible);
    }
}
