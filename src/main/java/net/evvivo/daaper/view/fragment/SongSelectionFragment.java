/*
 * Shows the tracks of the group described by the fragment arguments and lets the user pick tracks
 * to queue. onCreate reads the arguments, setupViews picks a TrackListAdapter constructor from
 * them, and createAdapter resets the adapter's cursor delegate and caches its column indices.
 * Selection lives in the adapter as a selectAll flag plus a set of ids that are exceptions to it.
 * The select-all, invert and play buttons edit or consume that state, and a long press on play
 * queues the selection as a Library group. Filtering rewrites the delegate's query with a
 * song-name condition.
 */
package net.evvivo.daaper.view.fragment;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.controller.PlayQueueController;
import net.evvivo.daaper.controller.SongQueueController;
import net.evvivo.daaper.model.QueryBuilder;
import net.evvivo.daaper.model.TrackListAdapter;
import net.evvivo.daaper.view.BlurredEdgeView;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;

public final class SongSelectionFragment extends BaseListFragment implements View.OnClickListener {
    
    private ImageButton selectAllButton;
    private ImageButton playSongListButton;
    private ImageButton invertButton;
    
    private String listConstraint;
    private String songConstraint;
    private String year;
    private String listName;
    /**
     * 0 means listConstraint holds two space-separated parts; 1 appends the year to the group
     * name; 4 turns off the play button's long press and also queues the song given by the
     * constraints.
     */
    int listType;
    
    /**
     * Null unless the arguments carry artistConstraint, and used only when songConstraint is
     * absent.
     */
    String[] artistConstraints;
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Expects arguments to be set; they are copied into fields before super.onCreate, ahead of
        // setupViews and every later callback.
        final Bundle arguments = this.getArguments();
        this.listConstraint = arguments.getString("listConstraint");
        this.songConstraint = arguments.getString("songConstraint");
        this.year = arguments.getString("year");
        String.format("received listConstraint %s", this.listConstraint);
        this.listName = arguments.getString("listName");
        // getInt yields 0 when listType is missing, which selects the two-part constraint path in
        // setupViews.
        this.listType = arguments.getInt("listType");
        
        if (arguments.containsKey("artistConstraint")) {
            this.artistConstraints = arguments.getStringArray("artistConstraint");
        }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected final String getConstraintKey() {
        return "songSelectionFilter";
    }
    
