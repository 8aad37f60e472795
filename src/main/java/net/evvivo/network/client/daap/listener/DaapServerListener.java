/*
 * Tracks one server's connection status from DAAP connection events, updating its ServerInfo
 * fields and persisting changes through DaapServerStore. Each event handler records a numeric
 * state, and onHide, which runs at the end of a message, reports that state to the server
 * callback. Login results, HTTP errors and error notifications switch the server between
 * authenticated and unauthenticated and between online and offline. Server info refreshes the
 * stored display name, and database items are compared with the locally stored library row count
 * to flag updates.
 */
package net.evvivo.network.client.daap.listener;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.lib.Strings;
import net.evvivo.network.client.daap.DaapConnection;
import net.evvivo.network.client.daap.ErrorListener;
import net.evvivo.network.client.daap.InterruptedListener;
import net.evvivo.network.client.daap.response.Album;
import net.evvivo.network.client.daap.response.Listing;
import net.evvivo.network.client.daap.response.LoginResponse;
import net.evvivo.network.client.daap.response.PlaylistItems;
import net.evvivo.network.client.http.HttpEndpoint;

/**
 * Implements every listener role of DaapConnection, so a single instance can be passed to
 * setListeners.
 */
public final class DaapServerListener implements DaapConnection.LoginListener, DaapConnection.ServerInfoListener, InterruptedListener, ErrorListener, DaapConnection.DatabaseListener, DaapConnection.MessageListener, DaapConnection.PlaylistItemListener, DaapConnection.PlaylistListener, HttpEndpoint.Callback, DaapConnection.UpdateListener {

    protected final String tag = this.getClass().getSimpleName();
    private final DaapServerStore store;
    private final ServerInfo server;
    private final ServerRequests.DefaultServerCallback callback;
    /**
     * When true, status updates pass reconnect on to updateStatus and the handlers also change the
     * server's in-view flag.
     */
    public boolean reconnect;
    private Runnable finishCallback;
    /**
     * Last value set by a handler: 1 error notification, 2 server info, 3 HTTP error while
     * authenticated, 4 login failure or HTTP error while not, 5 login success, 6 library count
     * mismatch; it starts at 0.
     */
    private int state;

    public DaapServerListener(DaapServerStore store, ServerInfo server, ServerRequests.DefaultServerCallback callback) {
        this.callback = callback;
        this.store = store;
        this.server = server;
    }

    @Override
    public final void onUpdateResponse() {
        String.format("onUpdateResponse server: %s", server.displayName);
    }

    @Override
    public final void onLoginSuccess(LoginResponse response) {
        String.format("onLoginSuccess server: %s", server.displayName);
        state = 5;
        // The session id is kept in createdTime, which DaapConnection passes to every
        // ItemStreamRequest it builds.
        server.createdTime = response.sessionId;
        server.remote = true;
        server.enabled = false;
        store.updateStatus(server, reconnect);
        logState(server, "onLoginSuccess");
    }

    @Override
    public final void onLoginFailure() {
        String.format("onLoginFailureserver: %s", server.displayName);
        state = 4;
        // Only a server that was authenticated is reset and saved; a failure on an unauthenticated
        // server changes nothing but the state.
        if (server.remote) {
            server.createdTime = 0L;
            server.remote = false;
            server.enabled = true;
            store.updateStatus(server, reconnect);
        }
    }

    @Override
    public final void onServerInfo(net.evvivo.network.client.daap.response.ServerInfo info) {
        String.format("onServerInfo: %s", server.displayName);
        String serverName = info.serverName;
        String.format("serverInfo %s persistentIds: %s", serverName, info.supportsPersistentIds);
        String.format("serverInfo %s browse: %s", serverName, info.supportsBrowse);
        String.format("serverInfo %s update: %s", serverName, info.supportsUpdate);
        String.format("serverInfo %s resolve: %s", serverName, info.supportsResolve);
        state = 2;
        logState(server, "onServerInfo");
        store.setOnline(server, true);
        String newName = info.serverName;
        String displayName = server.displayName;
        // store the name the server reports if it differs from the known one
        if (displayName == null || !displayName.equals(newName)) {
            Strings.format("updating server %s to %s", server.displayName, newName);
            server.setDisplayName(newName);
            // The database is opened for this single update of display_name and closed right
            // afterwards.
            store.dbHelper.open();
            SQLiteDatabase database = store.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues(1);
            values.put("display_name", server.displayName);
            database.update("daap_server", values, "daap_server_id = ?", DaapServerStore.idArgs(server));
            store.dbHelper.close();
        }
        // Bringing the server into view needs all three conditions: authenticated, not hidden, and
        // reconnect mode.
        if (server.remote && !server.hidden && reconnect) {
            store.setInView(server, true);
        }
    }

