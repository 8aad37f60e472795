/*
 * Binds a list of ServerInfo objects to RecyclerView rows. Each row shows the server name, online,
 * login, shared or guest, and update status, plus a progress overlay. The owner supplies the click
 * and check listeners through public fields, and every row shares them. Each bind stores the row
 * position in the view tag, which is how a shared listener finds the server it acts for. The list
 * is held by reference, so after changing it the owner has to call the adapter's notify methods.
 */
package net.evvivo.daaper.model;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.evvivo.daaper.R;
import net.evvivo.daaper.view.CountDownTimerTextView;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {
  private static final String TAG = ServerListAdapter.class.getSimpleName();

  /**
   * Ids of the servers whose progress overlay is shown
   */
  public Set<Long> progressIds;
  /**
   * Listeners are attached during binding, so a change to these fields reaches only rows bound
   * afterwards.
   */
  public View.OnClickListener menuClickListener;
  public View.OnClickListener updateClickListener;
  public CompoundButton.OnCheckedChangeListener loginSwitchListener;
  public CompoundButton.OnCheckedChangeListener sharedSwitchListener;

  private List<ServerInfo> servers;


  public ServerListAdapter(List<ServerInfo> servers) {
    this.servers = servers;
  }

  @Override
  public int getItemCount() {
    return servers.size();
  }

  @Override
  public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View serverListItemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.server_list_item_new, parent, false);
    return new ServerViewHolder(serverListItemView);
  }

  @Override
  public void onBindViewHolder(ServerViewHolder holder, int position) {
    final ServerInfo server = servers.get(position);

    holder.serverName.setText(server.displayName);

    // set up the menu button
    holder.menuButton.setOnClickListener(menuClickListener);
    // Position at bind time; the tag goes stale if items are inserted or removed without the row
    // being rebound.
    holder.menuButton.setTag(position);

    // wire up the update button click listener
    holder.updateButton.setOnClickListener(updateClickListener);
    holder.updateButton.setTag(position);

    holder.onlineText.setText(server.persistent ? "Online" : "Offline");
    // In each status ViewSwitcher here, child 0 shows the true state and child 1 the false state.
    holder.onlineSwitcher.setDisplayedChild(server.persistent ? 0 : 1);

    // Update the login status switch
    holder.loginText.setText(server.remote ? "Logged In" : "Logged Off");
    holder.loginSwitch.setChecked(server.remote);
    holder.loginSwitch.setTag(position);
    // On a recycled row setChecked fires the listener left from the earlier bind, with the earlier
    // position; a row being bound is not shown, and the listener ignores a switch not shown.
    holder.loginSwitch.setOnCheckedChangeListener(loginSwitchListener);

    // Update the guest permission
    if (server.size != 0) {
      holder.sharedText.setText("Guest");
      holder.sharedSwitcher.setDisplayedChild(1);
      holder.countDownTimer.setExpiration(server.size);
    } else {
      holder.sharedText.setText(server.secure ? "Shared" : "Not Shared");
      holder.sharedSwitcher.setDisplayedChild(0);
      holder.sharedSwitch.setTag(position);
      // shared switch clicked listener takes care of listening to on/off
      holder.sharedSwitch.setOnCheckedChangeListener(sharedSwitchListener);
      // The listener is attached before setChecked, so a recycled switch whose state differs
      // reports the change to sharedSwitchListener with this row's position.
      holder.sharedSwitch.setChecked(server.secure);
    }

    // Update the updates status label
    holder.updatesText.setText(server.visible ? "Updates" : "No Updates");
    holder.updatesSwitcher.setDisplayedChild(server.visible ? 0 : 1);

    // show the progress overlay for tracked servers
    holder.overlayLayer.setVisibility((progressIds != null ? progressIds : Collections.<Long>emptySet()).contains(server.lastSeen) ? View.VISIBLE : View.GONE);
  }

  /**
   * Holds the views of a server list item
   */
  static final class ServerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Shared by all holders. Returning true consumes every touch on a visible overlay, so the
     * controls beneath it cannot be used while the server shows progress.
     */
    private static View.OnTouchListener overlayTouchListener =
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            return true;
          }
        };

    private TextView serverName;
    private ImageButton menuButton;
    private ImageButton updateButton;
    private TextView onlineText;
    private TextView loginText;
    private TextView sharedText;
    private TextView updatesText;
    private CountDownTimerTextView countDownTimer;
    private ViewSwitcher onlineSwitcher;
    private ViewSwitcher updatesSwitcher;
    private SwitchCompat loginSwitch;
    private SwitchCompat sharedSwitch;
    private ViewSwitcher sharedSwitcher;
    private LinearLayout overlayLayer;

    /**
     * Looks up each child view once per holder, so binding does no view lookups. The overlay gets
     * its touch blocker here because the blocker never changes.
     */
    ServerViewHolder(View base) {
      super(base);

      serverName = (TextView) base.findViewById(R.id.serverNameTextView);
      menuButton = (ImageButton) base.findViewById(R.id.dotsMenu);
      updateButton = (ImageButton) base.findViewById(R.id.updateButton);
      onlineText = (TextView) base.findViewById(R.id.onlineTextView);
      loginText = (TextView) base.findViewById(R.id.loginTextView);
      sharedText = (TextView) base.findViewById(R.id.sharedTextView);
      updatesText = (TextView) base.findViewById(R.id.updatesTextView);
      countDownTimer = (CountDownTimerTextView) base.findViewById(R.id.countDownTimer);
      overlayLayer = (LinearLayout) base.findViewById(R.id.overlayProgressLayer);
      overlayLayer.setOnTouchListener(overlayTouchListener);
      onlineSwitcher = (ViewSwitcher) base.findViewById(R.id.onlineViewSwitcher);
      updatesSwitcher = (ViewSwitcher) base.findViewById(R.id.updatesViewSwitcher);
      loginSwitch = (SwitchCompat) base.findViewById(R.id.loginSwitch);
      sharedSwitch = (SwitchCompat) base.findViewById(R.id.sharedSwitch);
      sharedSwitcher = (ViewSwitcher) base.findViewById(R.id.sharedViewSwitcher);
    }
  }
}
