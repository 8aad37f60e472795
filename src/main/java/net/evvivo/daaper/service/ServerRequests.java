/*
 * Sends DAAP requests for a server account: a server-info check, a database list and a login. Each
 * request uses a new DaapConnection from the AudioProxyServer and a DaapServerListener that wraps
 * the caller's callback and the model store. StatusCallback chains these requests. onStatusChanged
 * records a pending follow-up, 1 for fetching databases and 2 for logging in, and onHide then
 * issues it. onShow drops a pending fetch. checkServer can also answer locally without a request,
 * in which case it returns null.
 */
package net.evvivo.daaper.service;

import android.content.Context;

import java.util.concurrent.Future;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.network.client.requests.DaapRequest;
import net.evvivo.network.client.daap.DaapConnection;
import net.evvivo.network.client.daap.InterruptedListener;
import net.evvivo.network.client.daap.listener.DaapServerListener;

public class ServerRequests {
    private static final String TAG = ServerRequests.class.getSimpleName();
    private final DaaperApplication app;
    public final DaapServerStore modelStore;
    private final AudioProxyServer serviceManager;

    public interface RequestTask {
        void onComplete();
        void setHandle(RequestHandle handle);
        void onCancel();
        boolean isDone();
    }

    public interface RequestHandle {
        Future<?> getFuture();
        void attach(RequestTask task);
    }

    public static interface ProgressListener extends DaapConnection.MessageListener {
        void onItemStarted(long connectionID);
        void onItemProgress(long connectionID, int progress);
        void onItemFinished(long connectionID);
    }

    public static interface StatusListener extends DaapConnection.MessageListener, InterruptedListener {
        void onStatusChanged(int state);
    }

    /**
     * state holds the pending follow-up: 0 none, 1 fetch databases, 2 log in.
     */
    public abstract static class StatusCallback extends DefaultServerCallback {
        protected int state;
        private final ServerRequests owner;
        private final ServerInfo account;
        private boolean autoLogin;

        public StatusCallback(final ServerRequests owner, final ServerInfo account, final boolean autoLogin) {
            this.owner = owner;
            this.account = account;
            this.autoLogin = autoLogin;
        }

        public void onHide() {
            // state is cleared before the follow-up starts, so a later onHide cannot repeat the
            // same request unless a new status sets it again.
            int pendingRequest = state;
            state = 0;

            switch (pendingRequest) {
                case 1:  {
                    owner.fetchDatabases(account, this);
                    break;
                }

                case 2: {
                    owner.login(account, this, autoLogin);
                    break;
                }

            }

        }

        /**
         * Example: LOGGED_IN (5) sets 1, so the next onHide fetches databases, and LOGGED_OFF (3)
         * sets 2, so it logs in. ONLINE picks a fetch for remote accounts or a login for hidden
         * ones, and otherwise keeps the previous value. 0, 1 and 4 clear it; unlisted codes leave
         * it unchanged.
         */
        public void onStatusChanged(int status) {
            String type = "NA";
            switch (status) {
                case 1: {
                    type = "OFFLINE";
                    state = 0;
                    break;
                }
                case 4: {
                    type = "INVALID_PASSWORD";
                    state = 0;
                    break;
                }
                case 0: {
                    type = "NO_ACTION";
                    state = 0;
                    break;
                }
                case 2: {
                    type = "ONLINE";

                    if (account.remote) {
                        state = 1;

                    } else if (account.hidden) {
                        state = 2;
                    }
                    break;
                }
                case 3: {
                    type = "LOGGED_OFF";
                    state = 2;
                    break;
                }
                case 5: {
                    type = "LOGGED_IN";
                    state = 1;
                    break;
                }
            }
            Strings.format("statusListener %d %s", status, type);
        }

        public final void onShow() {
            dropPendingFetch();
        }

        /**
         * Only a pending fetch is dropped; a pending login survives onShow.
         */
        protected final void dropPendingFetch() {
            if (state == 1) {
                state = 0;
            }
        }
    }