    @Override
    public final void onPlaylistCount(int count) { }

    @Override
    public final void onPlaylistList() { String.format("onPlaylistList: %s", server.displayName); }

    @Override
    public final void onPlaylistListItem(Album album) { String.format("onPlaylistListItem: %s", server.displayName); }

    @Override
    public final void onPlaylist(PlaylistItems playlist) { String.format("onPlaylist: %s", server.displayName); }

    @Override
    public final void onPlaylistItem() { String.format("onPlaylistItem: %s", server.displayName); }

    @Override
    public final void onDatabaseList() { String.format("onDatabaseList: %s", server.displayName); }

    @Override
    public final void onDatabaseItem(Listing item) {
        String.format("onDatabaseItem: %s", server.displayName);
        // An item with databaseId 100 is skipped before any database access.
        if (item.databaseId == 100) { return; }
        store.dbHelper.open();
        // Counts the library rows stored for this server, using lastSeen as its daap_server_id.
        SQLiteStatement statement = store.dbHelper.getDatabase()
                .compileStatement(String.format("select count(*) from library where daap_server_id = %d;",
                Long.valueOf(server.lastSeen)));
        long lastCount = statement.simpleQueryForLong();
        statement.close();
        store.dbHelper.close();
        int count = item.itemCount;
        // Example: 120 stored rows against an itemCount of 125 sets state 6 and flags an update
        // unless the server is visible; equal counts clear the flag only for a visible server.
        if (lastCount != count) {
            String.format("daapServerManager Count: %d database count: %d type: %d id: %d", lastCount, count, item.databaseId, item.id);
            if (!server.visible) { store.setUpdateFound(server, true); }
            state = 6;
            logState(server, "onDatabaseItem");
        } else if (server.visible) {
            store.setUpdateFound(server, false);
            logState(server, "onDatabaseItem");
        }
    }

    @Override
    public final void onMessageStart() {
        String.format("onMessageStart: %s", server.displayName);
        callback.onMessageStart();
    }

    @Override
    public final void onHide() {
        String.format("onMessageEnd server: %s state: %d", server.displayName, state);
        // finishCallback runs first, then the current state is reported, and only then does the
        // callback's onHide follow.
        if (finishCallback != null) { finishCallback.run(); }
        callback.onStatusChanged(state);
        callback.onHide();
    }

    @Override
    public final void onErrorNotification(String message, int logLevel, int type, int length) {
        String.format("onErrorNotification %s %s %d %d %d", server.displayName, message, logLevel, type, length);
        logState(server, "onErrorNotification");
        state = 1;
        // Offline is recorded in every case, while leaving the view happens only in reconnect
        // mode.
        if (reconnect) { store.setInView(server, false); }
        store.setOnline(server, false);
    }

    @Override
    public final void onError(int httpCode, String message) {
        String.format("onHttpStatusCode %s %d %s", server.displayName, httpCode, message);
        // A 200 code is ignored; any other code drops the session by clearing remote and
        // createdTime and re-enabling the server.
        if (httpCode == 200) { return; }
        // The state is chosen before remote is cleared: 3 if the server was authenticated, 4
        // otherwise.
        state = server.remote ? 3 : 4;
        server.remote = false;
        server.createdTime = 0L;
        server.enabled = true;
        store.updateStatus(server, reconnect);
        logState(server, "onHttpStatusCode");
    }

    @Override
    public final void onMessage(String message) {
        String.format("onHttpContent %s %s", server.displayName, message);
        // Any HTML content reported on the HTTP channel ends in onDestroy on the server callback.
        callback.onDestroy();
    }

    @Override
    public final void onShow() {
        String.format("onInterruptedNotification: %s", server.displayName);
        callback.onShow();
    }

    private static void logState(ServerInfo server, String message) {
        String.format("%s auth: %b session_id: %d online: %b update %b", message, server.remote, server.createdTime, server.persistent, server.visible);
    }
}
