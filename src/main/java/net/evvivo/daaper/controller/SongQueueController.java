/*
 * Keeps the queued flag on rows of the song table in step with the play queue. Each change is
 * announced by writing the dbSong key in the model and notifying. One lazily built instance,
 * created through a holder class on the first getInstance call, owns the database helper, and each
 * method opens the helper, does its work and closes it. Songs are matched by song name plus artist
 * name, and the announcement carries a rowid, or -1 for changes that may touch many rows.
 */
package net.evvivo.daaper.controller;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.SongIndexAdapter;

public class SongQueueController extends DaaperController {
	private static final String TAG = SongQueueController.class.getSimpleName();

	private final SongIndexAdapter.SongDatabase dbHelper;

	private SongQueueController(DaaperApplication application) {
		super(application);
		dbHelper = new SongIndexAdapter.SongDatabase(new CacheContextWrapper(application));
	}

	public static SongQueueController getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static final class InstanceHolder {
		@SuppressLint("StaticFieldLeak")
		static final SongQueueController INSTANCE = new SongQueueController(ControllerRegistry.application);
	}

	public final void queueSong(String songName, String artistName, boolean clearAll) {
		long songId;
		dbHelper.open();
		SQLiteDatabase db = dbHelper.getDatabase();
		SQLiteStatement statement = db.compileStatement("select count(*) from song where song_name = ? and artist_name = ?");
		statement.bindString(1, songName);
		statement.bindString(2, artistName);
		// Counting first avoids simpleQueryForLong on an empty result, which throws
		// SQLiteDoneException. When there is no match, songId stays 0.
		if(statement.simpleQueryForLong() != 0) {
			statement = db.compileStatement("select rowid from song where song_name = ? and artist_name = ?");
			statement.bindString(1, songName);
			statement.bindString(2, artistName);
			songId = statement.simpleQueryForLong();
		} else {
			songId = 0;
		}
		statement.close();
		dbHelper.close();
		// A song that is not in the song table is ignored.
		if(songId != 0) {
			// clearAll is passed on as the new queued value, so true sets the flag and false
			// clears it. The clearing path is skipped while the song appears more than once in
			// playqueue type 4, for example after being queued twice.
			if(!clearAll) {
				PlayQueueController playQueue = getApplication().playerController;
				playQueue.db.open();
				SQLiteStatement queueSongExists = playQueue.db.getDatabase().compileStatement("select count(*) from playqueue p, playqueue_item pi where p.playqueue_id = pi.playqueue_id and p.type_id = 4 and pi.song_name = ? and pi.artist_name = ?");
				queueSongExists.bindString(1, songName);
				queueSongExists.bindString(2, artistName);
				long queueCount = queueSongExists.simpleQueryForLong();
				queueSongExists.close();
				playQueue.db.close();
				if(queueCount > 1) {
					return;
				}
			}
			setQueued(songId, clearAll);
		}
	}

	public final void markSongsQueued(String[][] songs) {
		ContentValues values = new ContentValues(1);
		values.put("queued", Integer.valueOf(1));

		dbHelper.open();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One transaction covers all updates; if any update throws, endTransaction in the finally
		// block rolls them all back. Each entry must hold the song name then the artist name,
		// matching the two placeholders.
		db.beginTransaction();
		try {
			for(String[] song : songs) {
				db.update("song", values, "song_name = ? AND artist_name = ?", song);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		AppServices bundle = getModel();
		// Publishes -1 instead of a rowid because the batch may touch many rows.
		bundle.putLong("dbSong", Long.valueOf(-1L));
		bundle.notifyKeep("dbSong");

		dbHelper.close();
	}

	public final void setQueued(long songId, boolean queued) {
		ContentValues values = new ContentValues(1);
		values.put("queued", Integer.valueOf(queued? 1 : 0));
		dbHelper.open();
		// A rowid with no matching row updates nothing, but the notification below is still sent.
		dbHelper.getWritableDatabase().update("song", values, "rowid = ?", new String[] {Long.toString(songId)});

		AppServices bundle = getModel();
		bundle.putLong("dbSong", Long.valueOf(songId));
		bundle.notifyKeep("dbSong");

		dbHelper.close();
	}

	public final void clearQueued() {
		dbHelper.open();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put("queued", Integer.valueOf(0));
		// Only rows currently flagged are rewritten.
		db.update("song", values, "queued = 1", null);

		AppServices bundle = getModel();
		bundle.putLong("dbSong", Long.valueOf(-1L));
		bundle.notifyKeep("dbSong");

		dbHelper.close();
	}
}
