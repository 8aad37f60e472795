/*
 * List fragment that shows playlists through a PlaylistAdapter, filters them by name and reacts to
 * the app-wide statusUpdateProgress value. onCreate builds a PropertyBinder on the app state,
 * which is attached in onResume and detached in onPause. setConstraint rewrites the adapter's
 * query parameters and resets its cursor. Row clicks pass through PlaylistItemClickListener to
 * openItem. openItem either polls the server of an unavailable playlist or gives the host activity
 * a bundle that describes the playlist to open.
 */
package net.evvivo.daaper.view.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.model.PlaylistAdapter;
import net.evvivo.daaper.model.QueryBuilder;
import net.evvivo.task.EventTracker;
import net.evvivo.task.PropertyBinder;

public final class PlaylistFragment extends BaseListFragment {

    /**
     * Created in onCreate and attached or detached in onResume and onPause, so those lifecycle
     * methods depend on onCreate having run.
     */
    private PropertyBinder contentLoader;
    private MainActivity mainActivity;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; under any other host this cast throws
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
        EventTracker appTracker = DaaperApplication.getAppState();
        contentLoader = new PropertyBinder(appTracker);
        contentLoader.bind("statusUpdateProgress", appTracker.intType,
                new EventTracker.ValueListener<Integer>() {
            @Override
            public void onValue(Integer value) {
                // Only status code 9 is acted on: it sets needsRebuild, ends the adapter's loading
                // state and refreshes the list. Every other code is ignored.
                switch ((int) value) {
                    case 9:
                        needsRebuild = true;
                        adapter.endLoading();
                        refreshList();
                        break;
                }
            }
        });
        // Called last, after mainActivity and the binder have both been set.
        mainActivity.onFragmentReady();
    }

    @Override
    protected final String getConstraintKey() {
        return "playlistFilter";
    }

    @Override
    public final void onResume() {
        // The observer is bound only between onResume and onPause, so no updates arrive while the
        // fragment is inactive.
        contentLoader.attach();
        super.onResume();
    }

    @Override
    public final void onPause() {
        contentLoader.detach();
        super.onPause();
    }

    @Override
    public final void setConstraint(CharSequence constraint) {
        super.setConstraint(constraint);
        // The adapter here is the PlaylistAdapter created in setupViews, and its cursor delegate
        // holds the current query parameters.
        PlaylistAdapter.PlaylistCursorDelegate cursorDelegate = ((PlaylistAdapter) super.getListAdapter()).cursorDelegate;
        // Edits are made on a copy of the current parameters, and the built result replaces them
        // in a single setQueryParams call.
        QueryBuilder.QueryBuilderConfig queryBuilder = QueryBuilder.copyBuilder(cursorDelegate.queryParams);
        // A null or empty constraint clears ready and removes the name condition. Otherwise the
        // trimmed text is wrapped in percent signs: " rock " becomes %rock% for name like ?, which
        // matches any name containing rock. A constraint of only spaces still adds the condition,
        // with the argument %%.
        if (constraint != null && constraint.length() > 0) {
            cursorDelegate.ready = true;
            queryBuilder.addCondition("name", "name like ?",
                    String.format("%%%s%%", constraint.toString().trim()));
        } else {
            cursorDelegate.ready = false;
            queryBuilder.removeCondition("name");
        }
        cursorDelegate.setQueryParams(queryBuilder.build());
        new StringBuilder("applyConstraint ").append(constraint);
        // The cursor is reset only after the new parameters are in place; then the adapter is
        // notified and the empty view is updated to match.
        cursorDelegate.reset();
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    protected final void setupViews() {
        // Creates the PlaylistAdapter that setConstraint, createAdapter and openItem later cast
        // back to.
        adapter = new PlaylistAdapter(getActivity());
    }

    @Override
    public final void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // The item click listener can only be set here, once the list view exists.
        getListView().setOnItemClickListener(new PlaylistItemClickListener(this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) root.findViewById(android.R.id.list);
        listView.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.sgi_gray_16));
        addHeaderPadding(listView);
        return root;
    }

    @Override
    protected final void createAdapter() {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        // Removes the app-state entry stored under this fragment's tag, then resets the cursor
        // delegate.
        DaaperApplication.getAppState().remove(tag);
        playlistAdapter.cursorDelegate.reset();
    }

    /**
     * Position 0 is the list header.
     */
    final void openItem(final int index) {
        if (index == 0) return;
        // The header occupies list index 0, so list index 3, for example, maps to adapter position
        // 2.
        final int adapterPosition = index - 1;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) super.getListAdapter();
        // For an unavailable row, only that row's server, found by its daap_server_id, is polled,
        // and nothing is opened.
        if (PlaylistAdapter.isUnavailable(playlistAdapter.getItemCursor(adapterPosition))) {
            Cursor serverCursor = playlistAdapter.getItemCursor(adapterPosition);
            mainActivity.pollServers(Arrays.asList(getApp().dataModel.getServer(
                    serverCursor.getLong(serverCursor.getColumnIndex("daap_server_id")))));
        } else {
            // The player is collapsed unless its toggle is checked.
            if (!mainActivity.playerToggle.isChecked()) {
                mainActivity.collapsePlayer();
            }
            // getItemAtPosition takes the list index, which already includes the header, unlike
            // the adapter-position lookups above.
            Cursor itemCursor = (Cursor) getListView().getItemAtPosition(index);
            // A host that is not a BundleConsumer receives no callback, so clicking an available
            // row then only collapses the player.
            if (getActivity() instanceof BundleConsumer) {
                final BundleConsumer bc = (BundleConsumer) getActivity();
                final Bundle b = new Bundle();
                final int serverIdColumn = itemCursor.getColumnIndex("daap_server_id");
                final int playlistIdColumn = itemCursor.getColumnIndex("daap_playlist_id");
                // The constraint is the server id and playlist id joined by a space, so server 4
                // and playlist 17 give "4 17". listType 0 and the playlist name go in the same
                // bundle.
                b.putString("listConstraint",
                        String.format("%s %s", itemCursor.getString(serverIdColumn), itemCursor.getString(playlistIdColumn)));
                b.putInt("listType", 0);
                b.putString("listName", itemCursor.getString(itemCursor.getColumnIndex("name")));
                bc.onRestore(b);
            }
        }
    }
}
