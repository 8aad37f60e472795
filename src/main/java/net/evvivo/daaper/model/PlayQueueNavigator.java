package net.evvivo.daaper.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evvivo.lib.search.GroupInterval;
import net.evvivo.lib.search.PositionKey;

/**
 * Walks the play queue as one list: a position counts the items of all groups in group order, so
 * group g spans intervals[g].lo to intervals[g].hi. While shuffled, position indexes order, which
 * holds the item positions in play order.
 */
public final class PlayQueueNavigator {
	private static final String[] COLUMNS = new String[] {
		"daap_server_id",
		"daap_song_id",
		"song_name",
		"artist_name",
		"album_name",
		"format",
		"year",
		"disc_number",
		"track_number",
		"size",
		"album_artist_name",
		"compilation",
		"bitrate"
	};

	private final DaapDatabaseHelper db;
	public final State state;
	/**
	 * The groups as last loaded; reload refreshes it.
	 */
	public final List<PlayQueueGroupInterval> queue;
	/**
	 * Every item of the queue, in group then item order.
	 */
	public final ItemCursor items;
	public final DataSetObservable listener;

	public PlayQueueNavigator(DaapDatabaseHelper db) {
		this.db = db;
		state = new State(this);
		queue = new ArrayList<PlayQueueGroupInterval>();
		items = new ItemCursor(db);
		listener = new DataSetObservable();
	}

	public final void open() {
		reload();
	}

	public final void close() {
		items.closeCursors();
		db.close();
	}

	/**
	 * Rebuilds the group intervals and the item cursor. A shuffled position is turned back into a
	 * list position first, since the order no longer fits the new item count.
	 */
	public final void reload() {
		// This must run while order is still set. Clearing order first would keep a shuffled index
		// as a list index.
		state.position = state.getUnshuffledPosition();
		state.order = null;
		state.lookup = null;

		if (!db.isOpen()) {
			db.open();
		}
		SQLiteDatabase database = db.getDatabase();
		Cursor cursor = database.rawQuery("SELECT q.playqueue_id, count(i.playqueue_item_id)"
				+ " FROM playqueue q LEFT JOIN playqueue_item i ON q.playqueue_id = i.playqueue_id"
				+ " GROUP BY q.playqueue_id ORDER BY q.playqueue_id", null);
		queue.clear();
		// For example, group counts 3, 0, 2 give 0-2, then a null point at 2, then 3-4.
		int lo = 0;
		while (cursor.moveToNext()) {
			long playqueueId = cursor.getLong(0);
			int count = cursor.getInt(1);
			// An empty group is a null point just after the previous group's last item.
			queue.add(count == 0 ? new PlayQueueGroupInterval(playqueueId, lo - 1)
					: new PlayQueueGroupInterval(playqueueId, lo, lo + count - 1));
			lo += count;
		}
		cursor.close();
		state.intervals = queue.toArray(new PlayQueueGroupInterval[queue.size()]);

		items.reset();
	}

	/**
	 * Clears the current item.
	 */
	public final void reset() {
		state.position = -1;
	}

	public final void saveState() {
		SharedPreferences.Editor editor = db.getContext().getSharedPreferences("playQueueNavigator", Context.MODE_PRIVATE).edit();
		// Saved as a list position, so it stays valid when the order is rebuilt from the seed.
		editor.putInt("position", state.getUnshuffledPosition());
		editor.putLong("seed", state.seed);
		editor.putBoolean("repeat", state.repeat);
		editor.apply();
	}

	/**
	 * Takes back the saved position, seed and repeat flag, and reloads. The order is not rebuilt:
	 * shuffling again with the saved seed gives the saved order.
	 */
	public final void restoreState() {
		SharedPreferences preferences = db.getContext().getSharedPreferences("playQueueNavigator", Context.MODE_PRIVATE);
		// Cleared before reload, so the restored list position is not mapped through an old order.
		state.order = null;
		state.lookup = null;
		// -1 when nothing was saved, meaning there is no current item.
		state.position = preferences.getInt("position", -1);
		state.seed = preferences.getLong("seed", 0);
		state.repeat = preferences.getBoolean("repeat", false);
		reload();
	}

	/**
	 * Steps to the next item in play order; with repeat on, the last item is followed by the
	 * first.
	 */
	public final boolean moveToNext() {
		int count = items.getCount();
		// The group is taken before moving, so listeners are told only when the group changes.
		int group = state.getGroupPosition();
		// When shuffled, position counts in play order, and order has one entry per item, so the
		// same bound holds.
		if (state.position + 1 < count) {
			state.position++;
		} else if (state.repeat && count > 0) {
			state.position = 0;
		} else {
			return false;
		}
		if (state.getGroupPosition() != group) {
			onGroupChanged();
		}
		return true;
	}

	public final boolean isCurrent(int groupPosition, int childPosition) {
		return state.getGroupPosition() == groupPosition && state.getChildPosition() == childPosition;
	}

	/**
	 * With save set, the new position is also saved, so a later restoreState keeps it.
	 */
	public final void setCurrent(int groupPosition, int childPosition, boolean save) {
		PlayQueueGroupInterval interval = state.getGroupInterval(groupPosition);
		// A missing or empty group has no item to select, so the call does nothing.
		if (interval != null && !interval.nullInterval) {
			// For example, a group spanning 3-4 with child 1 gives list position 4.
			state.setUnshuffledPosition(interval.lo + childPosition);
			if (save) {
				saveState();
			}
		}
	}

