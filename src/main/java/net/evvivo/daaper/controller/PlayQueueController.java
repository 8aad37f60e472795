/*
 * Stores a play queue in SQLite, with groups in the playqueue table and their songs in
 * playqueue_item, and keeps a PlayQueueNavigator's in-memory position in step with every edit.
 * Each editing method opens the helper, changes rows (mostly inside a transaction), closes it,
 * calls navigator.reload() and posts a key through AppServices so listeners refresh. Row ids
 * double as order: a group's or item's position is the count of rows with a lower id, so moves
 * renumber ids. Edits that shift positions first drop the shuffle order temporarily and rebuild it
 * after the reload. Cached audio files named after each item's server and song are deleted along
 * with their rows.
 */
package net.evvivo.daaper.controller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.PlayQueueNavigator;
import net.evvivo.daaper.model.PlayqueueItemDelegate;
import net.evvivo.daaper.model.QueryBuilder;
import net.evvivo.daaper.service.FileCache;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.search.GroupInterval;
import net.evvivo.util.KeyValue;

/**
 * Singleton controller: getInstance hands out the one instance that InstanceHolder builds on first
 * use.
 */
public class PlayQueueController extends DaaperController {

	private static final String TAG = PlayQueueController.class.getSimpleName();

	/**
	 * Helper used for every direct read and edit here; each public editing method opens it and
	 * closes it again.
	 */
	public final DaapDatabaseHelper db;

	/**
	 * The navigator gets its own DaapDatabaseHelper instance, separate from db.
	 */
	public final PlayQueueNavigator navigator;

	/**
	 * The shuffle mode the user chose. It stays true while unshuffle(true) has cleared the
	 * navigator's order during an edit, which is how editing methods know to call shuffle() again
	 * afterwards.
	 */
	private boolean shuffled;

	/**
	 * Type of the value posted under dbPlayqueueDeleteGroup: the deleted group's position and
	 * whether it held the current item.
	 */
	private final TypeToken<KeyValue<Integer,Boolean>> deleteGroupType = TypeInterner.intern(new TypeToken<KeyValue<Integer,Boolean>>() {
	});

	/**
	 * Selects the server and song ids of one group's items that appear in no other group, so
	 * deleting a group's audio spares files another group still plays. Both placeholders take the
	 * same playqueue id.
	 */
	private final String uniqueItemsQuery = "SELECT"
			+ "\n\tdaap_server_id,"
			+ "\n\tdaap_song_id"
			+ "\nFROM"
			+ "\n\tplayqueue_item pi"
			+ "\nWHERE"
			+ "\n\tplayqueue_id = ?"
			+ "\nAND NOT EXISTS ("
			+ "\n\tSELECT"
			+ "\n\t\tppi.daap_server_id,"
			+ "\n\t\tppi.daap_song_id"
			+ "\n\tFROM"
			+ "\n\t\tplayqueue_item ppi"
			+ "\n\tWHERE"
			+ "\n\t\tpi.daap_server_id = ppi.daap_server_id"
			+ "\n\tAND pi.daap_song_id = ppi.daap_song_id"
			+ "\n\tAND playqueue_id != ?"
			+ "\n)"
			+ "\nORDER BY"
			+ "\n\tdaap_server_id,"
			+ "\n\tdaap_song_id"
			;

	/**
	 * Private; only InstanceHolder calls it.
	 */
	private PlayQueueController(DaaperApplication application) {
		super(application);

		db = new DaapDatabaseHelper(new CacheContextWrapper(application));
		navigator = new PlayQueueNavigator(new DaapDatabaseHelper(new CacheContextWrapper(application)));
	}

	public static PlayQueueController getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Saves the navigator state before reloading. If the mode is shuffled but the reloaded state
	 * has no shuffle order, shuffle() builds a new one.
	 */
	public final void refresh() {
		navigator.saveState();

		navigator.reload();

		if (shuffled && !isShuffled()) shuffle();
	}

	public final boolean isEmpty() {
		return navigator.queue.isEmpty();
	}

	/**
	 * Empties the whole queue, turns shuffle off for good, resets the navigator and deletes the
	 * cached audio.
	 */
	public final void clear() {
		db.open();

		SQLiteDatabase db = this.db.getDatabase();
		db.delete("playqueue", null, null);

		ContentValues cv = new ContentValues(1);
		cv.put("seq", 0);
		// Resets the autoincrement counters of both tables, so new groups and items are numbered
		// from 1 again; ids here also serve as positions.
		db.update("SQLITE_SEQUENCE", cv, "name = ? or name = ?", AppUtils.arrayOf("playqueue", "playqueue_item"));

		// Unlike the temporary unshuffle used by other edits, this clears the mode and persists
		// it.
		if (isShuffled()) {
			unshuffle(false);
			saveShuffled(false);
		}

		navigator.reset();

		if (navigator.queue.isEmpty()) navigator.items.reset();
		else {
			navigator.saveState();
			navigator.restoreState();
		}

		AppServices services = getModel();

		// Posts -1 rather than a group id under dbPlayqueue.
		services.putLong("dbPlayqueue", -1L);
		services.notifyKeep("dbPlayqueue");

		DaaperApplication application = getApplication();
		application.playlistController.clearQueued();

		// The database is closed before the file cleanup, which does not use it.
		this.db.close();

		clearAudioCache(application);
	}

