package net.evvivo.daaper;

import net.evvivo.daaper.model.ServerInfo;

/**
 * Deletes the server using the lastSeen value it held when this runnable was created.
 */
final class ServerRefreshRunnable implements Runnable
{
    private final DaapServerListActivity outer;
    private final ServerInfo server;

    ServerRefreshRunnable(DaapServerListActivity activity, ServerInfo server)
    {
        this.outer = activity;
        this.server = server;
    }

    @Override
    public final void run()
    {
        outer.deleteServer(server.lastSeen);
    }
}
