/*
 * Records a status event on the server list activity: a value of 0 sets its resultCode to 2, and
 * any other value leaves resultCode unchanged.
 */
package net.evvivo.daaper;

import net.evvivo.task.EventTracker;

final class ServerStatusCallback implements EventTracker.ValueListener<Integer>
{
    private final DaapServerListActivity activity;

    ServerStatusCallback(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onValue(Integer event)
    {
        if (event.intValue() == 0) {
            activity.resultCode = 2;
        }
    }
}
