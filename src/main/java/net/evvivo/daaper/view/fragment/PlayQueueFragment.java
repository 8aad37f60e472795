/*
 * Shows the play queue as an expandable list of groups and their tracks, backed by
 * PlayQueueAdapter and its cursors, and turns taps, long presses, drags, flings and row menus into
 * PlayQueueController and MediaPlayerController calls. setupViews builds the adapter with a
 * row-menu callback and subscribes to application properties through a PropertyBinder. initData
 * then opens the queue cursor and wires the list view's click, long-press, drag and touch
 * listeners. A long press starts a drag whose local-state array (three elements for a group, five
 * for a track) DragListener decodes to move or delete entries. onPause detaches the binder and
 * closes cursors and databases, and onResume reopens them, reapplies any filter and redelivers
 * player, storage and download properties.
 */
package net.evvivo.daaper.view.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import java.io.IOException;
import java.util.ArrayList;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.controller.PlayQueueController;
import net.evvivo.daaper.controller.SongQueueController;
import net.evvivo.daaper.model.AlbumAdapter;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.PlayQueueAdapter;
import net.evvivo.daaper.model.PlayQueueCursor;
import net.evvivo.daaper.model.PlayqueueItemDelegate;
import net.evvivo.daaper.model.QueryBuilder;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.model.ServerListQuery;
import net.evvivo.daaper.service.android.DaapDownloadService;
import net.evvivo.daaper.service.FileCache.CacheEntry;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;
import net.evvivo.task.PropertyBinder;
import net.evvivo.util.KeyValue;

public final class PlayQueueFragment extends BaseDaaperFragment implements ConstraintHolder
{
    final String logTag = getClass().getSimpleName();
    /**
     * Last value delivered for the "playerState" property, whose binding defaults to -1. playChild
     * and the queue callbacks compare it as an int, which unboxes it, so they rely on it having
     * been delivered first.
     */
    protected Integer playerState;

    public PlayQueueAdapter adapter;
    /** the expandable list view reference */
    ExpandableListView listView;
    /**
     * Set by markPendingScroll; the next playerState of 2 runs scrollToCurrent once and clears it.
     */
    protected boolean pendingScroll;

    /**
     * Created in bindEvents; onResume attaches it and onPause detaches it, so callbacks run only
     * while the fragment is resumed.
     */
    private PropertyBinder propertyBinder;
    private FilterCompleteListener filterListener;
    private MainActivity activity;
    /**
     * Saved list state, first visible flat position and its pixel offset, read in
     * onActivityCreated; onResume applies them once and then nulls listState.
     */
    private Parcelable listState;
    private int queueIndex, queueTop;
    /**
     * Set when onPause runs during voice search, where nothing is released; the matching onResume
     * clears it and skips reloading.
     */
    private boolean skipResume;
    /**
     * Written by the row-menu callback and read by onOptionsItemSelected. For a group row they
     * hold the id and the group position passed to the callback; for a track row they are used as
     * group and child positions for getChildCursor.
     */
    long groupId;
    long childPosition;

