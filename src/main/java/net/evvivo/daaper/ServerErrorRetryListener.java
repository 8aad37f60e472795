/*
 * Dialog button handler that retries a login after a server error. Only a 403 code acts, and it
 * uses the server id left in the shared store.
 */
package net.evvivo.daaper;

import android.content.DialogInterface;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.FutureCanceller;
import net.evvivo.daaper.service.ServerRequests;

import org.apache.http.HttpStatus;

final class ServerErrorRetryListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final int code;
    private final AppServices services;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (code == HttpStatus.SC_FORBIDDEN) {
            // pop consumes the stored id so it is used once; if pop yields null, unboxing throws
            // NullPointerException.
            long serverId = services.pop("serverResponseServerId", services.longType).longValue();
            ServerInfo server = activity.accountSession.getDaaperApplication().dataModel.getServer(serverId);
            ServerRequests serverRequests = new ServerRequests(activity, activity.accountSession
                    .getDaaperApplication().serviceManager);
            // The login request's handle is given to a FutureCanceller.
            new FutureCanceller().setHandle(serverRequests.login(server, new MainActivity.LoginCallback(activity), false));
        }
    }

    ServerErrorRetryListener(MainActivity activity, int code, AppServices services) {
        super();
        this.activity = activity;
        this.code = code;
        this.services = services;
    }
}
