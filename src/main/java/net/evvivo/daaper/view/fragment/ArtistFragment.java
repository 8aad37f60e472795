/*
 * Shows the artist list, filters it by artist name, and lets the user choose artists that narrow
 * AlbumFragment's list. A tap does one of three things: it toggles that filter while the
 * activity's filter button is selected, it polls servers, or it opens the artist's tracks. A long
 * press may open a dialog that filters by the artist alone or by its name as a prefix. Filter
 * changes are written into AlbumAdapter's selectedArtists, then applied, and then the album list
 * is refreshed. As in AlbumFragment, a PropertyBinder watches statusUpdateProgress while resumed,
 * here rebuilding on 2, and list positions sit one above adapter rows because of the header.
 */
package net.evvivo.daaper.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.model.AlbumAdapter;
import net.evvivo.daaper.model.ArtistAdapter;
import net.evvivo.daaper.model.QueryBuilder;
import net.evvivo.daaper.model.ServerListQuery;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;
import net.evvivo.task.PropertyBinder;

public final class ArtistFragment extends BaseListFragment {

    /**
     * Created in onActivityCreated; onResume attaches it and onPause detaches it.
     */
    private PropertyBinder statusObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity)getActivity()).onFragmentReady();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemClickListener(new ArtistItemClickListener(this));
        getListView().setOnItemLongClickListener(new ArtistItemLongClickListener(this));

        final EventTracker eventTracker = DaaperApplication.getAppState();
        statusObserver = new PropertyBinder(eventTracker);
        // Only progress 2 triggers the rebuild here; every other value is ignored.
        statusObserver.bind("statusUpdateProgress", eventTracker.intType, progress -> {
            switch (progress) {
                case 2:
                    needsRebuild = true;
                    adapter.endLoading();
                    refreshList();
                    break;
            }
        });
    }

    @Override
    public void onResume() {
        // The observer is attached before super.onResume() and detached before super.onPause(), so
        // the rebuild callback can only fire between the two.
        statusObserver.attach();
        super.onResume();
    }

    @Override
    public void onPause() {
        statusObserver.detach();
        super.onPause();
    }

    @Override
    public void setConstraint(CharSequence constraint) {
        super.setConstraint(constraint);
        final ArtistAdapter artist = (ArtistAdapter) getListAdapter();
        final ListView list = getListView();
        // The same rule as in AlbumFragment applies: fast scroll is on only when there is no text
        // filter.
        if (constraint != null && constraint.length() != 0) {
            if (list.isFastScrollEnabled())
                list.setFastScrollEnabled(false);
        } else if (!list.isFastScrollEnabled())
            list.setFastScrollEnabled(true);

        final ArtistAdapter.ArtistDelegate delegate = artist.artistDelegate;
        // Only the "artist" condition of the copied query changes. For example, " abba" yields
        // artist_name like "%abba%" and sets ready, while an empty filter removes the condition
        // and clears ready.
        final QueryBuilder.QueryBuilderConfig builder = QueryBuilder.copyBuilder(delegate.queryParams);
        if (constraint != null && constraint.length() > 0) {
            builder.addCondition("artist", "artist_name like ?",
                String.format("%%%s%%", constraint.toString().trim()));
            delegate.ready = true;
        } else {
            builder.removeCondition("artist");
            delegate.ready = false;
        }
        delegate.setQueryParams(builder.build());

        artist.refresh();
        updateEmptyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = super.onCreateView(inflater, container, savedInstanceState);
        final ListView listView = (ListView) layout.findViewById(android.R.id.list);
        listView.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.sgi_gray_16));
        listView.setFastScrollEnabled(true);

        addHeaderPadding(listView);

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        String.format("activity hashCode: %d", activity.hashCode());
    }

    @Override
    protected void setupViews() {
        // No menu callback is passed, because menus here come from long presses through
        // handleArtistChoice.
        adapter = new ArtistAdapter(getActivity());
    }

    @Override
    protected String getConstraintKey() {
        return "artistFilter";
    }

    @Override
    protected void createAdapter() {
        ArtistAdapter artistAdapter = (ArtistAdapter) this.adapter;
        // The rows are counted again, as the playlists are: the library may have changed.
        artistAdapter.artistDelegate.reset();
        artistAdapter.buildList(loadSectionsKey, DaaperApplication.getAppState());
    }

    /**
     * Begin {@link OnItemClickListener}s
     */

    final boolean onArtistLongClicked(int position) {
        // The long-click result comes from handleArtistChoice: false for the header and true for
        // any other row, whether or not a dialog appears.
        return this.handleArtistChoice(position, false);
    }

    final void onArtistClicked(int position) {
        /* position 0 is the list header */
        if (position == 0)
            return;

        final MainActivity activity = (MainActivity) getActivity();

        // With the filter button selected, a tap only toggles this artist in the album filter,
        // with no dialog and no navigation.
        if (activity.filterFab.isSelected()) {
            handleArtistChoice(position, true);
            return;
        }

        final ArtistAdapter adapter = ((ArtistAdapter)this.adapter);
        final int artistPosition = position - 1;
        final Cursor item = adapter.getItemCursor(artistPosition);
        final String artistName = item.getString(item
            .getColumnIndex("artist_name"));

        // When isArtistSelected is false for the row, the activity polls the distinct in-view
        // servers that hold this artist and whose online or authenticated flag is 0. Otherwise the
        // artist's tracks open.
        if (!adapter.isArtistSelected(artistPosition)) {
            ServerListQuery q = new ServerListQuery(activity, getApp().dataModel);
            activity.pollServers(
                q.queryServers(QueryBuilder.builder()
                    .distinct()
                    .from("library l inner join daap_server dss on l.daap_server_id = dss.daap_server_id and dss.in_view = 1")
                    .columns(ServerListQuery.serverIdColumns)
                    .addCondition("online", "(dss.online = ? OR dss.authenticated = ?)",
                            Integer.toString(0),
                            Integer.toString(0))
                    .addCondition("artist", "l.artist_name = ?", artistName)
                    .build()));
        } else {
            openAlbums(position);
        }
    }

    private void openAlbums(int position) {
        MainActivity activity = (MainActivity) getActivity();
        if (!activity.playerToggle.isChecked())
            activity.collapsePlayer();
        // position is a list position here, so getItemAtPosition counts the header.
        final Cursor item = (Cursor) getListView().getItemAtPosition(position);
        showArtistTracks(item.getString(item
            .getColumnIndex("artist_name")));
    }

    private boolean handleArtistChoice(int position, boolean filterOnly) {
        if (position == 0)
            return false;

        final ArtistAdapter artist = (ArtistAdapter) this.adapter;
        final int artistPosition = position - 1;
        // Rows for which isArtistSelected is false get no dialog and no filter change, but the
        // long press is still reported as handled.
        if (!artist.isArtistSelected(artistPosition))
            return true;

        // getItem takes the adapter row, so it uses the index with the header offset removed.
        Cursor item = (Cursor) getListAdapter().getItem(artistPosition);
        final String artistName = item.getString(item
            .getColumnIndex("artist_name"));
        // The album fragment is looked up on each call, and its adapter holds the selection that
        // is being toggled.
        AlbumFragment albumFragment = (AlbumFragment) ((MainActivity) getActivity()).getFragment("Album");
        AlbumAdapter albumAdapter = (AlbumAdapter) albumFragment.getListAdapter();

        if (filterOnly) {
            toggleArtistFilter(artistName, albumFragment, albumAdapter, false);
            return true;
        }

        // The menu labels depend on whether the artist is already in the album selection. Entry 0
        // toggles the artist alone, and entry 1 toggles it together with its prefix matches.
        final boolean selected = albumAdapter.isSelected(artistName);
        AlertDialog.Builder b = DialogUtils.createDialogBuilder(getActivity());
        Resources resources = getResources();
        CharSequence[] menu = {
            resources.getString(selected ? R.string.remove_filter : R.string.filter_artist),
            resources.getString(selected ? R.string.remove_filter_begins_with : R.string.filter_begins_with, artistName)
        };
        b.setTitle(artistName)
            .setItems(menu, (dialog, which) -> {
                // The dialog is dismissed before the chosen action runs.
                dialog.dismiss();
                switch (which) {
                    case 0:
                        toggleArtistFilter(artistName, albumFragment, albumAdapter, false);
                        break;
                    case 1:
                        toggleArtistFilter(artistName, albumFragment, albumAdapter, true);
                        break;
                    case 2:
                        openAlbums(position);
                        break;
                }
            })
            .show();

        return true;
    }

    final void toggleArtistFilter(String artistName, AlbumFragment albumFragment,
            AlbumAdapter albumAdapter, boolean filterStartsWith) {
        ArtistAdapter artist = (ArtistAdapter) this.adapter;

        // artists is filled only for a prefix toggle; otherwise it stays null and is not read.
        List<String> artists = null;
        if (filterStartsWith)
            artists = artist.findArtistsByPrefix(artistName);

        // The clicked name alone decides the direction. If it is selected, it and any prefix
        // matches are removed; otherwise all of them are added, even names whose own state
        // differs.
        if (albumAdapter.isSelected(artistName)) {
            albumAdapter.selectedArtists.remove(artistName);
            if (filterStartsWith) {
                albumAdapter.selectedArtists.removeAll(artists);
            }
        }
        else {
            albumAdapter.selectedArtists.add(artistName);
            if (filterStartsWith) {
                albumAdapter.selectedArtists.addAll(artists);
            }
        }
        // The artist list redraws, the album adapter applies the new selection, the album fragment
        // rebuilds its sections, and the options menu is invalidated, in that order.
        artist.notifyDataSetChanged();
        albumAdapter.applyArtistConstraint();
        albumFragment.refresh();

        ((MainActivity) getActivity()).invalidateOptionsMenu();
    }

    final void showArtistTracks(String artistName) {
        final MainActivity activity = (MainActivity) getActivity();
        // Returns without navigating while a song list is already shown. Unlike
        // AlbumFragment.showTracks, this bundle passes no year and no artist selection.
        if (activity.isSongListShown())
            return;

        Bundle b = new Bundle();
        b.putString("listConstraint", artistName);
        b.putInt("listType", 2);
        b.putString("listName", artistName);

        activity.onRestore(b);
    }

    /**
     * End {@link OnItemClickListener}s
     */
}
