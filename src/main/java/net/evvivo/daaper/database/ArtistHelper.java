/*
 * Keeps an artist table in its own database, one row per artist name found in the daaper library
 * rows of the servers listed in daap_server_status. Rebuild and refresh follow the same path as in
 * AlbumHelper, and the online check matches on artist_name alone.
 */
package net.evvivo.daaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.evvivo.lib.android.AppUtils;

public final class ArtistHelper extends DaaperBaseHelper {

	public ArtistHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory) {
		super(context, "artist", cursorFactory);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		final String sql = "CREATE TABLE artist ( "
				+ "artist_name  TEXT NOT NULL COLLATE NOCASE, "
				+ "song_count  INTEGER NOT NULL DEFAULT 0, "
				+ "queued  INTEGER NOT NULL DEFAULT 0, "
				+ "initial  TEXT NOT NULL COLLATE NOCASE, "
				+ "online  INTEGER NOT NULL  DEFAULT 0, "
				+ "PRIMARY KEY (artist_name ASC)"
				+ " );"
				+ "  CREATE INDEX artist_initial_idx ON artist (initial ASC);";
		AppUtils.executeSqlScript(db, sql);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Same scheme as AlbumHelper: a VERSION bump empties the table for the next rebuild.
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
		db.execSQL("DROP TABLE IF EXISTS artist");
	}

	@Override
	protected final void populate(SQLiteDatabase db) {
		// Runs first so that daap_server_status is filled before the IN filter below reads it.
		super.populate(db);
		// count(*) counts library rows, so one song held by two listed servers adds 2. Grouping
		// follows the NOCASE collation, so names that differ only in ASCII case form one row.
		// initial takes the first character of library.initial.
		final String sql = "INSERT INTO artist (artist_name, song_count, initial, online) "
				+ "SELECT "
				+ "  artist_name, "
				+ "  count(*) AS song_count, "
				+ "  substr(initial, 1, 1), "
				+ "  1 "
				+ "FROM "
				+ "  daaper.library "
				+ "WHERE "
				+ "  daap_server_id IN ( "
				+ "    SELECT "
				+ "      daap_server_id "
				+ "    FROM "
				+ "      daap_server_status "
				+ "  ) "
				+ "GROUP BY "
				+ "  artist_name";
		db.execSQL(sql);
	}

	@Override
	protected final void updateOnline(SQLiteDatabase db, boolean first) {
		String sql;
		sql = "UPDATE artist "
				+ "    SET online = %d "
				+ " WHERE artist.online      = %d "
				+ "   AND %s ( "
				+ "    SELECT 1 "
				+ "      FROM daaper.library l "
				+ "     WHERE artist.artist_name = l.artist_name "
				+ "       AND l.daap_server_id IN ( "
				+ "        SELECT daap_server_id "
				+ "          FROM daaper.daap_server "
				+ "         WHERE online             = 1 "
				+ "           AND authenticated      = 1 "
				+ "           ) "
				+ "       )";
		// With first true, offline artists become online when an online, authenticated server has
		// a track by them. With false, online artists become offline when no such server has one.
		sql = SqlTemplates.formatExistsClause(sql, first);
		db.execSQL(sql);
	}
}
