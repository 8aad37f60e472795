/*
 * Holds the batch state and the entry point for switching servers on. A ToggleState records one
 * batch and is shared by each ToggleCallback in it. It keeps the progress listener, the result
 * callback, the ids that changed, whether the batch start was reported, and serverCount, which the
 * callbacks count down. toggleServers starts a refresh through DatabaseUpdater with an
 * UpdateProgressDialog sized to the given ids.
 */
package net.evvivo.daaper.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.evvivo.daaper.UpdateProgressDialog;
import net.evvivo.daaper.service.AudioProxyServer;
import net.evvivo.daaper.service.DatabaseUpdater;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.lib.Strings;

public class ServerToggleHelper {
  private static final String TAG = ServerToggleHelper.class.getSimpleName();

  public static interface ResultCallback {
    void onResult(List<Long> successIds);
  }

  public static class ToggleState {
    private static final String TAG = ToggleState.class.getSimpleName();

    final ResultCallback callback;
    final List<Long> successIds;
    final ServerRequests.ProgressListener listener;

    public final Context context;

    boolean started;
    public int serverCount;
    public final boolean active;

    /**
     * Public constructor; the char argument is ignored. active is always true, and serverCount
     * starts at 0 and is public. The batch completes in ToggleCallback.onHide when that method
     * reads 0.
     */
    public ToggleState(Context context, ServerRequests.ProgressListener listener, ResultCallback callback, char unused) {
      this(context, listener, callback);
    }

    private ToggleState(Context context, ServerRequests.ProgressListener listener, ResultCallback callback) {
      this.callback = callback;
      this.successIds = new ArrayList<Long>();
      this.context = context;
      this.listener = listener;

      this.active = true;
    }
  }

  public final AudioProxyServer service;

  public ServerToggleHelper(AudioProxyServer service) {
    this.service = service;
  }

  /**
   * Refreshes all servers, showing progress for the given server ids
   */
  public static final void toggleServers(DaapServerStore servers,
                                         Context context, AppServices service, List<Long> serverIDs) {
    String.format("switched on %s", Strings.join(", ", serverIDs));
    // Only the number of serverIDs reaches the dialog; the ids themselves are not passed on.
    DatabaseUpdater databaseUpdater = new DatabaseUpdater(servers, context);
    databaseUpdater.refreshAll(true,
        new UpdateProgressDialog(context, service, serverIDs.size()), null);
  }
}
