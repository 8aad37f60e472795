/*
 * Shows the library song list and turns row taps into queue and playback actions. After activity
 * creation it installs tap and long-press listeners and binds two app-state properties: a progress
 * value of 6 marks the list for rebuild and refreshes it, and any dbSong change reloads the
 * adapter. Both callbacks arrive only between the attach in onResume and the detach in onPause. A
 * tap on a row that is not online asks the activity to poll the servers holding that song. A tap
 * on an online row toggles it in the play queue and may restart playback. setConstraint filters
 * the adapter and turns fast scroll off while a filter is set.
 */
package net.evvivo.daaper.view.fragment;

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
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.controller.PlayQueueController;
import net.evvivo.daaper.model.OnlineColumn;
import net.evvivo.daaper.model.QueryBuilder;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.model.ServerListQuery;
import net.evvivo.daaper.model.SongIndexAdapter;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;
import net.evvivo.task.PropertyBinder;

public final class SongListFragment extends BaseListFragment {
    
    /**
     * Created in onActivityCreated; onResume and onPause depend on that having run first.
     */
    private PropertyBinder eventBus;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final MainActivity activity = (MainActivity)this.getActivity();
        // The activity is notified as soon as the fragment is created, before any view exists.
        activity.onFragmentReady();
    }
    
    @Override
    protected final String getConstraintKey() {
        return "songListFilter";
    }
    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        this.getListView().setOnItemClickListener(new SongClickListener(this));
        this.getListView().setOnItemLongClickListener(new LibraryLongClickListener(this));
        
        final EventTracker tracker = DaaperApplication.getAppState();
        this.eventBus = new PropertyBinder(tracker);
        // Binding happens here, but callbacks only flow between attach() in onResume and detach() in
        // onPause.
        this.eventBus.bind("statusUpdateProgress", tracker.intType, event -> {
            new StringBuilder("onProgressReport event ").append(event);
            
            // Only progress value 6 is acted on; every other value is ignored.
            switch (event) {
            case 6:
                // The rebuild flag is raised before refreshList runs, so that refresh sees it set.
                SongListFragment.this.needsRebuild = true;
                SongListFragment.this.adapter.endLoading();
                SongListFragment.this.refreshList();
                break;
            default:
                break;
            }
        });
        
        // Any dbSong change reloads and redraws the whole list; the long value itself is not
        // looked at.
        this.eventBus.bind("dbSong", tracker.longType, new SongListReloadCallback(this));
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        final ListView listView = (ListView)rootView.findViewById(android.R.id.list);
        listView.setCacheColorHint(ContextCompat.getColor(this.getActivity(), R.color.sgi_gray_16));
        // Fast scroll starts enabled and is later switched by setConstraint according to whether a
        // filter is set.
        listView.setFastScrollEnabled(true);
        this.addHeaderPadding(listView);
        
        return rootView;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    final void reloadList() {
        // Relies on setupViews having installed a SongIndexAdapter; reload refreshes its data and
        // notifyDataSetChanged makes the ListView redraw.
        final SongIndexAdapter songIndexAdapter = ((SongIndexAdapter)this.getListAdapter());
        songIndexAdapter.reload();
        songIndexAdapter.notifyDataSetChanged();
    }
    
    @Override
    public final void onResume() {
        // attach runs before super.onResume and detach before super.onPause, so bound callbacks
        // only reach the fragment while it is resumed.
        this.eventBus.attach();
        super.onResume();
    }
    
    @Override
    public final void onPause() {
        this.eventBus.detach();
        super.onPause();
    }
    
    /**
     * Fills the adapter built in setupViews with its sections, keyed by loadSectionsKey, from the
     * shared app state.
     */
    @Override
    protected final void createAdapter() {
        ((SongIndexAdapter)this.adapter).loadSections(this.loadSectionsKey, DaaperApplication.getAppState());
    }
    
    @Override
    protected final void setupViews() {
        this.adapter = new SongIndexAdapter(this.getActivity());
    }
    
    @Override
    public final void setConstraint(final CharSequence constraint) {
        super.setConstraint(constraint);

        final SongIndexAdapter adapter = ((SongIndexAdapter)this.getListAdapter());
        final ListView listView = this.getListView();
        
        // Null and empty both count as no filter and turn fast scroll back on; any non-empty
        // filter turns it off. The isFastScrollEnabled checks skip setting a value the list
        // already has.
        if (constraint == null || constraint.length() == 0) {
            if (!listView.isFastScrollEnabled()) {
                listView.setFastScrollEnabled(true);
            }
        } else if (listView.isFastScrollEnabled()) {
            listView.setFastScrollEnabled(false);
        }
        
        // Filtering happens after the base class records the constraint, and the empty view is
        // updated last so it matches the filtered rows.
        adapter.filter(constraint);
        this.updateEmptyView();
    }
    
    final void playSongAtPosition(final int position) {
        // position 0 is the header row
        if (position == 0) { return; }
        
        final SongIndexAdapter adapter = ((SongIndexAdapter)this.getListAdapter());
        
        final DaaperApplication app = this.getApp();
        final MainActivity activity = (MainActivity)this.getActivity();
        // The adapter has no header row, so list position p is adapter item p - 1; the first song,
        // at position 1, is item 0.
        if (!OnlineColumn.isOnline(adapter.getItemCursor(position - 1))) {
            // For a row that is not online, nothing is played. Instead the query collects the
            // distinct in-view servers that hold a song with this name and artist.
            final ServerListQuery query = new ServerListQuery(activity, app.dataModel);
            
            final Cursor cursor = adapter.getItemCursor(position - 1);
            final String songName = cursor.getString(cursor.getColumnIndex("song_name"));
            final String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
            final QueryBuilder.QueryBuilderConfig queryBuilder = QueryBuilder.builder();
            
            // Both flags are compared with the string 0, so a server qualifies when either its
            // online or its authenticated flag is 0.
            final String value = Integer.toString(0);
            final List<ServerInfo> serverIds = query.queryServers(queryBuilder
                .distinct()
                .from("library l inner join daap_server dss on l.daap_server_id = dss.daap_server_id and dss.in_view = 1")
                .columns(ServerListQuery.serverIdColumns)
                .addCondition("online", "(dss.online = ? OR dss.authenticated = ?)", value, value)
                .addCondition("song", "l.song_name = ? and l.artist_name = ?", songName, artistName)
                .build());
            String.format("querying server ids for song %s %s returned %d entries", songName, artistName, serverIds.size());
            
            // With no matching server there is nothing to poll and the tap has no effect.
            if (serverIds.size() != 0) {
                activity.pollServers(serverIds);
            }
        } else {
            final PlayQueueController playlistController = app.playerController;
            
            final Cursor cursor = adapter.getItemCursor(position - 1);
            // A nonzero queued column makes the tap a toggle: a queued song is removed from the
            // play queue, and any other song is added.
            final boolean deleteSong = cursor.getInt(cursor.getColumnIndex("queued")) != 0;
            
            final boolean allowHD = DialogUtils.isHdStreamingAllowed(this.getActivity());
            final boolean prefHD = DialogUtils.isHdPreferred(getActivity());
            
            final String name = cursor.getString(cursor.getColumnIndex("song_name"));
            final String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
            
            // cookie stays 0 on removal; it is read only when playback restarts, which removal
            // never triggers.
            long cookie = 0;
            
            final long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
            if (deleteSong) {
                playlistController.deleteSongs(name, artistName);
            } else {
                cookie = playlistController.addLibrarySongs(name, artistName, allowHD, prefHD);
            }
            
            final boolean playAfterOperation = !deleteSong;
            
            activity.getPlayerPanel().refresh();

            // The row's queued flag takes the new state, true after adding and false after
            // removal, so the next tap reverses it.
            app.playlistController.setQueued(rowId, playAfterOperation);

            if (playAfterOperation) {
                final int state = DaaperApplication.getAppState().getInteger("playerState", -1);
                // Playback restarts only when playerState is unset (-1, the default here),
                // positioned at the cookie from addLibrarySongs. In any other state the song just
                // joins the queue.
                if (state == -1) {
                    final MediaPlayerController mediaPlayerController = app.mediaPlayer;
                    
                    mediaPlayerController.playQueue.refresh();
                    mediaPlayerController.setPackedPosition(cookie);
                    mediaPlayerController.restartWithScroll();
                }
            }
        }
    }
}
