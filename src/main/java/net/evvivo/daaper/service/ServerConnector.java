/*
 * Stops the LocalSocketServer accept loop by connecting the kill socket to localPort, then binds a
 * fresh kill socket on the same port for the next shutdown.
 */
package net.evvivo.daaper.service;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class ServerConnector implements Runnable {
    private final LocalSocketServer server;

    public final void run() {
        try {
            server.killSocket.connect(new InetSocketAddress(server.localHost, server.localPort));
            server.bindKillSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ServerConnector(LocalSocketServer server) {
        this.server = server;
    }
}
