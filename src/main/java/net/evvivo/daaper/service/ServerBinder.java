/*
 * On LocalSocketServer's startup thread, resolves the local host address and binds the kill
 * socket; an IOException from either step leaves the later fields unset.
 */
package net.evvivo.daaper.service;

import java.io.IOException;
import java.net.InetAddress;

final class ServerBinder implements Runnable {
    private final LocalSocketServer server;

    public final void run() {
        try {
            server.localHost = InetAddress.getLocalHost();
            server.bindKillSocket();
        } catch (IOException e) {
        }
    }

    ServerBinder(LocalSocketServer server) {
        this.server = server;
    }
}
