/*
 * Reports one server's toggle to the batch in its ToggleState. It remembers whether the server
 * started online and records the server as a success when the reported state is the opposite one.
 * It also counts the batch down and forwards per-item progress to the shared listener. The
 * listener's batch start fires once, from the first onMessageStart. Its onHide and the result
 * callback fire from the onHide that finds serverCount at 0.
 */
package net.evvivo.daaper.model;

import net.evvivo.daaper.service.ServerRequests;

public final class ToggleCallback extends ServerRequests.StatusCallback {
  final ServerToggleHelper helper;
  final ServerInfo server;
  final ServerToggleHelper.ToggleState toggleState;

  private final boolean initiallyOnline;

  public ToggleCallback(ServerToggleHelper helper,
                        ServerRequests serverProvider, ServerInfo account,
                        ServerInfo server, ServerToggleHelper.ToggleState toggleState) {
    super(serverProvider, account, true);
    this.initiallyOnline = server.persistent;
    this.helper = helper;
    this.server = server;
    this.toggleState = toggleState;
  }

  @Override
  public final void onHide() {
    super.onHide();

    // Without a listener nothing is reported, the result callback included. The callback also
    // needs at least one server in successIds.
    if (toggleState.listener != null) {
      toggleState.listener.onItemFinished(server.lastSeen);

      String.format("checkAndRunPostProcess serverCount %d",
          toggleState.serverCount);
      if (toggleState.serverCount == 0) {

        toggleState.listener.onHide();

        if (toggleState.successIds.size() != 0 &&
            toggleState.callback != null) {
          toggleState.callback.onResult(toggleState.successIds);
        }
      }
    }
  }

  @Override
  public final void onMessageStart() {
    if (toggleState.listener != null) {
      // started makes sure onStart fires only once for the whole batch.
      if (!toggleState.started) {
        toggleState.listener.onMessageStart();
        toggleState.started = true;
      }

      toggleState.listener.onItemStarted(server.lastSeen);
    }
  }

  @Override
  public final void onDestroy() {
    if (toggleState.listener != null) {
      ServerRequests.ProgressListener listener = toggleState.listener;
    }
  }

  @Override
  public final void onStatusChanged(int state) {
    super.onStatusChanged(state);

    // Success means reaching state 2 from offline or state 1 from online, judged against the
    // online flag captured at construction.
    if ((!initiallyOnline && state == 2) ||
        (initiallyOnline && state == 1)) {
      toggleState.successIds.add(server.lastSeen);
    }

    // Reads the inherited state field after super.onStatusChanged has run, not the state argument;
    // each time it is 0 the batch count drops by one.
    if (this.state == 0) {
      toggleState.serverCount--;
    }

    if (toggleState.listener != null) {
      toggleState.listener.onItemProgress(server.lastSeen, state);
    }
  }
}
