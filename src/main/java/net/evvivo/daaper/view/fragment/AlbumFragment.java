/*
 * Shows the album list, filters it by album name and by the artists chosen in ArtistFragment, and
 * turns row taps into either a server poll or a track list. Taps arrive through
 * AlbumItemClickListener, and menu picks arrive through the adapter's callback and
 * AlbumDialogClickListener. A menu pick, and a tap on an album that isOnline accepts, both end in
 * showTracks, which hands a bundle to MainActivity.onRestore. A PropertyBinder watches
 * statusUpdateProgress only while the fragment is resumed, and it rebuilds the list when that
 * value is 4. List positions count a header row, so each adapter row is one lower than its list
 * position.
 */
package net.evvivo.daaper.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.model.AlbumAdapter;
import net.evvivo.daaper.model.OnlineColumn;
import net.evvivo.daaper.model.QueryBuilder;
import net.evvivo.daaper.model.ServerListQuery;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;
import net.evvivo.task.PropertyBinder;

public final class AlbumFragment extends BaseListFragment {

    /**
     * Created in onActivityCreated; onResume attaches it and onPause detaches it.
     */
    private PropertyBinder statusObserver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemClickListener(new AlbumItemClickListener(this));

        EventTracker eventTracker = DaaperApplication.getAppState();
        statusObserver = new PropertyBinder(eventTracker);
        // Only progress 4 marks the list for rebuild, ends the adapter's loading state and
        // refreshes the list; every other value is ignored.
        statusObserver.bind("statusUpdateProgress", eventTracker.intType, progress -> {
            switch (progress) {
                case 4:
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String[] arr = ((AlbumAdapter) adapter).getSelectedArtists();
        // The artist selection is saved only when it is non-empty, so onCreate finds no key when
        // nothing was chosen.
        if (arr.length > 0)
            outState.putStringArray("artistConstraint", arr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity)getActivity()).onFragmentReady();

        // On restore, the saved artists go back into the adapter's selection, and the helper is
        // invalidated after that selection changes.
        if (savedInstanceState != null) {
            AlbumAdapter adapter = (AlbumAdapter) this.adapter;
            String[] arr = savedInstanceState.getStringArray("artistConstraint");
            if (arr != null && arr.length != 0) {
                Collections.addAll(adapter.selectedArtists, arr);
                AlbumAdapter.AlbumHelper.invalidate(adapter.helper);
            }
        }
    }

    @SuppressLint("NewApi")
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
    public void setConstraint(CharSequence constraint) {
        super.setConstraint(constraint);
        AlbumAdapter album = (AlbumAdapter) getListAdapter();
        ListView list = getListView();
        // Fast scroll is turned off while a text filter is present and turned back on when the
        // filter is null or empty; the checks skip setting a state that is already in place.
        if (constraint != null && constraint.length() != 0) {
            if (list.isFastScrollEnabled())
                list.setFastScrollEnabled(false);
        } else if (!list.isFastScrollEnabled())
            list.setFastScrollEnabled(true);

        final AlbumAdapter.AlbumDelegate delegate = album.albumDelegate;
        // The delegate's current query is copied so that its other conditions are kept; only the
        // condition keyed "album" is added or removed.
        final QueryBuilder.QueryBuilderConfig builder = QueryBuilder.copyBuilder(delegate.queryParams);
        if (constraint != null && constraint.length() > 0) {
            delegate.ready = true;
            // The trimmed text is wrapped in % wildcards for a substring match, so " abba "
            // becomes "%abba%". The ready flag is set only while such a filter exists.
            builder.addCondition("album", "album_name like ?",
                    String.format("%%%s%%", constraint.toString().trim()));
        } else {
            delegate.ready = false;
            builder.removeCondition("album");
        }
        delegate.setQueryParams(builder.build());

        new StringBuilder("applyConstraint ").append(constraint);
        // The adapter is refreshed with the new query before the empty view is updated to match
        // it.
        album.refresh();
        updateEmptyView();
    }

    @Override
    protected void setupViews() {
        // The adapter gets showAlbumMenu as its callback, so its menu requests arrive as adapter
        // row indices, not list positions.
        adapter = new AlbumAdapter(getActivity(), this::showAlbumMenu);
    }

    private void showAlbumMenu(int position) {
        final AlbumAdapter adapter = (AlbumAdapter) this.adapter;
        // position is an adapter row, so it reads the adapter's cursor directly.
        final Cursor c = adapter.getItemCursor(position);
        final String albumName = c.getString(c.getColumnIndex("album_name"));
        AlertDialog.Builder b = DialogUtils.createDialogBuilder(getActivity());
        CharSequence[] menu = {getResources().getString(R.string.browse_entire_album)};
        b.setTitle(albumName)
                .setItems(menu, new AlbumDialogClickListener(this, position))
                .show();
    }

    /**
     * Adding one turns the adapter row into a list position past the header, so row 0 opens list
     * position 1. The player is collapsed first unless its toggle is checked.
     */
    final void selectEntireAlbum(int position) {
        final MainActivity activity = (MainActivity) getActivity();
        if (!activity.playerToggle.isChecked())
            activity.collapsePlayer();
        openAlbum(position + 1, true);
    }

    @Override
    protected String getConstraintKey() {
        return "albumFilter";
    }

    @Override
    protected void applyConstraint() {
        // After the base filter runs, a non-empty artist selection is applied again so that both
        // constraints hold.
        super.applyConstraint();
        final AlbumAdapter album = (AlbumAdapter) this.adapter;
        if (album.hasSelection())
            album.applyArtistConstraint();
    }

    @Override
    protected void createAdapter() {
        // The rows are counted again, as the playlists are: the library may have changed.
        ((AlbumAdapter) this.adapter).albumDelegate.reset();
        ((AlbumAdapter) this.adapter).buildList(this.loadSectionsKey, DaaperApplication.getAppState());
    }

    /**
     * Begin {@link OnItemClickListener}s
     */

    final void onAlbumClicked(int position) {
        // position counts the header, so albumPosition indexes the adapter: list position 3 reads
        // adapter row 2.
        if (position == 0)
            return;

        AlbumAdapter album = (AlbumAdapter) this.adapter;
        final int albumPosition = position - 1;
        final MainActivity activity = (MainActivity) getActivity();

        // For an album that isOnline rejects, the activity is asked to poll the distinct in-view
        // servers that hold this album name and whose online or authenticated flag is 0. In that
        // case the album is not opened.
        if (!OnlineColumn.isOnline(album.getItemCursor(albumPosition))) {
            ServerListQuery q = new ServerListQuery(activity, getApp().dataModel);
            Cursor c = album.getItemCursor(albumPosition);
            activity.pollServers(q.queryServers(QueryBuilder.builder()
                    .distinct()
                    .from("library l inner join daap_server dss on l.daap_server_id = dss.daap_server_id and dss.in_view = 1")
                    .columns(ServerListQuery.serverIdColumns)
                    .addCondition("online", "(dss.online = ? OR dss.authenticated = ?)",
                            Integer.toString(0),
                            Integer.toString(0))
                    .addCondition("album", "l.album_name = ?",
                            c.getString(c.getColumnIndex("album_name")))
                    .build()));
        } else {
            if (!activity.playerToggle.isChecked())
                activity.collapsePlayer();
            // openAlbum takes the list position, because getItemAtPosition counts the header.
            openAlbum(position, false);
        }
    }

    private void openAlbum(int position, boolean entireAlbum) {
        // The row's album name and year become the track list's constraint, title and year.
        final Cursor item = (Cursor) getListView().getItemAtPosition(position);
        showTracks(item.getString(item
            .getColumnIndex("album_name")), item
            .getString(item.getColumnIndex("year")), entireAlbum);
    }

    final void showTracks(String albumName, String year, boolean entireAlbum) {
        final MainActivity activity = (MainActivity) getActivity();
        // Nothing happens while a song list is already shown.
        if (activity.isSongListShown())
            return;

        Bundle b = new Bundle();
        b.putString("listConstraint", albumName);
        // listType is 1 here and 2 in ArtistFragment.showArtistTracks.
        b.putInt("listType", 1);
        b.putString("listName", albumName);
        b.putString("year", year);

        AlbumAdapter adapter = (AlbumAdapter) this.adapter;
        // The artist selection is forwarded only for a normal open (entireAlbum false), not
        // for "browse entire album".
        if (adapter.hasSelection() && !entireAlbum)
            b.putStringArray("artistConstraint", adapter.getSelectedArtists());

        activity.onRestore(b);
    }

    /**
     * End {@link OnItemClickListener}s
     */

    public void refresh() {
        updateEmptyView();
        // The sections follow the artist selection.
        ((AlbumAdapter) this.adapter).buildList(this.loadSectionsKey, DaaperApplication.getAppState());
    }
}
