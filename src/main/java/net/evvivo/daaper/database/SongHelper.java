/*
 * Keeps a song table in its own database, one row per title and artist across the library rows of
 * servers in daap_server_status. Each row records how many distinct albums hold the song, how many
 * HD-class copies exist, and whether a queue with type_id 4 contains it. Rebuild and refresh run
 * through SchemaHelper as in AlbumHelper, and the online check compares both title and artist.
 */
package net.evvivo.daaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.evvivo.lib.android.AppUtils;

public final class SongHelper extends DaaperBaseHelper {

	public SongHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory) {
		super(context, "song", cursorFactory);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		final String sql = "CREATE TABLE song ("
				+ " song_name TEXT NOT NULL COLLATE NOCASE,"
				+ " artist_name TEXT NOT NULL COLLATE NOCASE,"
				+ " count INTEGER  NOT NULL  DEFAULT (0),"
				+ " hd  INTEGER NOT NULL DEFAULT (0),"
				+ " queued INTEGER  NOT NULL  DEFAULT (0),"
				+ " initial  TEXT NOT NULL COLLATE NOCASE,"
				+ " online INTEGER NOT NULL  DEFAULT (0)"
				+ ");"
				+ " CREATE INDEX song_initial_idx ON song (initial ASC);";
		AppUtils.executeSqlScript(db, sql);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Same scheme as the other helpers: a VERSION bump leaves an empty table for the next
		// rebuild.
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
		db.execSQL("DROP TABLE IF EXISTS song");
	}

	@Override
	protected final void populate(SQLiteDatabase db) {
		// Runs first so that daap_server_status is filled before the IN filter reads it. The song
		// table has no primary key, so rebuild's drop before this insert is what keeps pairs from
		// doubling.
		super.populate(db);
		db.execSQL(insertSongSql);
	}

	@Override
	protected final void updateOnline(SQLiteDatabase db, boolean first) {
		String sql;
		sql = "UPDATE song "
				+ "    SET online = %d "
				+ " WHERE song.online      = %d "
				+ "   AND %s ( "
				+ "    SELECT 1 "
				+ "      FROM daaper.library l "
				+ "     WHERE song.song_name   = l.song_name "
				+ "       AND song.artist_name = l.artist_name "
				+ "       AND l.daap_server_id IN ( "
				+ "        SELECT daap_server_id "
				+ "          FROM daaper.daap_server "
				+ "         WHERE online           = 1 "
				+ "           AND authenticated    = 1 "
				+ "           ) "
				+ "       )";
		sql = SqlTemplates.formatExistsClause(sql, first);
		db.execSQL(sql);
	}

	/**
	 * replaceAll turns every MAIN_DB into the daaper alias, so library and playqueue tables are
	 * read from the attached database. The hd subquery has no server filter and counts HD rows of
	 * the pair on every server. Example: a title by one artist on two albums, one copy stored as
	 * FLAC, gives count 2 and hd 1. initial takes the third character of library.initial.
	 */
	private static final String insertSongSql
			= ("INSERT INTO song (song_name, artist_name, count, hd, initial, queued, online)\n"
			+ "SELECT\n"
			+ "  l.song_name,\n"
			+ "  l.artist_name,\n"
			+ "  count(DISTINCT l.album_name),\n"
			+ "  (\n"
			+ "    SELECT\n"
			+ "      count(*)\n"
			+ "    FROM\n"
			+ "      daaper.library ll,\n"
			+ "      daaper.audio_format af\n"
			+ "    WHERE\n"
			+ "      ll.song_name = l.song_name\n"
			+ "    AND ll.artist_name = l.artist_name\n"
			+ "    AND ll.format = af.format\n"
			+ "    AND af.class = 'HD'\n"
			+ "  ) AS hd,\n"
			+ "  substr(l.initial, 3, 1),\n"
			+ "  CASE\n"
			+ "WHEN (\n"
			+ "  SELECT\n"
			+ "    count(*)\n"
			+ "  FROM\n"
			+ "    MAIN_DB.playqueue p, MAIN_DB.playqueue_item pi\n"
			+ "  WHERE\n"
			+ "    p.type_id = 4\n"
			+ "  AND p.playqueue_id = pi.playqueue_id\n"
			+ "  AND pi.song_name = l.song_name\n"
			+ "  AND pi.artist_name = l.artist_name\n"
			+ ") != 0 THEN\n"
			+ "  1\n"
			+ "ELSE\n"
			+ "  0\n"
			+ "END AS queued,\n"
			+ " 1\n"
			+ "FROM\n"
			+ "  MAIN_DB.library l\n"
			+ "WHERE\n"
			+ "  l.daap_server_id IN (\n"
			+ "    SELECT\n"
			+ "      daap_server_id\n"
			+ "    FROM\n"
			+ "      daap_server_status\n"
			+ "  )\n"
			+ "GROUP BY\n"
			+ "  l.song_name,\n"
			+ "  l.artist_name;")
			.replaceAll("MAIN_DB", "daaper");
}
