/*
 * Hosts a local proxy for audio streams. The constructor starts a ServerBinder thread that
 * resolves the local host and binds a kill socket. createServerSocket opens a listening socket on
 * a system-chosen port. ProxyRunnable accepts connections one by one and hands each to the
 * listener's HTTP proxy. Shutdown happens when a connection arrives from the kill socket's port,
 * which ServerConnector causes by connecting that socket to localPort. The port and socket fields
 * are shared across these threads. createServerSocket returns its socket, and the accept loop
 * reads it from serverSocket, so the caller must store it there first.
 */
package net.evvivo.daaper.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;

import net.evvivo.lib.android.AppUtils;

public class LocalSocketServer {
    final AudioProxyServer listener;
    int shutdownPort;
    public int localPort;
    public InetAddress localHost;
    public ServerSocket serverSocket;
    Socket killSocket;
    static final String TAG = LocalSocketServer.class.getSimpleName();

    public LocalSocketServer(AudioProxyServer listener) {
        this.listener = listener;
        new Thread(new ServerBinder(this)).start();
    }

    public final ServerSocket createServerSocket() {
        try {
            // Port 0 lets the system pick a free port, and the backlog is 1. localPort records the
            // chosen port so ServerConnector can connect to it. If localHost is still null, Java
            // binds to all local addresses.
            ServerSocket ss = ServerSocketFactory.getDefault().createServerSocket(0, 1, localHost);
            localPort = ss.getLocalPort();
            String.format("serverSocket hashCode: %d port: %d", ss.hashCode(), localPort);

            return ss;

        } catch (UnknownHostException e) {
            throw new RuntimeException("unknown host", e);
        } catch (IOException e) {
            throw new RuntimeException("host down.", e);
        }
    }

    /**
     * The first call binds to port 0 and so gets an ephemeral port. Later calls rebind to the
     * recorded shutdownPort, which setReuseAddress allows right after the previous kill socket
     * used it. The actual port is stored so the accept loop can recognise the kill connection.
     */
    final void bindKillSocket() throws IOException {
        Socket ks = new Socket();
        ks.setReuseAddress(true);
        ks.bind(new InetSocketAddress(shutdownPort));
        shutdownPort = ks.getLocalPort();
        killSocket = ks;
        new StringBuilder("killPort: ").append(shutdownPort);
    }

    public static final class ProxyRunnable implements Runnable {
        final LocalSocketServer server;

        public ProxyRunnable(LocalSocketServer server) {
            this.server = server;
        }

        /**
         * onShow runs before the first accept and onHide after the loop ends, whichever exit is
         * taken.
         */
        public final void run() {
            server.listener.onShow();
            AppUtils.setBackgroundPriority();

            // A connection coming from the kill socket's port shuts the server down.
            while (true) {
                try {
                    Socket socket = server.serverSocket.accept();
                    // On shutdown, the socket is closed and nulled before onDestroy, so the
                    // listener sees the server already stopped.
                    if (socket.getPort() == server.shutdownPort) {
                        server.serverSocket.close();
                        server.serverSocket = null;
                        server.listener.onDestroy();
                        break;
                    }
                    // Streaming happens on this thread, so the next connection is accepted only
                    // after this one's stream call returns.
                    server.listener.httpProxy.stream(socket, AudioProxyServer.parseRequest(socket));

                } catch (IOException e) {
                    // An IOException on an open socket is ignored and accepting goes on. Only when
                    // the socket has been closed, for example by another thread, does the loop
                    // clear the field and exit.
                    if (server.serverSocket != null && server.serverSocket.isClosed()) {
                        server.serverSocket = null;
                        break;
                    }
                }
            }
            server.listener.onHide();
        }

        public final void finalize() throws Throwable {
            super.finalize();
        }
    }
}
