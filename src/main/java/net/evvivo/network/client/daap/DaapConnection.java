/*
 * Sends DAAP item-stream requests for one server and turns the handler messages that come back
 * into calls on typed listener interfaces. request() first makes sure the server's key is known,
 * taking it from the application's title cache or, when allowed, from a background
 * SecretDecryptTask, and then sendRequest() submits an ItemSyncTask whose Future getFuture()
 * exposes. Responses arrive on three channels registered in the constructor, and MessageHandler
 * routes them: channel 2 carries DAAP codes, channel 0 error and interruption notices, and channel
 * 1 HTTP status and content. Listeners must be installed before responses arrive, for instance all
 * at once through setListeners.
 */
package net.evvivo.network.client.daap;

import android.os.Build;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.auth.ResultCallback;
import net.evvivo.daaper.auth.SecretDecryptTask;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.messaging.CommunicationHandler;
import net.evvivo.lib.android.messaging.CommunicationPairBuilder;
import net.evvivo.lib.android.messaging.MessageReader;
import net.evvivo.network.client.requests.ItemSink;
import net.evvivo.network.client.daap.listener.DaapServerListener;
import net.evvivo.network.client.daap.response.Album;
import net.evvivo.network.client.daap.response.Listing;
import net.evvivo.network.client.daap.response.LoginResponse;
import net.evvivo.network.client.daap.response.PlaylistItems;
import net.evvivo.network.client.http.HttpEndpoint;
import net.evvivo.network.protocol.daap.DaapCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs DAAP requests against a server and dispatches the received
 * responses to the registered listeners.
 */
public final class DaapConnection extends StreamRequest implements ServerRequests.RequestHandle {

    public static final String logTag = DaapConnection.class.getSimpleName();

    private final MessageHandler messageHandler;
    private final CommunicationPairBuilder dispatcher;
    private final DaaperApplication app;
    /**
     * Set through attach(); the decrypt callback checks isDone() on it and calls onComplete() on
     * it after sending the deferred request.
     */
    ServerRequests.RequestTask sessionCallback;
    /**
     * Future of the most recently submitted ItemSyncTask; it stays unchanged until sendRequest
     * runs, so getFuture() does not yet report a request that is still waiting on decryption.
     */
    private Future<?> request;

    private LoginListener loginListener;
    private ServerInfoListener serverInfoListener;
    private DatabaseListener databaseListener;
    public PlaylistItemListener playlistItemListener;
    private PlaylistListener playlistListener;
    public ErrorListener errorListener;
    public InterruptedListener interruptedListener;
    /**
     * Shared by setDatabaseListener, setPlaylistListener and setListeners; whichever of them was
     * called last receives onHide and onMessageStart.
     */
    public MessageListener messageListener;
    private UpdateListener updateListener;

    public DaapConnection(DaaperApplication app, ExecutorService service, ServerInfo model, boolean highPriority) {
        super(service, model, highPriority);
        this.app = app;
        // The handler keeps a back-reference to this connection so it can reach the listener
        // fields when messages arrive.
        messageHandler = new MessageHandler(this);
        dispatcher = new CommunicationPairBuilder(messageHandler);
        final AppServices services = DaaperApplication.getAppState();
        // channel 2: DAAP responses, 0: error notifications, 1: HTTP status and content
        dispatcher.register(2, services.daapClient);
        TypeToken<String> typeToken = services.stringType;
        dispatcher.register(0, typeToken);
        dispatcher.register(1, typeToken);
        // create() is called once, after all three registrations; sendRequest later hands
        // dispatcher.pair to every request it builds.
        dispatcher.create();
    }

    @Override
    public final Future<?> getFuture() {
        return request;
    }

    @Override
    public final void attach(ServerRequests.RequestTask callback) {
        this.sessionCallback = callback;
    }

    public final ServerRequests.RequestHandle request(final String path) {
        return request(path, null, null, false);
    }

    public final ServerRequests.RequestHandle request(final String query, final ItemSink sink, final DaapCode code) {
        return request(query, sink, code, false);
    }