    @Override
    public final void onActivityCreated(Bundle state)
    {
        super.onActivityCreated(state);
        // state is null on first creation; the keys match those written in onSaveInstanceState.
        if (state != null) {
            listState = state.getParcelable("playQueueListState");
            queueIndex = state.getInt("playQueueIndex");
            queueTop = state.getInt("playQueueTop");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("playQueueListState", listView.onSaveInstanceState());
        // Besides the list view's own state, the first visible position and its offset below the
        // top padding are stored so setSelectionFromTop can restore the exact scroll. E.g. a first
        // row at top 20 with padding 8 stores 12; with no visible row the offset is 0.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
        outState.putInt("playQueueIndex", index);
        outState.putInt("playQueueTop", top);
    }

    @Override
    protected final void setupViews()
    {
        activity = (MainActivity) getActivity();
        // The row-menu callback stores its id and position in fields before building the popup,
        // because onOptionsItemSelected reads them later when an item is picked.
        adapter = new PlayQueueAdapter(new CacheContextWrapper(getActivity()), getDaaperApplication().playerController, (isGroup, anchor, id, position) -> {
            groupId = id;
            childPosition = position;
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            Menu menu = popup.getMenu();
            if (isGroup) { // group
                popup.getMenuInflater().inflate(R.menu.options_group, menu);
                // For group rows the callback's position argument is the group position.
                int groupPosition = (int) childPosition;
                int childCount = adapter.getChildrenCount(groupPosition);
                Cursor cursor;
                int songIdColumn = -1;
                int serverIdColumn = -1;
                AudioFileStore store = new AudioFileStore(getActivity(), getDaaperApplication().musicDirectory, 0);
                boolean canDownload = false;
                boolean canDelete = false;

                // Scans the group's tracks, setting canDelete when any is cached and canDownload
                // when any is not, and stops as soon as both are set. E.g. a cached first track
                // and an uncached second one set both, and later tracks are not checked.
                for (int i = 0; i < childCount; ++i)
                {
                    cursor = adapter.getChildCursor(groupPosition, i);
                    // Column indexes are taken once from the first child cursor and reused for the
                    // rest.
                    if (songIdColumn < 0)
                    {
                        serverIdColumn = cursor.getColumnIndex("daap_server_id");
                        songIdColumn = cursor.getColumnIndex("daap_song_id");
                    }
                    if (store.isTrackCached(cursor.getLong(serverIdColumn), cursor.getLong(songIdColumn))) {
                        if (!canDelete) { canDelete = true; }
                    } else {
                        if (!canDownload) { canDownload = true; }
                    }
                    if (canDelete && canDownload) { break; }
                }
                // With zero children neither flag is set, so both group cache items are hidden.
                if (!canDownload) { menu.findItem(R.id.downloadGroup).setVisible(false); }
                if (!canDelete) { menu.findItem(R.id.deleteCacheGroup).setVisible(false); }
            } else { // child
                popup.getMenuInflater().inflate(R.menu.options_child, menu);
                Cursor cursor = adapter.getChildCursor((int) groupId, (int) childPosition);
                long serverId = cursor.getLong(cursor.getColumnIndex("daap_server_id"));
                long trackId = cursor.getLong(cursor.getColumnIndex("daap_song_id"));
                ServerInfo server = getDaaperApplication().dataModel.getServer(serverId);
                // Cache options apply only to servers without a guest expiration (size 0). For
                // guest servers, and when the server is unknown, both options are hidden.
                if (server != null && server.size == 0L) { // track cache
                    AudioFileStore store = new AudioFileStore(getActivity(), getDaaperApplication().musicDirectory, 0);
                    if (store.isTrackCached(serverId, trackId)) {
                        menu.findItem(R.id.downloadTrack).setVisible(false);
                    } else {
                        menu.findItem(R.id.deleteCache).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.downloadTrack).setVisible(false);
                    menu.findItem(R.id.deleteCache).setVisible(false);
                }
            }
            // Picks go to onOptionsItemSelected, which reads the groupId and childPosition set at
            // the start of this callback.
            popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
            popup.show();
        }, isProductOwned());
        // Bindings are made only after the adapter exists, because every callback uses it; the
        // activity is told last.
        filterListener = new FilterCompleteListener();
        bindEvents();
        activity.onPlayQueueReady();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected final void initData()
    {
        // The new PlayQueueCursor is marked loading so the first onResume only clears the flag
        // instead of loading its cursors again.
        adapter.load();
        adapter.playQueueCursor = new PlayQueueCursor(adapter.defaultDatabase, adapter.listener);
        adapter.playQueueCursor.loading = true;
        listView = (ExpandableListView) activity.findViewById(R.id.playQueue);
        new StringBuilder("bindDataToViews: listView id: ").append(listView.getId());
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setStackFromBottom(false);

        // Drags are attached only from Honeycomb on; on older versions onItemLongPress deletes
        // directly instead.
        if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            listView.setOnDragListener(new DragListener());
        }

        listView.setOnChildClickListener(new ChildClickListener(this));

        listView.setOnItemLongClickListener(new ItemLongClickListener(this));

        // A release in the outer tenth of the screen width on either side is cancelled; every
        // other event goes to a gesture detector that turns vertical flings into jumps between
        // queue entries.
        listView.setOnTouchListener(new View.OnTouchListener() {
            boolean edgeTouch = false;
            private final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    boolean ret = false;
                    float dx = Math.abs(e2.getX() - e1.getX());
                    float dy = Math.abs(e2.getY() - e1.getY());
                    long pos;
                    // Only flings more vertical than horizontal count. A downward fling moves the
                    // adapter cursor back one row and uses its packed position; an upward one asks
                    // for the next packed position. -1 means nothing to go to and leaves the event
                    // unconsumed.
                    if (dy > dx) {
                        if (e2.getY() > e1.getY()) {
                            if (adapter.cursor != null && adapter.cursor.moveToPrevious()) {
                                pos = adapter.currentPackedPosition();
                            } else {
                                pos = -1;
                            }
                        } else {
                            pos = adapter.nextPackedPosition();
                        }
                        if (pos != -1) {
                            Strings.format("search pos %d %d", ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
                            scrollTo(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
                            ret = true;
                        }
                    }
                    return ret;
                }

                @Override
                public final boolean onSingleTapConfirmed(MotionEvent e) { return listView.performClick(); }
            });
            // Both edges come from the display width once, when the listener is created; e.g.
            // width 1080 gives 972 and 108.
            final float rightEdge = getDaaperApplication().getResources().getDisplayMetrics().widthPixels * 0.9f;
            final float leftEdge  = getDaaperApplication().getResources().getDisplayMetrics().widthPixels * 0.1f;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                boolean ret = true;
                // Only ACTION_UP is checked: with width 1080 an up event at x 1000 or 50 is
                // cancelled and consumed (ret stays true), while one at x 500 goes to the
                // detector.
                edgeTouch = (event.getAction() == MotionEvent.ACTION_UP) && (event.getX() > rightEdge || event.getX() < leftEdge);
                if (edgeTouch) {
                    AppUtils.cancelTouch(v, event);
                } else {
                    ret = gestureDetector.onTouchEvent(event);
                }
                return ret;
            }
        });
    }

    /**
     * Handles a tap on a track and always returns true. With playerState 1 or 2 the tap is
     * ignored. A track without a server id starts a server lookup instead of playback. Otherwise
     * -1 refreshes the queue and restarts at the tapped item, a state of 4 or more either
     * reapplies the state for the current item or stops and plays the tapped one, and any other
     * state does nothing.
     */
    final boolean playChild(final int group, final int child)
    {
        if (playerState == 2 || playerState == 1) {
            return true;
        }

        DaaperApplication application = getDaaperApplication();
        PlayqueueItemDelegate item = adapter.getGroupItem(group);
        // For a track without a server id, the servers holding a library entry with the same song,
        // artist and album are looked up, and the result goes to pollServers instead of starting
        // playback.
        if (!item.hasServerId(item.getCursor(child))) {
            ServerListQuery query = new ServerListQuery(activity, application.dataModel);
            Cursor cursor = adapter.getChildCursor(group, child);
            String songName = cursor.getString(cursor.getColumnIndex("song_name"));
            String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
            String albumName = cursor.getString(cursor.getColumnIndex("album_name"));
            QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();
            // Selects distinct server ids from library rows joined with daap_server where online
            // or authenticated equals the same zero string and song, artist and album names match
            // the tapped track.
            String zero = Integer.toString(0);
            activity.pollServers(query.queryServers(builder
                    .distinct()
                    .from("library l inner join daap_server dss on l.daap_server_id = dss.daap_server_id")
                    .columns(ServerListQuery.serverIdColumns)
                    .addCondition("online", "(dss.online = ? OR dss.authenticated = ?)", zero, zero)
                    .addCondition("song", "l.song_name = ? and l.artist_name = ?", songName, artistName)
                    .addCondition("album", "l.album_name = ?", albumName)
                    .build()));
            return true;
        }

        PlayQueueController playQueueController = application.playerController;
        MediaPlayerController mediaPlayer = application.mediaPlayer;
        // A state of -1 positions on the tapped item before restarting, so playback begins there.
        if (playerState == -1) {
            mediaPlayer.playQueue.refresh();
            mediaPlayer.setPosition(group, child);
            mediaPlayer.restartPlayback();
        } else if (playQueueController.isCurrentItem(group, child) && playerState >= 4) {
            mediaPlayer.applyPlayerState(true);
        } else if (!playQueueController.isCurrentItem(group, child) && playerState >= 4) {
            mediaPlayer.cancelAndStop();
            mediaPlayer.startPlayerService();
            mediaPlayer.setPosition(group, child);
            mediaPlayer.playCurrent();
        }
        return true;
    }

    /**
     * Converts the flat position to a packed one and reads the group's type_id and playqueue_id up
     * front, since both branches use them. From Honeycomb a long press starts a drag that
     * DragListener handles; on older versions it deletes at once.
     */
    final boolean onItemLongPress(View v, int position)
    {
        DaaperApplication application = getDaaperApplication();
        PlayQueueController playQueueController = application.playerController;
        long packedPosition = listView.getExpandableListPosition(position);
        final int group = ExpandableListView.getPackedPositionGroup(packedPosition);
        Cursor cursor = adapter.getGroupCursor(group);
        int type = cursor.getInt(cursor.getColumnIndex("type_id"));
        long playqueueId = cursor.getLong(cursor.getColumnIndex("playqueue_id"));
        if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) // group
        {
            if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                // Group drag state is {group id, group position, type}; its length of 3 is how
                // DragListener tells a group drag. All groups are then collapsed so only group
                // rows show while dragging.
                Object[] opaque = { adapter.getGroupId(group), group, type };
                v.startDrag(null, new View.DragShadowBuilder(v), opaque, 0);
                collapseAll();
            } else {
                String.format("delete group pos %d currentGroupIndex %d", position, playQueueController.getCurrentPosition());
                // Deleting the only group clears the whole queue and reinitialises the player
                // instead of deleting by id.
                if (adapter.getGroupCount() == 1)
                {
                    playQueueController.clear();
                    activity.getMediaPlayer().initialize();
                } else {
                    playQueueController.deleteGroup(type, playqueueId, group);
                }
            }
        }
        else // item
        {
            final int child = ExpandableListView.getPackedPositionChild(packedPosition);
            if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                // Track drag state is {child id, group id, group position, child position, type ==
                // 4}; the flag decides whether showSongDetails runs when the track is deleted by
                // dropping it on itself.
                Object[] opaque = { adapter.getChildId(group, child), adapter.getGroupId(group), group, child, type == 4 };
                v.startDrag(null, new View.DragShadowBuilder(v), opaque, 0);
            } else {
                // For type 4 groups the song is handed to showSongDetails before the item is
                // deleted.
                if (type == 4) { showSongDetails(application.playlistController, group, child); }
                playQueueController.deleteItem(group, child);
            }
        }
        return true;
    }

    /**
     * Passes the track's song and artist names from its child cursor to the song queue controller,
     * with false as the third argument.
     */
    final void showSongDetails(SongQueueController songQueueController, int group, int child)
    {
        Cursor cursor = adapter.getChildCursor(group, child);
        songQueueController.queueSong(cursor.getString(cursor.getColumnIndex("song_name")),
                cursor.getString(cursor.getColumnIndex("artist_name")), false);
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup group)
    {
        return inflater.inflate(R.layout.play_queue_layout, group, false);
    }

    /**
     * Tracks the hovered drop target in the adapter (dndGroup, dndChild) so rows redraw, scrolls
     * the list while the pointer is near its top or bottom, and on drop either moves the dragged
     * entry to the target or, when it is dropped on itself, deletes it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final class DragListener implements View.OnDragListener
    {
        /**
         * 0 means not scrolling, 1 scrolling up and 2 scrolling down; set by startScroll and reset
         * by stopScroll.
         */
        private int scrollDirection = 0;
        /**
         * X where a track drag started; only used to compute a horizontal delta during location
         * events.
         */
        private float dragStartX;
        /**
         * Height of the 40 dp bands at the top and bottom of the list that trigger auto-scroll;
         * computed when the listener is created, which needs listView already set.
         */
        private final int edgeThreshold = AppUtils.dipToPx(listView.getContext(), 40.0f);

        @Override
        public final boolean onDrag(View v, DragEvent event)
        {
            boolean ret = true;
            Object[] object = (Object[]) event.getLocalState();
            // Packed position of the current target, read from the adapter before the event
            // changes it; a negative dndChild means the target is a group row.
            long currentDnDTarget = (adapter.dndChild >= 0)
                    ? ExpandableListView.getPackedPositionForChild(adapter.dndGroup, adapter.dndChild)
                    : ExpandableListView.getPackedPositionForGroup(adapter.dndGroup);
            // Group drags carry 3 elements and track drags 5, as built in onItemLongPress.
            if (object.length == 3) // group
            {
                switch (event.getAction())
                {
                    case DragEvent.ACTION_DRAG_ENDED:
                        clearDropTarget();
                        listView.invalidateViews();
                        stopScroll();
                        break;
                    case DragEvent.ACTION_DRAG_STARTED:
                        int index = (Integer) object[1];
                        // At start the dragged group itself is the target with offset 0, so
                        // dropping without moving deletes it.
                        adapter.setDndTarget(0, index, -1);
                        listView.invalidateViews();
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        int pos = findTargetPosition(event);
                        long draggedGroupId = (Long) object[0];
                        // findTargetPosition returns -1 off any row or inside a scroll band; then
                        // and over track rows the target is left as it was.
                        long packedPosition = pos != -1 ? listView.getExpandableListPosition(pos) : -1;
                        if (packedPosition != -1 && ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
                        {
                            final int group = ExpandableListView.getPackedPositionGroup(packedPosition);
                            long targetGroupId = adapter.getGroupId(group);
                            Strings.format("currentDnDTarget %d targetPackedPosition %d", currentDnDTarget, packedPosition);
                            // Only a change of target updates the adapter. The first argument is
                            // the id difference, e.g. target id 7 and dragged id 5 give 2. Views
                            // are invalidated only when the new or previous target row is visible.
                            if (currentDnDTarget != packedPosition)
                            {
                                View previousView = adapter.hasDndTarget() ? AppUtils.getVisibleChild(listView, listView.getFlatListPosition(currentDnDTarget)) : null;
                                adapter.setDndTarget((int) (targetGroupId - draggedGroupId), group, -1);
                                if (AppUtils.getVisibleChild(listView, pos) != null || previousView != null) {
                                    listView.invalidateViews();
                                }
                            }
                        }
                        break;
                    case DragEvent.ACTION_DROP:
                        // With no target the drop is refused. A drop on the dragged group's own
                        // row deletes it with its type; any other target moves it to that group's
                        // position.
                        if (!adapter.hasDndTarget()) { ret = false; break; }
                        draggedGroupId = (Long) object[0];
                        final int draggedGroup = (Integer) object[1];
                        long targetGroupId = adapter.getGroupId(adapter.dndGroup);
                        PlayQueueController playQueueController = getDaaperApplication().playerController;
                        if (draggedGroupId == targetGroupId) {
                            playQueueController.deleteGroup((Integer) object[2], draggedGroupId, draggedGroup);
                        } else {
                            playQueueController.moveGroup(draggedGroupId, targetGroupId, draggedGroup, adapter.dndGroup);
                        }
                        break;
                    default:
                        break;
                }
            }
            else // item
            {
                switch(event.getAction())
                {
                    case DragEvent.ACTION_DRAG_ENDED:
                        clearDropTarget();
                        listView.invalidateViews();
                        stopScroll();
                        break;
                    case DragEvent.ACTION_DRAG_STARTED:
                        // A track drag starts with the track itself as target at offset 0, so a
                        // drop in place deletes it.
                        int group = (Integer) object[2];
                        int child = (Integer) object[3];
                        adapter.setDndTarget(0, group, child);
                        listView.invalidateViews();
                        dragStartX = event.getX();
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        float deltaX = event.getX() - dragStartX;
                        Strings.format("deltaX %f", deltaX);
                        long draggedChildId = (Long) object[0];
                        long draggedGroupId = (Long) object[1];
                        int pos = findTargetPosition(event);
                        long packedPosition = pos != -1 ? listView.getExpandableListPosition(pos) : -1;
                        if (packedPosition != -1 && ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                        {
                            int targetGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
                            int targetChild = ExpandableListView.getPackedPositionChild(packedPosition);
                            long targetChildId = adapter.getChildId(targetGroup, targetChild);
                            long targetGroupId = adapter.getGroupId(targetGroup);
                            Strings.format("entered %d %d %d", targetChildId, draggedGroupId, targetGroupId);
                            // A target in another group ends this event with false and leaves the
                            // previous target in place, so tracks never move between groups.
                            if (draggedGroupId != targetGroupId) { // disable group crossing
                                Strings.format("entered %d false", targetChildId);
                                ret = false;
                                break;
                            }
                            if (currentDnDTarget != packedPosition)
                            {
                                View previousView = adapter.hasDndTarget() ? AppUtils.getVisibleChild(listView, listView.getFlatListPosition(currentDnDTarget)) : null;
                                // The offset is the child id difference between target and dragged
                                // track, e.g. ids 12 and 9 give 3.
                                adapter.setDndTarget((int) (targetChildId - draggedChildId), targetGroup, targetChild);
                                if (AppUtils.getVisibleChild(listView, pos) != null || previousView != null) {
                                    listView.invalidateViews();
                                }
                            }
                        }
                        else
                        {
                            // Hovering over a group row, off the list or in a scroll band clears
                            // the target, so a drop there is refused.
                            if (adapter.hasDndTarget()) {
                                clearDropTarget();
                                listView.invalidateViews();
                            }
                        }
                        break;
                    case DragEvent.ACTION_DROP:
                        if (!adapter.hasDndTarget()) { ret = false; break; }
                        // object[2] and object[3] are the dragged track's own positions, while the
                        // target's child id is read back from the current packed target. Equal ids
                        // mean a drop on itself, which deletes the track (after showSongDetails
                        // when the type 4 flag is set); otherwise moveItem gets the group
                        // position, group id, dragged child id and target child id.
                        draggedChildId = (Long) object[0];
                        draggedGroupId = (Long) object[1];
                        final int targetGroup = (Integer) object[2];
                        final int targetChild = (Integer) object[3];
                        long targetChildId = adapter.getChildId(ExpandableListView.getPackedPositionGroup(currentDnDTarget), ExpandableListView.getPackedPositionChild(currentDnDTarget));
                        DaaperApplication application = getDaaperApplication();
                        PlayQueueController playQueueController = application.playerController;
                        if (draggedChildId == targetChildId) {
                            if ((Boolean) object[4]) {
                                showSongDetails(application.playlistController, targetGroup, targetChild);
                            }
                            playQueueController.deleteItem(targetGroup, targetChild);
                        } else {
                            playQueueController.moveItem(targetGroup, draggedGroupId, draggedChildId, targetChildId);
                        }
                        break;
                    default:
                        break;
                }
            }
            return ret;
        }

        /**
         * Resets the target to group -1 and child -1, only when one is set.
         */
        private void clearDropTarget()
        {
            if (adapter.hasDndTarget()) {
                adapter.setDndTarget(0, -1, -1);
            }
        }

        /**
         * A zero-distance smoothScrollBy replaces the long scroll started by startScroll and so
         * halts it; nothing happens when not scrolling.
         */
        private void stopScroll()
        {
            if (scrollDirection != 0)
            {
                scrollDirection = 0;
                listView.smoothScrollBy(0, 0);
            }
        }

        /**
         * Maps the drag point to a flat position and drives auto-scroll. Inside the top or bottom
         * band it starts scrolling and returns -1 so no target is chosen; elsewhere on a row it
         * stops scrolling and returns the row. E.g. height 800 and a 100 px band: y 60 scrolls up,
         * y 750 scrolls down, y 400 returns its row.
         */
        private int findTargetPosition(DragEvent event)
        {
            int height = listView.getHeight();
            int x = (int) event.getX();
            int y = (int) event.getY();
            int pos = listView.pointToPosition(x, y);
            if (pos == -1)
            {
                if (scrollDirection != 0) { stopScroll(); }
            }
            else
            {
                Strings.format("location %d %f %f %d", height, event.getX(), event.getY(), pos);
                if (y <= edgeThreshold)
                {
                    startScroll(true);
                    pos = -1;
                }
                else if (y >= height - edgeThreshold)
                {
                    startScroll(false);
                    pos = -1;
                }
                else
                {
                    stopScroll();
                }
            }
            return pos;
        }

        private void startScroll(boolean up)
        {
            int direction = up ? 1 : 2;
            // Scrolling restarts only when the direction changes, so repeated location events in
            // the same band do not restart the animation.
            if (scrollDirection == 0 || scrollDirection != direction)
            {
                scrollDirection = direction;
                if (scrollDirection == 2)
                {
                    // A very long distance over 150 seconds acts as a continuous scroll until
                    // stopScroll ends it.
                    listView.smoothScrollBy(100000, 150000);
                }
                else
                {
                    listView.smoothScrollBy(-100000, 150000);
                }
            }
        }
    }

    /**
     * Read from AppServices on each call; its value goes to the adapter and into every download
     * intent.
     */
    private static boolean isProductOwned()
    {
        AppServices appEvents = AppServices.getInstance();
        // A "productOwned" key without a value counts as not owned.
        return appEvents.getBoolean("productOwned", false);
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // During voice search nothing is released and skipResume turns the matching onResume into
        // a no-op.
        if (activity.voiceSearchActive) {
            skipResume = true;
        } else {
            // The binder is detached before cursors close so its callbacks stop arriving. With an
            // active filter the filtered items, filter cursor and filter database are released as
            // well, and the default database is closed last.
            propertyBinder.detach();
            adapter.playQueueCursor.closeCursors();
            PlayQueueAdapter.releaseItems(adapter.groupItems.values());
            adapter.unfiltered = false;
            if (adapter.constraint != null && adapter.constraint.length() != 0) {
                if (adapter.filteredGroupItems != null) { adapter.releaseFilteredItems(); }
                if (adapter.cursor != null) {
                    // The filter cursor's row is kept in currentGroup so onResume can move the
                    // requeried cursor back to it.
                    adapter.currentGroup = adapter.cursor.getPosition();
                    adapter.cursor.close();
                    adapter.cursor = null;
                }
                if (adapter.database != null) { adapter.database.close(); }
            }
            adapter.defaultDatabase.close();
            adapter.loaded = false;
        }
    }

    @Override
    public final void onStop() { super.onStop(); }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Mirrors onPause. Work runs from Honeycomb on, or on older versions only when external
        // storage is mounted.
        if (skipResume) {
            skipResume = false;
        } else {
            if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB) || DialogUtils.isExternalStorageMounted()) {
                propertyBinder.attach();
                adapter.load();
                // The first resume after initData only clears loading, since its cursors are new;
                // later resumes reload the queue cursors and then either rebuild the filter cursor
                // at the saved row and reapply the constraint, or reset the group items.
                if (adapter.playQueueCursor.loading) {
                    adapter.playQueueCursor.loading = false;
                } else {
                    adapter.playQueueCursor.loadCursors();
                    if (adapter.constraint != null && adapter.constraint.length() != 0) {
                        if (adapter.database == null) {
                            adapter.database = new DaapDatabaseHelper(adapter.defaultDatabase.context);
                        }
                        adapter.database.open();
                        adapter.cursor = adapter.queryItems(adapter.database.getDatabase());
                        adapter.cursor.moveToPosition(adapter.currentGroup);
                        adapter.playQueueCursor.setFilter(adapter.constraint);
                        PlayQueueAdapter.recycleItems(adapter.filteredGroupItems.values());
                    } else {
                        adapter.resetGroupItems();
                    }
                }
                // The adapter is attached on the first resume; later resumes only notify it of
                // changes.
                if (listView.getAdapter() == null) {
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                activity.getMediaPlayer().initialize();
                // Saved scroll state is applied once, after the adapter is attached, and then
                // dropped so later resumes keep the current position.
                if (listState != null) {
                    listView.onRestoreInstanceState(listState);
                    listState = null;
                    listView.setSelectionFromTop(queueIndex, queueTop);
                }
                // Redelivers these three properties to their callbacks after reattaching.
                propertyBinder.deliver("playerState");
                propertyBinder.deliver("externalAudioStorage");
                propertyBinder.deliver("trackDownloadStatus");
            }
        }
    }

    @Override
    public final void setConstraint(CharSequence constraint)
    {
        new StringBuilder("filterList: ").append(constraint);
        // Filtering runs through the adapter's Filter; when it finishes, FilterCompleteListener
        // scrolls to the adapter's next packed position.
        adapter.getFilter().filter(constraint, filterListener);
    }

    @Override
    public final CharSequence getConstraint() { return adapter.constraint; }

    private final class FilterCompleteListener implements Filter.FilterListener
    {
        @Override
        public final void onFilterComplete(int count)
        {
            long packedPosition = adapter.nextPackedPosition();
            String.format("onFilterComplete %s %d %d", Long.toBinaryString(packedPosition), ExpandableListView.getPackedPositionGroup(packedPosition),
                    ExpandableListView.getPackedPositionChild(packedPosition));
            // -1 means there is no next position, so the list is not scrolled.
            if (packedPosition != -1) {
                scrollTo(ExpandableListView.getPackedPositionGroup(packedPosition), ExpandableListView.getPackedPositionChild(packedPosition));
            }
        }
    }

    private void bindEvents()
    {
        // Every callback below uses the adapter, so this runs only from setupViews after the
        // adapter is created.
        EventTracker appEvents = AppServices.getInstance();
        propertyBinder = new PropertyBinder(appEvents);

        propertyBinder.bind("externalAudioStorage", appEvents.booleanType, new ReloadCallback(this));

        // Every value is stored; -1, 4 and 5 redraw the list, 2 redraws and runs any pending
        // scroll, and other values only update the field. -1 is the initial value.
        propertyBinder.bind("playerState", appEvents.intType, state -> {
            playerState = state;
            switch (state.intValue()) {
                case -1:
                case 4:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    if (pendingScroll) {
                        scrollToCurrent();
                        pendingScroll = false;
                    }
                    break;
                case 5:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }, Integer.valueOf(-1));

        propertyBinder.bind("scrollToCurrent", appEvents.voidType, new PendingScrollCallback(this));

        // A waiting dbPlayqueueStop key is popped first and either stops and clears the player
        // (positive playerState) or resets the queue. A negative index then clears all items and
        // saves player state; any other index resets only that group's cached item in the full
        // and, with an active filter, the filtered map.
        propertyBinder.bindConsumable("dbPlayqueueItem", appEvents.intType, itemIndex -> {
            MediaPlayerController mediaPlayer = getDaaperApplication().mediaPlayer;
            if (appEvents.hasKey("dbPlayqueueStop")) {
                appEvents.pop("dbPlayqueueStop", appEvents.voidType);
                if (playerState > 0) {
                    mediaPlayer.stopAndClear();
                } else {
                    mediaPlayer.resetQueue();
                }
            }
            refreshCursor();
            if (itemIndex < 0) {
                adapter.clearItems();
                mediaPlayer.stateTracker.saveMediaPlayerState();
            } else {
                int groupIndex = itemIndex;
                if (adapter.groupItems.containsKey(groupIndex)) {
                    adapter.groupItems.get(groupIndex).reset();
                }
                if (adapter.constraint != null && adapter.constraint.length() != 0 && adapter.filteredGroupItems.containsKey(groupIndex)) {
                    adapter.filteredGroupItems.get(groupIndex).reset();
                }
            }
            adapter.notifyDataSetChanged();
            return true;
        });

        propertyBinder.bindConsumable("clearCache", appEvents.booleanType, new NotifyCallback(this));

        // A negative value clears items before the cursor refresh. It then stops and clears the
        // player when playerState is positive and returns without redrawing, or else resets the
        // queue and redraws.
        propertyBinder.bind("dbPlayqueue", appEvents.longType, value -> {
            if (value < 0) {
                adapter.clearItems();
            }
            refreshCursor();
            if (value < 0) {
                MediaPlayerController mediaPlayer = getDaaperApplication().mediaPlayer;
                if (playerState > 0) {
                    mediaPlayer.stopAndClear();
                    return;
                }
                mediaPlayer.resetQueue();
            }
            adapter.notifyDataSetChanged();
        });

        TypeToken<KeyValue<Integer, Boolean>> pairType = TypeInterner.intern(new TypeToken<KeyValue<Integer, Boolean>>() {});
        // The pair's key is the first group index affected and its value decides whether the
        // player is stopped or reset instead of the list being redrawn.
        propertyBinder.bindConsumable("dbPlayqueueDeleteGroup", pairType, pair -> {
            refreshCursor();
            int groupIndex = pair.getKey();
            // Cached items at or after the deleted index are closed and dropped because their
            // indexes shift; loops run over a copy of each key set so the map can change inside
            // them. E.g. deleting group 2 with items 0 to 4 cached keeps only 0 and 1.
            for (Integer key : new ArrayList<>(adapter.groupItems.keySet())) {
                if (key.intValue() >= groupIndex) {
                    adapter.groupItems.remove(key).closeCursors();
                }
            }
            for (Integer key : new ArrayList<>(adapter.filteredGroupItems.keySet())) {
                if (key.intValue() >= groupIndex) {
                    adapter.filteredGroupItems.remove(key).closeCursors();
                }
            }
            // The filter cursor is requeried so it reflects the deletion.
            if (adapter.hasCursor()) {
                if (adapter.cursor != null && !adapter.cursor.isClosed()) {
                    adapter.cursor.close();
                }
                adapter.cursor = adapter.queryItems(adapter.database.getDatabase());
            }
            MediaPlayerController mediaPlayer = getDaaperApplication().mediaPlayer;
            mediaPlayer.stateTracker.saveMediaPlayerState();
            // Player state was already saved, so a true value stops or resets the player without a
            // redraw here; false just redraws.
            if (pair.getValue()) {
                if (playerState > 0) {
                    mediaPlayer.stopAndClear();
                } else {
                    mediaPlayer.resetQueue();
                }
            } else {
                adapter.notifyDataSetChanged();
            }
            return true;
        });

        propertyBinder.bind("playerErrorState", appEvents.intType, NoopCallback.INSTANCE);

        propertyBinder.bind("statusUpdateProgress", appEvents.intType, new DataChangeCallback(this));

        propertyBinder.bindConsumable("trackDownloadStatus", appEvents.intType, new DownloadErrorCallback(this));
    }

    /**
     * Marks a scroll to run at the next playerState of 2.
     */
    final void markPendingScroll() { pendingScroll = true; }

    static final void noop() { }

    /**
     * Resets the queue cursor and, with an active filter, closes the old filter cursor, reopens
     * the filter database when closed and requeries from the first row.
     */
    private void refreshCursor()
    {
        adapter.playQueueCursor.reset();
        if (adapter.constraint != null && adapter.constraint.length() != 0) {
            if (adapter.cursor != null && !adapter.cursor.isClosed()) { adapter.cursor.close(); }
            if (!adapter.database.isOpen()) { adapter.database.open(); }
            adapter.cursor = adapter.queryItems(adapter.database.getDatabase());
            adapter.cursor.moveToFirst();
        }
    }

    /**
     * Scrolls to the controller's current group and the navigator's child position; an empty queue
     * is left alone.
     */
    public final void scrollToCurrent()
    {
        PlayQueueController playlistController = getDaaperApplication().playerController;
        new StringBuilder("playlistController.isEmpty() ").append(playlistController.isQueueEmpty());
        if (!playlistController.isQueueEmpty()) {
            scrollTo(playlistController.getCurrentPosition(), playlistController.navigator.state.getChildPosition());
        }
    }

    final void scrollTo(int group, int child)
    {
        // Ignored when the adapter is empty or the group is negative. The Play Queue tab is
        // selected first; a negative child selects the group row, otherwise the group is expanded
        // so the child row exists before it is selected.
        if (!adapter.isEmpty() && group >= 0) {
            new StringBuilder("scrolling ").append(group).append(" ").append(child);
            activity.selectTab("Play Queue");
            if (child < 0) { // Group
                listView.setSelectedGroup(group);
            } else {
                listView.expandGroup(group);
                listView.setSelectedChild(group, child, true);
            }
        }
    }

    public final void collapseAll() { for (int i = 0; i < adapter.getGroupCount(); ++i) { listView.collapseGroup(i); } }

    /**
     * Row-menu callback: isGroup picks the group or track menu, and id and position are stored in
     * groupId and childPosition.
     */
    public interface OnRowMenuListener { void onMenuRequested(boolean isGroup, ImageButton anchor, long id, long position); }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Acts on the row recorded by the last popup through groupId and childPosition.
        // Single-element arrays carry values to the dialog runnables. Download items only build an
        // intent, started once after the switch; other items act at once or after a confirmation
        // dialog. Unknown ids also return true.
        Cursor[] cursors = new Cursor[1];
        int[] positions = new int[1];
        long[] serverIds = new long[1];
        long[] songIds = new long[1];
        DaaperApplication[] applications = { getDaaperApplication() };
        PlayQueueController[] controllers = new PlayQueueController[1];
        Intent downloadService = null;
        switch (item.getItemId()) {
            case R.id.browseAlbum:
                // The player is collapsed only when the library toggle is unchecked.
                if (!activity.libraryToggle.isChecked()) { activity.collapsePlayer(); }
                AlbumFragment albumFragment = (AlbumFragment) activity.getFragment("Album");
                cursors[0] = adapter.getChildCursor((int) groupId, (int) childPosition);
                albumFragment.showTracks(cursors[0].getString(cursors[0].getColumnIndex("album_name")),
                        cursors[0].getString(cursors[0].getColumnIndex("year")), true);
                break;
            case R.id.browseArtist:
                if (!activity.libraryToggle.isChecked()) { activity.collapsePlayer(); }
                ArtistFragment artistFragment = (ArtistFragment) activity.getFragment("Artist");
                cursors[0] = adapter.getChildCursor((int) groupId, (int) childPosition);
                artistFragment.showArtistTracks(cursors[0].getString(cursors[0].getColumnIndex("artist_name")));
                break;
            case R.id.deleteCacheGroup:
                DialogUtils.showConfirmDialog(getActivity(), "Delete Group Cache", new DeleteGroupCacheRunnable(this, controllers, applications), null);
                break;
            case R.id.deleteCache:
                cursors[0] = adapter.getChildCursor((int) groupId, (int) childPosition);
                serverIds[0] = cursors[0].getLong(cursors[0].getColumnIndex("daap_server_id"));
                songIds[0] = cursors[0].getLong(cursors[0].getColumnIndex("daap_song_id"));
                Strings.format("received %d %d converted %d %d", groupId, childPosition, serverIds[0], songIds[0]);
                AudioFileStore store = new AudioFileStore(getActivity(), applications[0].musicDirectory, 0);
                long daapServerId = serverIds[0];
                long daapSongId = songIds[0];
                try {
                    // The cached file is the song id plus ".mp3" in the server's directory, e.g.
                    // song 42 gives "42.mp3". An IOException is printed and the list is redrawn
                    // either way.
                    CacheEntry file = store.getServerDirectory(daapServerId).openEntry(Strings.format("%d.mp3", daapSongId), false);
                    new StringBuilder("deleteTrack ").append(file.getAbsolutePath());
                    file.deleteFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.deleteGroup:
                DialogUtils.showConfirmDialog(getActivity(), "Delete Group", () -> {
                    // For group menus groupId is the playqueue id and childPosition the group
                    // position; the group's type_id is read from its cursor when the dialog is
                    // confirmed.
                    final long playqueueId = groupId;
                    final int group = (int) childPosition;
                    PlayQueueController playQueueController = getDaaperApplication().playerController;
                    Cursor cursor = adapter.getGroupCursor(group);
                    playQueueController.deleteGroup(cursor.getInt(cursor.getColumnIndex("type_id")), playqueueId, group);
                }, null);
                break;
            case R.id.deleteTrack:
                DialogUtils.showConfirmDialog(getActivity(), "Delete Track", new DeleteTrackRunnable(this, cursors, positions, controllers, applications), null);
                break;
            case R.id.downloadGroup:
                new StringBuilder("received playqueueId ").append(groupId);
                downloadService = new Intent(getActivity(), DaapDownloadService.class);
                // A group download is named only by its playqueue id, unlike a track download,
                // which passes server id, song id, format and names.
                downloadService.putExtra("playqueue_id", groupId);
                downloadService.putExtra("emulator", DaaperApplication.isEmulator());
                downloadService.putExtra("productOwned", isProductOwned());
                break;
            case R.id.downloadTrack:
                cursors[0] = adapter.getChildCursor((int) groupId, (int) childPosition);
                serverIds[0] = cursors[0].getLong(cursors[0].getColumnIndex("daap_server_id"));
                songIds[0] = cursors[0].getLong(cursors[0].getColumnIndex("daap_song_id"));
                Strings.format("received %d %d converted %d %d", groupId, childPosition, serverIds[0], songIds[0]);
                downloadService = new Intent(getActivity(), DaapDownloadService.class);
                downloadService.putExtra("daapServerId", serverIds[0]);
                downloadService.putExtra("daapSongId", songIds[0]);
                downloadService.putExtra("songFormat", cursors[0].getString(cursors[0].getColumnIndex("format")));
                downloadService.putExtra("emulator", DaaperApplication.isEmulator());
                downloadService.putExtra("productOwned", isProductOwned());
                downloadService.putExtra("songName", cursors[0].getString(cursors[0].getColumnIndex("song_name")));
                downloadService.putExtra("artistName", cursors[0].getString(cursors[0].getColumnIndex("artist_name")));
                break;
            case R.id.filterArtist:
                ArtistFragment artistFragment1 = (ArtistFragment) activity.getFragment("Artist");
                AlbumFragment albumFragment1 = (AlbumFragment) activity.getFragment("Album");
                AlbumAdapter albumAdapter = (AlbumAdapter) albumFragment1.getListAdapter();
                // The album selection is cleared before the artist filter is toggled, and the
                // Album tab is shown after.
                albumAdapter.clearSelection();
                cursors[0] = adapter.getChildCursor((int) groupId, (int) childPosition);
                artistFragment1.toggleArtistFilter(cursors[0].getString(cursors[0].getColumnIndex("artist_name")), albumFragment1, albumAdapter, false);
                activity.selectTab("Album");
                break;
        }
        // Only the two download items set the intent, so other items start no service.
        if (downloadService != null) { getActivity().startService(downloadService); }
        return true;
    }
}
