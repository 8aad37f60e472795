/*
 * Keeps an album table in its own database, built from the library rows of the attached daaper
 * database. SchemaHelper.rebuild drops, recreates and fills it, and the base class first records
 * the in-view servers in daap_server_status, which limits the rows that are grouped. A refresh
 * only flips the online flags.
 */
package net.evvivo.daaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.evvivo.lib.android.AppUtils;

public final class AlbumHelper extends DaaperBaseHelper {

	public AlbumHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory) {
		super(context, "album", cursorFactory);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		final String sql = "CREATE TABLE album ("
				+ " album_name  TEXT NOT NULL COLLATE NOCASE ,"
				+ " year  INTEGER NOT NULL DEFAULT 0,"
				+ " artist_name  TEXT NOT NULL COLLATE NOCASE ,"
				+ " song_count  INTEGER DEFAULT 0,"
				+ " queued   DEFAULT 0,"
				+ " initial  TEXT NOT NULL COLLATE NOCASE ,"
				+ " online  INTEGER NOT NULL DEFAULT 0,"
				+ " PRIMARY KEY (album_name ASC, year ASC, artist_name)"
				+ " );"
				+ "  CREATE INDEX album_initial_idx ON album (initial ASC);";
		AppUtils.executeSqlScript(db, sql);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the default branch exists, so every old version is handled alike: a rise of the
		// LibraryHelper.VERSION that all helpers share empties the tables, and the next rebuild
		// fills them again.
		switch (oldVersion) {
		default:
			if (newVersion > oldVersion) {
				dropTables(db);
				onCreate(db);
			}
		}
	}

	@Override
	protected final void dropTables(SQLiteDatabase db) {
		super.dropTables(db);
		db.execSQL("DROP TABLE IF EXISTS album");
	}

	@Override
	protected final void populate(SQLiteDatabase db) {
		// Must run first: it fills daap_server_status, which the IN filter below reads, so with
		// the order swapped nothing would be inserted.
		super.populate(db);
		// The artist is album_artist_name when it is set. Otherwise it is 'Various Artists' when
		// the group is a compilation or holds more than one distinct artist, and otherwise the
		// single artist. Example: two tracks by different artists with an empty album_artist_name
		// and compilation 0 give 'Various Artists'. song_count counts distinct
		// track-number-plus-title strings, so the same track held by two servers counts once.
		// initial takes the second character of library.initial.
		final String sql = "INSERT INTO album (album_name, year, artist_name, song_count, initial, online) "
				+ "SELECT "
				+ "  album_name, year, "
				+ "  CASE "
				+ "     WHEN album_artist_name != '' THEN album_artist_name "
				+ "    WHEN compilation = 1 OR count(DISTINCT artist_name) > 1 THEN 'Various Artists' "
				+ "  ELSE artist_name "
				+ "  END AS artist_name, "
				+ "  count(DISTINCT track_number||song_name) AS song_count, "
				+ "  substr(initial, 2, 1), "
				+ "  1 "
				+ "FROM daaper.library WHERE "
				+ "  daap_server_id IN ( "
				+ "    SELECT "
				+ "      daap_server_id "
				+ "    FROM "
				+ "      daap_server_status "
				+ "  ) "
				+ " GROUP BY "
				+ "   album_name, album_artist_name, year";
		db.execSQL(sql);
	}

	@Override
	protected final void updateOnline(SQLiteDatabase db, boolean first) {
		String sql;
		sql = "UPDATE album "
				+ "    SET online = %d "
				+ " WHERE album.online     = %d "
				+ "   AND %s ( "
				+ "    SELECT 1 "
				+ "      FROM daaper.library l "
				+ "     WHERE album.album_name = l.album_name "
				+ "       AND l.daap_server_id IN ( "
				+ "        SELECT daap_server_id "
				+ "          FROM daaper.daap_server "
				+ "         WHERE online           = 1 "
				+ "           AND authenticated    = 1 "
				+ "           ) "
				+ "       )";
		// With first true this sets online to 1 for offline albums that now have a match. With
		// false it sets online to 0 for online albums that have none. Only album_name is compared,
		// so any album of the same name on an online, authenticated server counts.
		sql = SqlTemplates.formatExistsClause(sql, first);
		db.execSQL(sql);
	}
}