	public final void clearCache() {
		DaaperApplication application = getApplication();
		clearAudioCache(application);

		AppServices services = getModel();
		services.putBoolean("clearCache", true);
		services.notifyListeners("clearCache", false);
	}

	/**
	 * Resets the FileCache kept in the AudioFileStore's subdirectory for server id -1.
	 */
	private void clearAudioCache(DaaperApplication application) {
		AudioFileStore afs = new AudioFileStore(getApplication(), application.musicDirectory, 0);
		FileCache cache = new FileCache(new File(afs.directory, AudioFileStore.getServerSubpath(-1L)));
		cache.reset(true);
	}

	/**
	 * Returns -1 when the model holds no player state.
	 */
	public final int getPlayerState() {
		return getModel().getInteger("playerState", -1);
	}

	/**
	 * Deletes the cached audio of one group's items on a database the caller has already opened.
	 * With all set, every item's file goes; otherwise only files of songs found in no other group.
	 * The cache directory follows useExternalStorage.
	 */
	public final void deleteAudioFiles(SQLiteDatabase db, long playqueueId, boolean all) {
		DaaperApplication application = getApplication();
		ExternalFilesLocator musicDirectory = application.musicDirectory;
		FileCache cache = new FileCache(new File(application.useExternalStorage ? musicDirectory.getExternalDirectory() : musicDirectory.getInternalDirectory(false), "diapenteAudio"));

		String playqueueIdString = String.valueOf(playqueueId);
		Cursor cursor;
		if (all) {
			cursor = db.rawQuery("select daap_server_id, daap_song_id from playqueue_item where playqueue_id = ?", AppUtils.arrayOf(playqueueIdString));
		} else {
			cursor = db.rawQuery(uniqueItemsQuery, AppUtils.arrayOf(playqueueIdString, playqueueIdString));
		}

		// Each entry is named server/song.mp3, for example server 2 and song 57 give "2/57.mp3".
		// An IOException is printed and the loop goes on to the next item; an empty result deletes
		// nothing.
		if (cursor.moveToFirst()) do {
			long serverId = cursor.getLong(0), songId = cursor.getLong(1);
			String name = Strings.format("%d/%d.mp3", serverId, songId);
			try {
				cache.openEntry(name, false).deleteFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (cursor.moveToNext());

		cursor.close();
	}

	/**
	 * Deletes a group, its unshared audio files and its rows, then moves the navigator's flat play
	 * position to match.
	 */
	public final void deleteGroup(int playqueueTypeId, long playqueueId, int groupPosition) {
		// Taken before anything changes, so the posted value says whether the deleted group was
		// playing.
		boolean isCurrent = navigator.state.getGroupPosition() == groupPosition;
		db.open();
		DaaperApplication application = getApplication();
		SQLiteDatabase database = db.getDatabase();
		// Runs before the group row is deleted, because the file query reads that group's
		// playqueue_item rows.
		deleteAudioFiles(database, playqueueId, false);
		database.delete("playqueue", "playqueue_id = ?", new String[] { String.valueOf(playqueueId) });
		if (navigator.queue.isEmpty()) {
			navigator.items.reset();
		}
		if (navigator.state.getGroupPosition() == groupPosition) navigator.reset();
		else {
			if (shuffled) unshuffle(true);
			// When the playing group comes after the deleted one, the flat position drops by the
			// deleted group's item count. For example, an interval lo 5, hi 9 subtracts 5; an
			// empty (null) interval subtracts 0. The interval is still read from the state as it
			// was before the reload.
			if (navigator.state.getGroupPosition() > groupPosition) {
				GroupInterval interval = navigator.state.getGroupInterval(groupPosition);
				assert interval != null;
				navigator.state.position -= (interval.nullInterval ? 0 : interval.hi - interval.lo + 1);
			}
		}

		navigator.reload();

		if (shuffled) shuffle();

		AppServices services = getModel();
		services.put("dbPlayqueueDeleteGroup", deleteGroupType, new KeyValue<Integer, Boolean>(groupPosition, isCurrent));
		services.notifyKeep("dbPlayqueueDeleteGroup");

		// Type 4 is the Library group type used by getLibraryGroupId; deleting that group also
		// clears the playlist controller's queued marks.
		if (playqueueTypeId == 4) application.playlistController.clearQueued();

		this.db.close();
	}

	/**
	 * Removes every Library item whose song and artist names match, deleting their audio files,
	 * adjusting the navigator for each removed row and reporting whether the playing item was
	 * among them.
	 */
	public final void deleteSongs(String songName, String artistName) {
		if (shuffled) unshuffle(true);

		boolean isCurrent = false;
		db.open();
		SQLiteDatabase database = db.getDatabase();
		database.beginTransaction();
		long playqueueId;
		int i;
		int groupPosition;
		try {
			playqueueId = getLibraryGroupId();
			groupPosition = getLibraryPosition();
			String playqueueIdString = String.valueOf(playqueueId);
			String[] whereArgs = AppUtils.arrayOf(playqueueIdString, playqueueIdString, songName, artistName);

			// Finds each match's child position as the number of items in the Library group with a
			// lower item id. For example, with item ids 3, 7 and 9, the row with id 9 is at
			// position 2. The first argument binds the inner count and the second the outer
			// filter.
			Cursor cursor = db.getDatabase().rawQuery("SELECT"
					+ "\n  (\n    SELECT"
					+ "\n      count(*)"
					+ "\n    FROM"
					+ "\n      playqueue_item pi2"
					+ "\n    WHERE"
					+ "\n      playqueue_id = ?"
					+ "\n    AND ("
					+ "\n      pi2.playqueue_id < pi.playqueue_id"
					+ "\n      OR ("
					+ "\n        pi2.playqueue_id = pi.playqueue_id"
					+ "\n        AND pi2.playqueue_item_id < pi.playqueue_item_id"
					+ "\n      )"
					+ "\n    )"
					+ "\n  ) AS pos"
					+ "\nFROM"
					+ "\n  playqueue_item pi"
					+ "\nWHERE"
					+ "\n  playqueue_id = ?"
					+ "\nAND pi.song_name = ?"
					+ "\nAND pi.artist_name = ?"
					, whereArgs);
			int posColumn = cursor.getColumnIndex("pos");
			int[] childPosition = new int[cursor.getCount()];

			StringBuilder sb = new StringBuilder();
			// A song not in the Library group (an add that found no SD version where only SD
			// plays) has no row, and nothing is deleted.
			if (cursor.moveToFirst()) for (i = 0; ; ) {
				childPosition[i++] = cursor.getInt(posColumn);
				sb = sb.append(childPosition[i - 1]).append(" ");
				if (!cursor.moveToNext()) break;
			}
			cursor.close();

			String.format("library childPosition %s", sb.toString());
			long[] ids = new long[childPosition.length];

			// getDatabase is overridden so the id lookups run on this controller's open
			// connection, inside the transaction that is in progress.
			PlayqueueItemDelegate playqueueItemDelegate = new PlayqueueItemDelegate(null, null, this.db, playqueueId, 0, "") {
				@Override
				public final SQLiteDatabase getDatabase() {
					return PlayQueueController.this.db.getDatabase();
				}
			};
			// All positions are turned into item ids before any row is deleted, since each
			// deletion shifts the positions of the rows after it.
			for (i = 0; i < childPosition.length; ++i) {
				ids[i] = playqueueItemDelegate.getPlayqueueItemId(childPosition[i]);
				// Once any matched row is the current item, isCurrent stays true.
				isCurrent |= (!isCurrent ? navigator.isCurrent(groupPosition, childPosition[i]) : isCurrent);
				Strings.format("deleteSongLibrary isCurrent %b %d %d", navigator.isCurrent(groupPosition, childPosition[i]), groupPosition, childPosition[i]);
				Strings.format("deleteSongLibrary current %d %d", navigator.state.getGroupPosition(), navigator.state.getChildPosition());
			}
			playqueueItemDelegate.closeCursors();

			for (i = 0; i < childPosition.length; ++i) {
				// File removal reads the row, so it must run before the row's delete.
				deleteItemFiles(database, ids[i]);

				database.delete("playqueue_item", "playqueue_item_id = ?", new String[]{String.valueOf(ids[i])});
				navigator.shiftCurrent(groupPosition, childPosition[i], false);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		this.db.close();

		// Asks for a refresh only when the queue is empty and the Library group is the current
		// one.
		if (isEmpty()) notifyCurrent(groupPosition);

		navigator.reload();

		if (shuffled) shuffle();

		AppServices services = getModel();

		// A deleted playing item posts dbPlayqueueStop before the item update is announced.
		if (isCurrent) services.putNull("dbPlayqueueStop");

		services.putInteger("dbPlayqueueItem", groupPosition);
		services.notifyKeep("dbPlayqueueItem");
	}

	/**
	 * Deletes one item chosen by group and child position. The group's playqueue id comes from the
	 * navigator's interval, and the delegate maps the child position to the item's row id.
	 */
	public final void deleteItem(int groupPosition, int childPosition) {
		db.open();
		PlayQueueNavigator.PlayQueueGroupInterval interval = navigator.state.getGroupInterval(groupPosition);
		assert interval != null;
		long playqueueId = interval.playqueueId;

		if (shuffled) unshuffle(true);

		PlayqueueItemDelegate playqueueItemDelegate = new PlayqueueItemDelegate(null, null, this.db, playqueueId, 0, "");
		long id = playqueueItemDelegate.getPlayqueueItemId(childPosition);
		playqueueItemDelegate.closeCursors();
		SQLiteDatabase database = db.getDatabase();
		deleteItemFiles(database, id);
		database.delete("playqueue_item", "playqueue_item_id = ?", new String[] { String.valueOf(id) });

		// Checked after the row is gone but before shiftCurrent, while the navigator still
		// describes the old order.
		boolean isCurrent = navigator.isCurrent(groupPosition, childPosition);
		navigator.shiftCurrent(groupPosition, childPosition, false);
		if (isEmpty()) notifyCurrent(groupPosition);
		navigator.reload();

		if (shuffled) shuffle();

		AppServices services = getModel();

		if (isCurrent) services.putNull("dbPlayqueueStop");

		services.putInteger("dbPlayqueueItem", groupPosition);
		services.notifyKeep("dbPlayqueueItem");

		this.db.close();
	}

	/**
	 * Deletes the cached file of a single item; the row must still exist, since its server and
	 * song ids are read from it.
	 */
	private void deleteItemFiles(SQLiteDatabase db, long id) {
		DaaperApplication application = getApplication();
		ExternalFilesLocator musicDirectory = application.musicDirectory;
		FileCache cache = new FileCache(new File(application.useExternalStorage ? musicDirectory.getExternalDirectory() : musicDirectory.getInternalDirectory(false), "diapenteAudio"));

		Cursor cursor = db.rawQuery("select daap_server_id, daap_song_id from playqueue_item where playqueue_item_id = ?", AppUtils.arrayOf(String.valueOf(id)));

		cursor.moveToFirst();
		do {
			long serverId = cursor.getLong(0), songId = cursor.getLong(1);
			String name = Strings.format("%d/%d.mp3", serverId, songId);
			try {
				cache.openEntry(name, false).deleteFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * Inserts the songs selected by queryBuilder into the group with this name and type, creating
	 * the group when it does not exist. Returns the packed list position of the group and of the
	 * first new child.
	 */
	public final long addGroup(int playqueueTypeId, String name, final QueryBuilder queryBuilder, Set<String> ids, boolean exclude) {
		if (shuffled) unshuffle(true);
		db.open();
		SQLiteDatabase db = this.db.getDatabase();
		long playqueueId;
		int pos;
		// true when the group already existed and items are added to it
		boolean isAdd = true;
		int count = 0;
		// The playing group's position, taken before the insert so it can be compared with the
		// target group afterwards.
		long current = navigator.state.getGroupPosition();

		db.beginTransaction();

		playqueueId = getGroupId(name, playqueueTypeId);
		if (playqueueId < 0) {
			ContentValues values = new ContentValues(2);
			values.put("type_id", playqueueTypeId);
			values.put("name", name);

			playqueueId = db.insert("playqueue", null, values);
			isAdd = false;
		} else {
			// For an existing group, its item count before the insert is the child position where
			// the new rows start.
			count = countItems(db, playqueueId);
		}

		pos = getGroupPosition(name, playqueueTypeId);

		// The group id is placed in front of the query's own columns, so each selected row carries
		// it as the first inserted value.
		String[] columns = {String.valueOf(playqueueId)};
		QueryBuilder.QueryBuilderConfig builder = QueryBuilder.copyBuilder(queryBuilder);
		builder.columns(AppUtils.concatArrays(columns, queryBuilder.columns));
		// With ids given, only songs whose "server.song" key is in the set are kept, or left out
		// when exclude is set, using one placeholder per id. An empty set adds no filter.
		if (ids.size() != 0) {
			builder.addCondition("checkBox", String.format("l.daap_server_id || '.' || l.daap_song_id %s (%s)", ((exclude) ? "NOT IN" : "IN"), AppUtils.placeholders(ids.size())), ids);
		}

		QueryBuilder built = builder.build();

		// Rows that would break a table constraint are skipped instead of failing the whole
		// insert.
		String query = "INSERT OR IGNORE INTO playqueue_item ("
				+ "   playqueue_id"
				+ ",   daap_server_id"
				+ ",   daap_song_id"
				+ ",   song_name"
				+ ",   artist_name"
				+ ",   album_name"
				+ ",   year"
				+ ",   disc_number"
				+ ",   track_number"
				+ ",   size"
				+ ",   album_artist_name"
				+ ",   compilation"
				+ ",   format"
				+ ",   bitrate"
				+ ",   user_rating"
				+ " ) "
				+ built.buildQuery();

		db.execSQL(query, built.whereArgs);

		int rowsAdded = 0;
		// changes() gives the number of rows the last insert added; it is read only when the group
		// already existed.
		if (isAdd) {
			SQLiteStatement lastChanges = db.compileStatement("select changes()");
			rowsAdded = (int) lastChanges.simpleQueryForLong();
			lastChanges.close();
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		if (navigator.queue.isEmpty()) {
			if (isAdd) {
				notifyCurrent(pos);
			} else {
				navigator.items.reset();
			}
		}
		navigator.reload();

		// Only an addition to an existing group that is not the playing one is passed on as an
		// insert at child count.
		if (isAdd && current != pos) navigator.onItemsInserted(pos, count, true, rowsAdded);

		if (shuffled) shuffle();

		AppServices services = getModel();

		if (isAdd) {
			services.putInteger("dbPlayqueueItem", pos);
			services.notifyKeep("dbPlayqueueItem");
		} else {
			services.putLong("dbPlayqueue", playqueueId);
			services.notifyKeep("dbPlayqueue");
		}

		this.db.close();

		// For example, an existing group at position 2 holding 5 items that gains 3 rows gives
		// child 5; no rows added, or a new group, gives child 0.
		return ExpandableListView.getPackedPositionForChild(pos, (rowsAdded <= 0) ? 0 : count);
	}

	/**
	 * Counts the items of one group using a compiled statement with the id bound to its
	 * placeholder.
	 */
	private static int countItems(SQLiteDatabase db, long playqueueId) {
		SQLiteStatement countItems = db.compileStatement("select count(*) from playqueue_item where playqueue_id = ?");
		countItems.bindLong(1, playqueueId);

		int count = (int) countItems.simpleQueryForLong();
		countItems.close();
		return count;
	}

	/**
	 * The Library group is the one named "Library" with type 4.
	 */
	private int getLibraryPosition() {
		return getGroupPosition("Library", 4);
	}

	/**
	 * A group's position is the number of groups with a lower id, so with ids 1, 4 and 6 the group
	 * with id 6 is at position 2. Returns -1 when no group matches the name and type.
	 */
	private int getGroupPosition(String name, int typeId) {
		int groupPosition = -1;
		Cursor cursor = db.getDatabase().rawQuery("SELECT"
						+ "    playqueue_id"
						+ ", name"
						+ ",   (SELECT count(*) FROM playqueue pq2 WHERE pq2.playqueue_id < pq1.playqueue_id)"
						+ " AS pos"
						+ " FROM"
						+ "   playqueue pq1"
						+ " WHERE"
						+ "   name = ?"
						+ " AND type_id = ?"
				, new String[] {name, String.valueOf(typeId)});
		if (cursor.moveToFirst()) {
			groupPosition = cursor.getInt(cursor.getColumnIndex("pos"));
		}
		cursor.close();

		Strings.format("%s group position %d", name, groupPosition);

		return groupPosition;
	}

	/**
	 * Appends one song, matched by song and artist name, to the Library group and creates the
	 * group when it is missing. Returns the packed position of the group and of its item count
	 * before the insert.
	 */
	public final long addLibrarySongs(String songName, String artistName, boolean sdOnly, boolean groupByClass) {
		boolean isAdd = false;

		if (shuffled) unshuffle(true);
		db.open();
		SQLiteDatabase db = this.db.getDatabase();
		long playqueueId;
		int pos;
		int count;

		db.beginTransaction();
		try {
			playqueueId = getLibraryGroupId();
			// The assignment makes isAdd true exactly when the Library group had to be created.
			if (isAdd = playqueueId < 0) {
				ContentValues values = new ContentValues(2);
				values.put("type_id", 4);
				values.put("name", "Library");

				playqueueId = this.db.getDatabase().insert("playqueue", null, values);
			}

			count = countItems(db, playqueueId);

			// Grouping by song and artist name gives one row per song. Every other column comes
			// from a buildSortClause subquery, which takes the value from the first matching
			// library_audio_format variant. With sdOnly set, only SD class rows qualify.
			String query = SQLiteQueryBuilder.buildQueryString(false
					, "library_audio_format l"
					, AppUtils.arrayOf(
							String.valueOf(playqueueId)
							, buildSortClause("ll.daap_server_id", sdOnly, groupByClass)
							, buildSortClause("ll.daap_song_id", sdOnly, groupByClass)
							, "l.song_name"
							, "l.artist_name"
							, buildSortClause("ll.album_name", sdOnly, groupByClass)
							, buildSortClause("ll.year", sdOnly, groupByClass)
							, buildSortClause("ll.disc_number", sdOnly, groupByClass)
							, buildSortClause("ll.track_number", sdOnly, groupByClass)
							, buildSortClause("ll.size", sdOnly, groupByClass)
							, buildSortClause("ll.album_artist_name", sdOnly, groupByClass)
							, buildSortClause("ll.compilation", sdOnly, groupByClass)
							, buildSortClause("ll.format", sdOnly, groupByClass)
							, buildSortClause("ll.bitrate", sdOnly, groupByClass)
							, buildSortClause("ll.user_rating", sdOnly, groupByClass)
					)
					, (!sdOnly) ? "l.song_name = ? and l.artist_name = ?"
							: "l.song_name = ? and l.artist_name = ? and l.class = '" + "SD" + "'"
					, "l.song_name, l.artist_name"
					, null
					, "l.year, l.album_name, l.disc_number, l.track_number"
					, null
			);

			// The two placeholders bind songName and artistName.
			db.execSQL("INSERT INTO playqueue_item ("
							+ "playqueue_id, daap_server_id, daap_song_id, song_name, artist_name"
							+ ", album_name, year, disc_number, track_number, size, album_artist_name"
							+ ", compilation, format, bitrate, user_rating"
							+ ") "
							+ query
					, new String[] {songName, artistName});

			pos = getLibraryPosition();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// When the queue is empty, a new Library group resets the navigator's items, and a refresh
		// is requested if the Library is the current group.
		if (isEmpty()) {
			if (isAdd) navigator.items.reset();
			notifyCurrent(pos);
		}

		navigator.reload();

		if (shuffled) shuffle();

		// Shifts the play position forward from child count, where the new Library rows begin, by
		// the rows added: none when the song has no SD version and only SD may play.
		navigator.onItemsInserted(pos, count, true, countItems(db, playqueueId) - count);

		AppServices services = getModel();
		services.putInteger("dbPlayqueueItem", pos);
		services.notifyKeep("dbPlayqueueItem");

		this.db.close();

		return ExpandableListView.getPackedPositionForChild(pos, count);
	}

	/**
	 * Moves an item within a group by renumbering item ids, since ids define the order inside a
	 * group. Both child positions are read before any id changes.
	 */
	public final void moveItem(int groupPosition, long playqueueId, long fromItemId, long toItemId) {
		if (shuffled) unshuffle(true);

		db.open();
		SQLiteDatabase db = this.db.getDatabase();
		db.beginTransaction();
		try {
			int toChildPosition = getItemPosition(playqueueId, toItemId);
			int fromChildPosition = getItemPosition(playqueueId, fromItemId);
			boolean isCurrent = isCurrentItem(groupPosition, fromChildPosition);
			int current = navigator.state.getGroupPosition();
			int playPos = navigator.state.getChildPosition();
			String fromItemIdString = String.valueOf(fromItemId);
			String toItemIdString = String.valueOf(toItemId);

			// park the moved item at id 0 while the others are renumbered
			ContentValues values = new ContentValues(1);
			// Id 0 is free because the ids handed out start at 1.
			values.put("playqueue_item_id", 0);
			db.update("playqueue_item", values, "playqueue_item_id = ?", AppUtils.arrayOf(fromItemIdString));

			if (toItemId < fromItemId) {
				// Moving up: ids from the target up to the source each go up by one. They are
				// negated and offset first, then flipped back, so no row takes an id another row
				// still holds. Example with ids 3, 4 and 5, moving 5 to 3: 5 is parked at 0; 3 and
				// 4 become -4 and -5, then 4 and 5; the parked row takes 3.
				db.execSQL("update playqueue_item set playqueue_item_id = -playqueue_item_id - 1 where playqueue_item_id between ? and ?", AppUtils.arrayOf(toItemIdString, fromItemIdString));
				db.execSQL("update playqueue_item set playqueue_item_id = -playqueue_item_id where playqueue_item_id < 0");

				// A playing item in the range that is pushed along moves one place with it.
				if (current == groupPosition && playPos >= toChildPosition && playPos < fromChildPosition)
					navigator.shiftCurrent(current, playPos, true);
			} else {
				// Moving down: ids after the source up to the target each go down by one. Example
				// with ids 3, 4 and 5, moving 3 to 5: 3 is parked, 4 and 5 become 3 and 4, and the
				// parked row takes 5.
				db.execSQL("update playqueue_item set playqueue_item_id = playqueue_item_id - 1 where playqueue_item_id between ? and ?", AppUtils.arrayOf(fromItemIdString, toItemIdString));

				if (current == groupPosition && playPos > fromChildPosition && playPos <= toChildPosition)
					navigator.shiftCurrent(current, playPos, false);
			}

			// When the moved item was the one playing, the current position follows it to its new
			// place.
			if (isCurrent) navigator.setCurrent(groupPosition, toChildPosition, false);

			values = new ContentValues(1);
			values.put("playqueue_item_id", toItemId);

			db.update("playqueue_item", values, "playqueue_item_id = ?", AppUtils.arrayOf("0"));

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (isEmpty()) navigator.listener.notifyChanged();

		this.db.close();

		// The navigator reads the group's items again, in their new order.
		navigator.reload();

		if (shuffled) shuffle();

		AppServices services = getModel();
		services.putInteger("dbPlayqueueItem", groupPosition);
		services.notifyKeep("dbPlayqueueItem");
	}

	/**
	 * Moves a group by renumbering playqueue ids in both tables, with the same parking and
	 * shifting scheme as moveItem, then works out where the playing group ends up.
	 */
	public final void moveGroup(long fromPlayqueueId, long toPlayqueueId, int fromPosition, int toPosition) {
		if (shuffled) unshuffle(true);
		String fromIdString = String.valueOf(fromPlayqueueId), toIdString = String.valueOf(toPlayqueueId);

		int current = navigator.state.getGroupPosition();
		int playPos = navigator.state.getChildPosition();
		int nextCurrent = -1;

		db.open();
		SQLiteDatabase db = this.db.getDatabase();
		db.beginTransaction();
		try {
			// park the moved group at id 0 while the others are renumbered
			ContentValues values = new ContentValues(1);
			values.put("playqueue_id", 0);

			db.update("playqueue", values, "playqueue_id = ?", AppUtils.arrayOf(fromIdString));
			db.update("playqueue_item", values, "playqueue_id = ?", AppUtils.arrayOf(fromIdString));

			// The playing group itself moves to the target position.
			if (current == fromPosition) nextCurrent = toPosition;

			if (toPlayqueueId < fromPlayqueueId) {
				String[] args = AppUtils.arrayOf(toIdString, fromIdString);

				db.execSQL("update playqueue set playqueue_id = -playqueue_id - 1 where playqueue_id between ? and ?", args);
				db.execSQL("update playqueue set playqueue_id = -playqueue_id where playqueue_id < 0");
				db.execSQL("update playqueue_item set playqueue_id = playqueue_id + 1 where playqueue_id between ? and ?", args);

				// Groups between the target and the source move one place down the list. For
				// example, moving group 4 to 1 while group 2 plays makes it group 3.
				if (current >= 0 && current >= toPosition && current < fromPosition) nextCurrent = current + 1;
			} else {
				String[] args = AppUtils.arrayOf(fromIdString, toIdString);

				db.execSQL("update playqueue set playqueue_id = playqueue_id - 1 where playqueue_id between ? and ?", args);
				db.execSQL("update playqueue_item set playqueue_id = playqueue_id - 1 where playqueue_id between ? and ?", args);

				// Moving a group down pulls the groups it passes up by one place.
				if (current >= 0 && current <= toPosition && current > fromPosition) nextCurrent = current - 1;
			}

			ContentValues restoreValues = new ContentValues(1);
			restoreValues.put("playqueue_id", toPlayqueueId);

			db.update("playqueue", restoreValues, "playqueue_id = ?", AppUtils.arrayOf("0"));
			db.update("playqueue_item", restoreValues, "playqueue_id = ?", AppUtils.arrayOf("0"));

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		this.db.close();

		boolean reset = false;

		if (!isEmpty()) {
			navigator.saveState();
			reset = true;
		}

		navigator.items.reset();
		navigator.reload();

		// The saved child position is applied to the playing group's new position before any saved
		// state is restored.
		if (nextCurrent >= 0) navigator.setCurrent(nextCurrent, playPos,true);
		if (reset) navigator.restoreState();

		if (shuffled) shuffle();

		AppServices services = getModel();
		// -1 is posted rather than a single group, since many group positions may have changed.
		services.putInteger("dbPlayqueueItem", -1);
		services.notifyKeep("dbPlayqueueItem");
	}

	/**
	 * Same counting as in deleteSongs, for one item id; returns 0 when the item is not found.
	 */
	private int getItemPosition(long playqueueId, long playqueueItemId) {
		String playqueueIdString = String.valueOf(playqueueId);
		String[] whereArgs = AppUtils.arrayOf(playqueueIdString, playqueueIdString, String.valueOf(playqueueItemId));
		int childPosition;
		Cursor cursor = db.getDatabase().rawQuery("SELECT"
						+ "\n  (\n    SELECT"
						+ "\n      count(*)"
						+ "\n    FROM"
						+ "\n      playqueue_item pi2"
						+ "\n    WHERE"
						+ "\n      playqueue_id = ?"
						+ "\n    AND ("
						+ "\n      pi2.playqueue_id < pi.playqueue_id"
						+ "\n      OR ("
						+ "\n        pi2.playqueue_id = pi.playqueue_id"
						+ "\n        AND pi2.playqueue_item_id < pi.playqueue_item_id"
						+ "\n      )"
						+ "\n    )"
						+ "\n  ) AS pos"
						+ "\nFROM"
						+ "\n  playqueue_item pi"
						+ "\nWHERE"
						+ "\n  playqueue_id = ?"
						+ "\nAND pi.playqueue_item_id = ?"
				, whereArgs);
		if (cursor.moveToFirst()) {
			childPosition = cursor.getInt(cursor.getColumnIndex("pos"));
		} else {
			childPosition = 0;
		}
		cursor.close();

		String.format("child id childPosition %d", childPosition);

		return childPosition;
	}

	private long getLibraryGroupId() {
		return getGroupId("Library", 4);
	}

	/**
	 * Returns -1 when no group has this name and type; the id is read as an int and widened.
	 */
	private long getGroupId(String name, int typeId) {
		long groupId = -1;
		Cursor cursor = db.getDatabase().rawQuery("SELECT"
						+ "   playqueue_id"
						+ " FROM"
						+ "   playqueue"
						+ " WHERE"
						+ "   name = ?"
						+ " AND type_id = ?"
				, new String[] {name, String.valueOf(typeId)});

		if (cursor.moveToFirst()) {
			groupId = cursor.getInt(cursor.getColumnIndex("playqueue_id"));
		}
		cursor.close();

		return groupId;
	}

	/**
	 * Builds a parenthesized subquery that is used as a single column value. It reads the column
	 * from library_audio_format rows that match the outer row's song and artist, ordered by
	 * format_id, or by class and then format_id when sortClass is set. With sdOnly set, only SD
	 * class rows are read. SQLite uses the first row's value.
	 */
	private static String buildSortClause(String column, boolean sdOnly, boolean sortClass) {
		QueryBuilder.QueryBuilderConfig builder = QueryBuilder.builder();
		builder.from("library_audio_format ll")
			.columns(AppUtils.arrayOf(column))
			.addCondition("join", "ll.song_name = l.song_name AND ll.artist_name = l.artist_name", AppUtils.arrayOf(""));

		if (sdOnly) {
			builder
				.addCondition("disableHD", "ll.class = 'SD'", AppUtils.arrayOf(""))
				.orderBy("ll.format_id");

		} else {
			builder.orderBy((sortClass) ? "ll.class, ll.format_id" : "ll.format_id");

		}

		QueryBuilder built = builder.build();

		return Strings.parenthesize(built.buildQuery());
	}

	/**
	 * Needs at least one interval; with none, only the mode flag is set, so a later edit builds
	 * the order.
	 */
	public final void shuffle() {
		PlayQueueNavigator.State state = navigator.state;
		if (state.intervals.length != 0) {
			while (state.seed == 0) state.seed = new Random().nextLong();

			// The last interval's hi plus one is the total item count, for example hi 9 gives 10
			// positions.
			int count = state.intervals[state.intervals.length - 1].hi + 1;

			long seed = state.seed;

			Integer[] order = Strings.range(count);
			// A Random seeded from state.seed makes the same permutation every time, so a kept
			// seed rebuilds the same order.
			Collections.shuffle(Arrays.asList(order), new Random(seed));
			state.order = order;
			state.buildLookup();
			// A negative position (nothing playing) is kept as it is; any other position is mapped
			// into shuffled order.
			state.position = (state.position < 0) ? state.position : state.toShuffledPosition(state.position);
		}

		shuffled = true;
	}

	/**
	 * Maps the position back to queue order and drops the order, lookup and seed. With temp set,
	 * the mode stays on, and the next shuffle() draws a new seed and so a new order.
	 */
	private void unshuffle(boolean temp) {
		PlayQueueNavigator.State state = navigator.state;
		state.position = state.getUnshuffledPosition();

		state.seed = 0;
		state.order = null;
		state.lookup = null;

		if (!temp) shuffled = false;
	}

	public final boolean isShuffled() {
		return navigator.state.isShuffled();
	}

	/**
	 * Switches the mode and persists the result through saveShuffled.
	 */
	public final boolean toggleShuffle() {
		if (shuffled) unshuffle(false);
		else shuffle();

		saveShuffled(shuffled);

		return shuffled;
	}

	/**
	 * Changes only the navigator state; nothing is persisted here.
	 */
	public final boolean toggleRepeat() {
		navigator.state.repeat = !navigator.state.repeat;
		return navigator.state.repeat;
	}

	public final boolean isRepeat() {
		return navigator.state.repeat;
	}

	/**
	 * Steps the flat position back one item at a time, telling the navigator when the group
	 * changes, and stops at the first position whose group is not empty. Returns false when the
	 * state is invalid or nothing earlier qualifies.
	 */
	public final boolean moveToPrevious() {
		boolean moved = false;
		PlayQueueNavigator.State state = navigator.state;
		if (state.isValid()) {
			int group = state.getGroupPosition();
			while (!moved && state.position > 0) {
				int groupBefore = state.getGroupPosition();
				--state.position;
				if (state.getGroupPosition() != group) state.navigator.onGroupChanged();
				if (!(moved = !state.navigator.isCurrentGroupEmpty())) group = groupBefore;
			}
		}

		return moved;
	}

	public final int getCurrentPosition() {
		return navigator.state.getGroupPosition();
	}

	public final boolean isQueueEmpty() {
		return navigator.items.getCount() == 0;
	}

	public final boolean isCurrentItem(int groupPosition, int childPosition) {
		return navigator.isCurrent(groupPosition, childPosition);
	}

	/**
	 * Built on first use when getInstance loads this class, which needs
	 * ControllerRegistry.application to be set by then.
	 */
	private static final class InstanceHolder {
		static final PlayQueueController INSTANCE = new PlayQueueController(ControllerRegistry.application);
	}

	/**
	 * Stores the mode in the model and notifies its listeners.
	 */
	private void saveShuffled(boolean shuffled) {
		AppServices services = getModel();
		services.putBoolean("shuffled", shuffled);
		services.notifyListeners("shuffled", false);
	}

	/**
	 * Fires the navigator listener only when the given group is the one playing.
	 */
	private void notifyCurrent(int groupPosition) {
		if (navigator.state.getGroupPosition() == groupPosition) navigator.listener.notifyChanged();
	}
}