    /**
     * Returns this connection as the handle in every path, whether the request was sent now,
     * deferred until decryption, or not sent at all.
     */
    public final ServerRequests.RequestHandle request(final String query, final ItemSink sink, final DaapCode code, boolean encrypt) {
        ServerRequests.RequestHandle handle = this;
        final ServerInfo server = model;

        // The key lookup only happens on ICE_CREAM_SANDWICH or later, for a server with nonzero
        // size whose versionString is still null; every other case goes straight to sendRequest.
        if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && server.size != 0 && server.versionString == null) {
            // lastSeen serves as the cache key here and again when the decrypted value is cached
            // in onSuccess.
            long sessionId = server.lastSeen;
            if (app.hasCachedTitle(sessionId)) {
                server.versionString = app.getCachedTitle(sessionId);
            } else {
                // Without encrypt and without a cached value, nothing is sent, and the handle
                // comes back with getFuture() still returning the earlier Future.
                if (encrypt) {
                    final DaaperApplication app = this.app;
                    // Decrypts libraryName in the background; on a 200 status the result's
                    // decryptedSecret0 is cached under lastSeen and stored as versionString, and
                    // only then is the request sent.
                    new SecretDecryptTask(app, app.httpContext, "decrypt", AppUtils.arrayOf(new String[]{ server.libraryName }), new ResultCallback() {
                        private AppServices services = DaaperApplication.getAppState();

                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                if (result.getInt("status") == 200) {
                                    String title = result.getString("decryptedSecret0");
                                    app.cacheTitle(server.lastSeen, title);
                                    server.versionString = title;
                                    // If the attached task has already finished, the deferred
                                    // request is dropped; returning here also skips setting
                                    // backendAuthentication to 1.
                                    if (sessionCallback.isDone()) { return; }
                                    sendRequest(query, sink, code);
                                    sessionCallback.onComplete();
                                }
                            } catch (JSONException e) { e.printStackTrace(); }
                            // backendAuthentication is published as 0 on start, -1 on error and 1
                            // after onSuccess, including when the status was not 200 or the JSON
                            // could not be read.
                            services.putInteger("backendAuthentication", 1);
                            services.notifyKeep("backendAuthentication");
                        }

                        @Override
                        public void onStart() {
                            services.putInteger("backendAuthentication", 0);
                            services.notifyKeep("backendAuthentication");
                        }

                        @Override
                        public void onError(int status) {
                            services.putInteger("backendAuthentication", -1);
                            services.notifyKeep("backendAuthentication");
                        }

                    }).execute(new Void[]{ null });
                }
                // Returns before decryption completes; the actual send happens later inside
                // onSuccess, or not at all when encrypt is false.
                return handle;
            }
        }
        handle = sendRequest(query, sink, code);
        return handle;
    }

    final ServerRequests.RequestHandle sendRequest(final String query, final ItemSink sink, final DaapCode code) {
        // A server with size 0 is keyed by libraryName; any other server is keyed by the
        // versionString that request() filled in from the cache or from decryption.
        String key = model.size == 0 ? model.libraryName : model.versionString;
        // createdTime carries the session id stored on login success, and dispatcher.pair is the
        // pair built in the constructor from the three registered channels.
        ItemStreamRequest request = new ItemStreamRequest(model.createdTime, key, uri, dispatcher.pair, code);
        // Replaces any earlier Future, so getFuture() reports only the newest task.
        this.request = submitTask(new ItemSyncTask(request, query, sink));
        return this;
    }

    /**
     * Also takes over messageListener, replacing any earlier listener that received onHide and
     * onMessageStart.
     */
    public final void setDatabaseListener(DatabaseListener listener) {
        this.databaseListener = listener;
        this.messageListener = listener;
    }

    public final void setPlaylistListener(PlaylistListener listener) {
        this.playlistListener = listener;
        this.messageListener = listener;
    }

    /**
     * Installs one object in every listener role, including the superclass listener that receives
     * channel 1 HTTP messages.
     */
    public final void setListeners(DaapServerListener listener) {
        loginListener = listener;
        databaseListener = listener;
        serverInfoListener = listener;
        playlistItemListener = listener;
        playlistListener = listener;
        messageListener = listener;
        errorListener = listener;
        interruptedListener = listener;
        updateListener = listener;
        super.listener = listener;
    }

    public interface UpdateListener {
        void onUpdateResponse();
    }

    /**
     * Base for the database, playlist and login listeners; onMessageStart follows a sofm code and
     * onHide follows an eofm code.
     */
    public interface MessageListener {
        void onHide();

        void onMessageStart();
    }

    public interface PlaylistListener extends MessageListener {
        void onPlaylistCount(int count);

        void onPlaylist(PlaylistItems playlist);

        void onPlaylistItem();
    }

    public interface PlaylistItemListener {
        void onPlaylistListItem(Album album);

        void onPlaylistList();
    }

    public interface ServerInfoListener {
        void onServerInfo(net.evvivo.network.client.daap.response.ServerInfo info);
    }

    public interface DatabaseListener extends MessageListener {
        void onDatabaseItem(Listing item);

        void onDatabaseList();
    }

    public interface LoginListener extends MessageListener {
        void onLoginSuccess(LoginResponse response);

        void onLoginFailure();
    }

    private static final class MessageHandler extends CommunicationHandler {

        /**
         * Last list code seen (aply, avdb or apso); it decides where later mlit and cntr messages
         * go and persists until another of those three codes arrives.
         */
        private DaapCode pendingCode;
        private DaapConnection connection;

        private MessageHandler(DaapConnection daapClientConnection) {
            connection = daapClientConnection;
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(Message message) {
            MessageReader messageReader = reader;
            switch (message.what) {
                // DAAP responses
                case 2:
                    // arg1 holds the DAAP code value, and obj holds the decoded response for the
                    // codes that carry one.
                    switch (DaapCode.fromCode(message.arg1)) {
                        case aply:
                            connection.playlistItemListener.onPlaylistList();
                            pendingCode = DaapCode.aply;
                            break;
                        case apso:
                            connection.playlistListener.onPlaylist((PlaylistItems) message.obj);
                            pendingCode = DaapCode.apso;
                            break;
                        case mlit:
                            // Example: after an avdb message each mlit Listing goes to
                            // onDatabaseItem, while after apso each mlit only triggers
                            // onPlaylistItem and its obj is not passed on.
                            switch (pendingCode) {
                                case aply:
                                connection.playlistItemListener.onPlaylistListItem((Album) message.obj);
                                break;
                                case avdb:
                                connection.databaseListener.onDatabaseItem((Listing) message.obj);
                                break;
                                case apso:
                                connection.playlistListener.onPlaylistItem();
                                break;
                                default:
                                break;
                            }
                            break;
                        case mlog:
                            LoginResponse response = (LoginResponse) message.obj;
                            // Status 200 counts as success; any other status calls onLoginFailure
                            // without passing the response.
                            if (response.status == 200) {
                                connection.loginListener.onLoginSuccess(response);
                            } else {
                                connection.loginListener.onLoginFailure();
                            }
                            break;
                        case msrv:
                            connection.serverInfoListener.onServerInfo((net.evvivo.network.client.daap.response.ServerInfo) message.obj);
                            break;
                        case mupd:
                            connection.updateListener.onUpdateResponse();
                            break;
                        case avdb:
                            connection.databaseListener.onDatabaseList();
                            pendingCode = DaapCode.avdb;
                            break;
                        case eofm:
                            // Only this listener and the error, interrupted and HTTP listeners are
                            // null-checked; the other listeners must be set before their codes
                            // arrive.
                            if (connection.messageListener != null) {
                                connection.messageListener.onHide();
                            }
                            break;
                        case sofm:
                            if (connection.messageListener != null) {
                                connection.messageListener.onMessageStart();
                            }
                            break;
                        case cntr:
                            // A count is forwarded only after an apso header, taken from arg2; a
                            // cntr message in any other context is ignored.
                            switch (pendingCode) {
                                case apso:
                                connection.playlistListener.onPlaylistCount(message.arg2);
                                break;
                                default:
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // error notifications
                case 0:
                    TypeToken<String> typeToken = TypeInterner.intern(new TypeToken<String>() { });
                    // arg1 selects the kind of notice: 0 carries a text message read from the
                    // message, 1 signals an interruption with no payload, and other values are
                    // dropped.
                    switch (message.arg1) {
                        case 0:
                            if (connection.errorListener != null) {
                                // In this branch what and arg1 are both 0, so onErrorNotification
                                // always receives 0 for logLevel and type, and arg2 as length.
                                connection.errorListener.onErrorNotification(messageReader.read(message, typeToken), message.what, message.arg1, message.arg2);
                            }
                            break;
                        case 1:
                            if (connection.interruptedListener != null) {
                                connection.interruptedListener.onShow();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // HTTP status line and content
                case 1:
                    // The HTTP callback is the superclass listener set by setListeners; when it is
                    // null, both kinds of message are read and then dropped.
                    HttpEndpoint.Callback callback = connection.listener;
                    String statusLine = messageReader.read(message, TypeInterner.intern(new TypeToken<String>() { }));
                    // arg1 of 1 means content text, passed to onMessage; arg1 of 0 means a status
                    // line with the numeric code in arg2, passed to onError.
                    switch (message.arg1) {
                        case 1:
                            String.format("HTML response:\n %s", statusLine);
                            if (callback != null) { callback.onMessage(statusLine); }
                            break;
                        case 0:
                            int statusCode = message.arg2;
                            String.format("HTTP %d %s", Integer.valueOf(statusCode), statusLine);
                            if (callback != null) { callback.onError(statusCode, statusLine); }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