	/**
	 * Moves the current item one place forward or back when it lies at or after the given child.
	 */
	public final void shiftCurrent(int groupPosition, int childPosition, boolean forward) {
		onItemsInserted(groupPosition, childPosition, forward, 1);
	}

	/**
	 * Moves the current item count places forward or back when it lies at or after the given
	 * child.
	 */
	public final void onItemsInserted(int groupPosition, int childPosition, boolean forward, int count) {
		PlayQueueGroupInterval interval = state.getGroupInterval(groupPosition);
		int position = state.getUnshuffledPosition();
		// With no current item, or one before the change point, nothing moves. Current 5 with 2
		// inserted at a group starting at 3, child 1: 5 >= 4, so it becomes 7.
		if (interval != null && position >= 0 && position >= interval.lo + childPosition) {
			state.setUnshuffledPosition(position + (forward ? count : -count));
		}
	}

	public final boolean isCurrentGroupEmpty() {
		PlayQueueGroupInterval interval = state.getGroupInterval(state.getGroupPosition());
		return interval == null || interval.nullInterval;
	}

	public final void onGroupChanged() {
		listener.notifyChanged();
	}

	/**
	 * The current item's row, with the columns of COLUMNS.
	 */
	public final Cursor getCurrentItem() {
		// Indexed by list position, because the items are in group, then item order.
		return items.getCursor(state.getUnshuffledPosition());
	}

	public final long getServerId() {
		// These indexes follow COLUMNS: 0 is daap_server_id, 1 daap_song_id, and so on to 5,
		// format.
		return getCurrentItem().getLong(0);
	}

	public final long getTrackId() {
		return getCurrentItem().getLong(1);
	}

	public final String getSongName() {
		return getCurrentItem().getString(2);
	}

	public final String getArtistName() {
		return getCurrentItem().getString(3);
	}

	public final String getAlbumName() {
		return getCurrentItem().getString(4);
	}

	public final String getFormat() {
		return getCurrentItem().getString(5);
	}

	public static final class State {
		public int position = -1;
		public long seed;
		public Integer[] order;
		public int[] lookup;
		public PlayQueueGroupInterval[] intervals = new PlayQueueGroupInterval[0];
		public boolean repeat;
		public final PlayQueueNavigator navigator;

		State(PlayQueueNavigator navigator) {
			this.navigator = navigator;
		}

		/**
		 * lookup is the inverse of order: lookup[order[i]] == i.
		 */
		public final void buildLookup() {
			// For example, order {2, 0, 1} gives lookup {1, 2, 0}.
			lookup = new int[order.length];
			for (int i = 0; i < order.length; i++) {
				lookup[order[i]] = i;
			}
		}

		public final boolean isShuffled() {
			return order != null;
		}

		public final boolean isValid() {
			return position >= 0 && intervals.length != 0 && position <= intervals[intervals.length - 1].hi;
		}

		public final int getUnshuffledPosition() {
			// -1 stays -1, since it indexes nothing in order.
			return order != null && position >= 0 ? order[position] : position;
		}

		public final int toShuffledPosition(int position) {
			// Needs lookup, which exists only while shuffled.
			return lookup[position];
		}

		final void setUnshuffledPosition(int position) {
			this.position = order != null && position >= 0 ? toShuffledPosition(position) : position;
		}

		/**
		 * -1 when there is no current item.
		 */
		public final int getGroupPosition() {
			int position = getUnshuffledPosition();
			if (position < 0) {
				return -1;
			}
			// Relies on intervals ascending by position, as reload adds them; a miss gives -1.
			int group = Arrays.binarySearch(intervals, new PositionKey(position));
			return group < 0 ? -1 : group;
		}

		public final int getChildPosition() {
			int group = getGroupPosition();
			// For example, position 4 in a group starting at 3 is child 1.
			return group < 0 ? -1 : getUnshuffledPosition() - intervals[group].lo;
		}

		public final PlayQueueGroupInterval getGroupInterval(int groupPosition) {
			return groupPosition >= 0 && groupPosition < intervals.length ? intervals[groupPosition] : null;
		}
	}

	public static final class PlayQueueGroupInterval extends GroupInterval {
		private static final long serialVersionUID = 1L;
		public final long playqueueId;

		PlayQueueGroupInterval(long playqueueId, int lo, int hi) {
			super(lo, hi);
			this.playqueueId = playqueueId;
		}

		PlayQueueGroupInterval(long playqueueId, int position) {
			super(position);
			this.playqueueId = playqueueId;
		}
	}

	public static final class ItemCursor extends AbstractItemCursorDelegate {
		ItemCursor(DatabaseAccess db) {
			super(db);
			setQueryParams(QueryBuilder.builder()
					.from("playqueue_item")
					.columns(COLUMNS)
					.orderBy("playqueue_id, playqueue_item_id")
					.build());
		}

		@Override
		protected final int countRows() {
			// Counts every item row, the same rows the item cursor lists.
			Cursor cursor = getDatabase().rawQuery("SELECT count(*) FROM playqueue_item", null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}
	}
}