    /**
     * Supplies empty lifecycle hooks so subclasses override only what they need. The progress
     * dialog is just stored for their use.
     */
    public static abstract class DefaultServerCallback implements StatusListener {
        protected android.app.AlertDialog progressDialog;

        public final void setProgressDialog(android.app.AlertDialog dialog) {
            progressDialog = dialog;
        }

        public void onMessageStart() {
        }

        public void onHide() {
        }

        public void onShow() {
        }

        public void onDestroy() {
        }
    }

    public ServerRequests(final Context context, final AudioProxyServer serviceManager) {
        this.serviceManager = serviceManager;
        app = (DaaperApplication) context.getApplicationContext();
        modelStore = app.dataModel;
    }

    /**
     * size is read as a deadline in epoch milliseconds, with 0 meaning none. With size 1000 the
     * account counts as expired, since the current time is far later.
     */
    public static boolean isExpired(ServerInfo info) {
        return info.size != 0 && info.size < System.currentTimeMillis();
    }

    public final RequestHandle checkServer(final ServerInfo account, final DefaultServerCallback callback, boolean autoLogin, boolean hasMessageListener) {
        RequestHandle handle = null;
        final boolean isWifiMode = app.matchesCurrentSession(account);
        Object[] formatArgs = new Object[]{account.displayName, Boolean.valueOf(isWifiMode)};
        String.format("checkServer %s wifiMode %b", formatArgs);

        DaapServerListener listener = new DaapServerListener(modelStore, account, callback);
        listener.reconnect = autoLogin;

        // The message-listener path is kept only if the caller asked for it, the API level is at
        // least 14 and size is nonzero.
        if (hasMessageListener && AppUtils.isApiLevelAtLeast(14) && account.size != 0) {
            hasMessageListener = true;
        } else {
            hasMessageListener = false;
        }

        boolean cachedTitleFound = false;
        // A missing cached title for lastSeen is reported as a login failure. Otherwise an expired
        // account gets an "expired" error. Either way the listener sees start and hide without any
        // network call.
        if (hasMessageListener && !app.hasCachedTitle(account.lastSeen)) {
            listener.onMessageStart();

            listener.onLoginFailure();
            listener.onHide();
            cachedTitleFound = true;

        } else if (isExpired(account)) {
            listener.onMessageStart();

            listener.onErrorNotification("expired", 0, 0, 0);
            listener.onHide();
            cachedTitleFound = true;
        }

        // The flag is true when a branch above answered locally; then no request is sent and null
        // is returned.
        if (cachedTitleFound != true) {
            // Otherwise a fresh connection asks for /server-info, and the reply drives the
            // callback's status changes.
            DaapConnection conn = serviceManager.newRequestHandler(account, isWifiMode);
            conn.setListeners(listener);
            handle = conn.request("/server-info", null, null, true);
        }
        return handle;
    }

    /**
     * Accounts without remote set are rejected with IllegalArgumentException before any connection
     * is made.
     */
    public final RequestHandle fetchDatabases(final ServerInfo account, final DefaultServerCallback callback) {
        if (account.remote) {
            final DaapConnection conn = serviceManager.newRequestHandler(account, app.matchesCurrentSession(account));

            final DaapServerListener listener = new DaapServerListener(modelStore, account, callback);
            conn.setListeners(listener);

            // The request path combines "/databases" with the account's createdTime.
            final DaapRequest request = new DaapRequest("/databases", account.createdTime);
            return conn.request(request.build(), null, null);
        }
        throw new IllegalArgumentException("authentication required");
    }

    public final RequestHandle login(final ServerInfo account, final DefaultServerCallback callback, final boolean autoLogin) {
        final DaapConnection conn = serviceManager.newRequestHandler(account, app.matchesCurrentSession(account));

        final DaapServerListener listener = new DaapServerListener(modelStore, account, callback);
        // autoLogin becomes the listener's reconnect flag, as in checkServer.
        listener.reconnect = autoLogin;
        conn.setListeners(listener);

        return conn.request("/login", null, null, true);
    }
}