    @Override
    public final void setConstraint(final CharSequence constraint) {
        super.setConstraint(constraint);
        
        final TrackListAdapter adapter = (TrackListAdapter)this.getListAdapter();
        final TrackListAdapter.LibraryCursorDelegate sourceTable = adapter.listDelegate;
        
        final String strConstraint = constraint.toString().trim();
        // Works on a copy of the delegate's current query, so its other conditions survive and
        // only the name condition changes.
        final QueryBuilder.QueryBuilderConfig queryBuilder = QueryBuilder.copyBuilder(sourceTable.queryParams);
        if (constraint != null && constraint.length() > 0) {
            // Matches titles containing the trimmed text anywhere; for example, a filter of " love
            // " becomes the argument %love%.
            queryBuilder.addCondition("name", "l.song_name like ?", String.format("%%%s%%", strConstraint));
        } else {
            queryBuilder.removeCondition("name");
        }
        
        // The new query is installed before reset, and the adapter is notified last so the list
        // redraws from the new results.
        sourceTable.setQueryParams(queryBuilder.build());
        
        new StringBuilder("applyConstraint ").append(constraint);
        
        sourceTable.reset();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final void setupViews() {
        // Type 0 expects at least two space-separated parts and passes only the first two; "a b c"
        // passes a and b.
        if (this.listType == 0) {
            final String[] params = this.listConstraint.split(" ");
            
            this.adapter = new TrackListAdapter(this.getActivity(), params[0], params[1]);
        } else {
            // songConstraint wins over artistConstraints when both are present; with neither, only
            // listConstraint and year are passed.
            if (this.songConstraint != null) {
                this.adapter = new TrackListAdapter(this.getActivity(), AppUtils.arrayOf(this.listConstraint, this.songConstraint), this.year, this.listType);
            } else if (this.artistConstraints != null) {
                this.adapter = new TrackListAdapter(this.getActivity(), AppUtils.arrayOf(this.listConstraint), this.year, this.artistConstraints, this.listType);
            } else {
                this.adapter = new TrackListAdapter(this.getActivity(), AppUtils.arrayOf(this.listConstraint), this.year, this.listType);
            }
        }
    }
    
    @Override
    protected final void createAdapter() {
        final TrackListAdapter trackListAdapter = (TrackListAdapter)this.adapter;
        DaaperApplication.getAppState();
        // The delegate is reset before the column lookups, and playSongs later reads each row
        // through these cached indices.
        trackListAdapter.listDelegate.reset();
        trackListAdapter.serverIdColumn = trackListAdapter.listDelegate.getColumnIndex("daap_server_id");
        trackListAdapter.songIdColumn = trackListAdapter.listDelegate.getColumnIndex("daap_song_id");
        trackListAdapter.titleColumn = trackListAdapter.listDelegate.getColumnIndex("song_name");
        Strings.format("songNameIndex %d", trackListAdapter.titleColumn);
        trackListAdapter.artistColumn = trackListAdapter.listDelegate.getColumnIndex("artist_name");
        trackListAdapter.albumColumn = trackListAdapter.listDelegate.getColumnIndex("album_name");
    }
    
    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
        // Select all becomes selectAll true with no exceptions; clearing selectedIds first drops
        // earlier picks, which would otherwise count as exclusions.
        case R.id.selectAllButton: {
                ((TrackListAdapter)this.adapter).selectedIds.clear();
                ((TrackListAdapter)this.adapter).selectAll = true;
                this.adapter.notifyDataSetChanged();
            break;
        }
            
        case R.id.invertButton: {
            final TrackListAdapter trackListAdapter = (TrackListAdapter)this.adapter;
            // Only the flag flips, so the listed ids swap from picks to exclusions or back and
            // every row's state reverses; selectAll false with ids {a} becomes everything but a.
            trackListAdapter.selectAll = !trackListAdapter.selectAll;
            this.adapter.notifyDataSetChanged();
            break;
        }
            
        case R.id.playSongListButton: {
            this.playSongs(false);
            break;
        }
        }
    }
    
    final boolean handlePlayLongClick() {
        // For list type 4 the long press is left unconsumed and nothing is queued.
        if (this.listType == 4) { return false; }
        
        this.playSongs(true);
        return true;
    }
    
    @SuppressLint({ "NewApi", "InlinedApi" })
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.song_list_cursor_fragment, container, false);
        
        // The base class's list view is nested inside this fragment's own layout, in listHolder,
        // and the outer root is what gets returned.
        final View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        
        final ListView listView = (ListView)listFragmentView.findViewById(android.R.id.list);
        listView.setCacheColorHint(ContextCompat.getColor(this.getActivity(), R.color.bluegreen_1));
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setDivider(null);
        
        ((LinearLayout)rootView.findViewById(R.id.listHolder)).addView(listFragmentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        final BlurredEdgeView dropShadow = (BlurredEdgeView)rootView.findViewById(R.id.dropShadow);
        // On Ice Cream Sandwich and later the drop shadow uses a software layer, and its drawing
        // cache is then built once up front.
        if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            dropShadow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        dropShadow.setDrawingCacheEnabled(true);
        dropShadow.buildDrawingCache();
        
        return rootView;
    }
    
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        final FragmentActivity activity = this.getActivity();
        
        // The buttons are looked up through the activity, so they must be in its view hierarchy by
        // this point.
        this.selectAllButton = (ImageButton)activity.findViewById(R.id.selectAllButton);
        this.invertButton = (ImageButton)activity.findViewById(R.id.invertButton);
        this.playSongListButton = (ImageButton)activity.findViewById(R.id.playSongListButton);
        
        this.selectAllButton.setOnClickListener(this);
        this.invertButton.setOnClickListener(this);
        this.playSongListButton.setOnClickListener(this);
        
        this.playSongListButton.setOnLongClickListener(new PlayButtonLongClickListener(this));
    }
    
    private void playSongs(final boolean isLibrary) {
        final MainActivity activity = (MainActivity)this.getActivity();
        
        // The panel collapses and the song list hides before the selection is checked, even when
        // nothing ends up queued.
        activity.getSlidingPanel().collapse();
        
        activity.hideSongList();
        
        final TrackListAdapter adapter = (TrackListAdapter)this.adapter;
        
        // True when nothing is selected: no picks without selectAll, or selectAll with every row
        // excluded; for example, 10 rows with 10 exclusions.
        final boolean checkListEmpty = (!adapter.selectAll && adapter.selectedIds.isEmpty()) || (adapter.selectAll && adapter.selectedIds.size() == adapter.getCount());
        
        if (!checkListEmpty) {
            final DaaperApplication app = this.getApp();
            
            final PlayQueueController playlistController = app.playerController;
            
            // list type 4 plays from the library, list type 1 gets the year appended
            final int listType = isLibrary ? 4 : this.listType;
            
            // For type 1, a list named Hits with year Y yields the group name "Hits (Y)".
            final String suffix =  listType == 1 ? Strings.format(" (%s)", this.year) : "";
            
            // addGroup gets the query and the raw selection state, and the cookie it returns is
            // used if playback restarts below.
            final long cookie = playlistController.addGroup(listType, Strings.format("%s%s", isLibrary ? "Library" : this.listName, suffix), adapter.listDelegate.queryParams, adapter.selectedIds, adapter.selectAll);
            
            // This reads the field, not the local override: a type-4 list also queues the song
            // named by songConstraint and listConstraint.
            if (this.listType == 4) {
                app.playlistController.queueSong(this.songConstraint, this.listConstraint, true);
            }
            
            if (isLibrary) {
                final SongQueueController songQueueController = app.playlistController;
                
                // Counts the included rows to size the array: with selectAll on, 12 rows and 2
                // exclusions give 10, and without it, the number of picks.
                final int numSelected = adapter.selectAll ? (adapter.getCount() - adapter.selectedIds.size()) : adapter.selectedIds.size();
                
                final int itemCount = adapter.getCount();
                int cnt = 0;
                
                final String[][] queueSongs = new String[numSelected][2];
                
                for (int i = 0; i < itemCount; ++i) {
                    final Cursor cursor = adapter.getItemCursor(i);
                    final int serverId = cursor.getInt(adapter.serverIdColumn);
                    final int songId = cursor.getInt(adapter.songIdColumn);
                    
                    final String key = TrackListAdapter.joinKey(serverId, songId);
                    // A row is included when its server/song key is in selectedIds or selectAll is
                    // set, but not both: listed keys are picks when selectAll is false and
                    // exclusions when it is true.
                    if ((adapter.selectedIds.contains(key)) ? !adapter.selectAll : adapter.selectAll) {
                        queueSongs[cnt][0] = cursor.getString(adapter.titleColumn);
                        queueSongs[cnt++][1] = cursor.getString(adapter.artistColumn);
                    }
                }
                
                // All collected title/artist pairs go to the song queue controller in one call.
                songQueueController.markSongsQueued(queueSongs);
            }
            
            activity.getPlayerPanel().refresh();

            // Playback restarts at the group's cookie only when playerState is unset (-1);
            // otherwise the group is just queued.
            final int state = DaaperApplication.getAppState().getInteger("playerState", -1);
            if (state == -1) {
                final MediaPlayerController mediaPlayerController = app.mediaPlayer;
                
                mediaPlayerController.playQueue.refresh();
            
                mediaPlayerController.setPackedPosition(cookie);
                mediaPlayerController.restartWithScroll();
            }
        }
    }
}
