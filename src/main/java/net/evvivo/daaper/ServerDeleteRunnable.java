/*
 * Runnable that, when run, asks the activity to delete a server, identifying it by the lastSeen
 * value of the ServerInfo captured at construction.
 */
package net.evvivo.daaper;

import net.evvivo.daaper.model.ServerInfo;

final class ServerDeleteRunnable implements Runnable
{
    private final DaapServerListActivity activity;
    private final ServerInfo server;

    ServerDeleteRunnable(DaapServerListActivity activity, ServerInfo server)
    {
        this.activity = activity;
        this.server = server;
    }

    @Override
    public final void run()
    {
        activity.deleteServer(server.lastSeen);
    }
}
