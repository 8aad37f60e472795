/*
 * LockedTask worker that passes the given servers to the activity's deleteServerData and returns
 * the single ServerInfo it produces; it publishes no progress.
 */
package net.evvivo.daaper;

import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

final class ServersCallback implements LockedTask.Worker<ServerInfo, Void, ServerInfo>
{
    private final DaapServerListActivity activity;

    ServersCallback(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final ServerInfo work(ProgressPublisher<Void> source, ServerInfo... event)
    {
        return activity.deleteServerData(event);
    }
}
