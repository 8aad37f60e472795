package net.evvivo.daaper;

import net.evvivo.common.async.TaskHandle;
import net.evvivo.common.async.TaskRunner;
import net.evvivo.daaper.model.ServerInfo;

/**
 * Background job that deletes the data for the servers given in the event array.
 */
final class ServersCallback implements TaskRunner.Job
{
    private final DaapServerListActivity activity;

    ServersCallback(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final Object execute(TaskHandle source, Object[] event)
    {
        DaapServerListActivity activity = this.activity;
        return activity.deleteServerData((Object[])(ServerInfo[])event);
    }
}
