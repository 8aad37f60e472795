/*
 * Owns the main daaper database: known DAAP servers, each server's song library, playlists, local
 * play queues, and a table of audio formats with a quality class. onCreate builds it in a fixed
 * order: tables, then indices on them, then the format rows, then a view over library,
 * audio_format and daap_server. onUpgrade applies stepwise changes for older versions. VERSION is
 * also the version every other helper opens with. updatePlayqueueItems points queued songs at
 * whichever online server holds the preferred copy.
 */
package net.evvivo.daaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;

public final class LibraryHelper extends SQLiteOpenHelper {

	public LibraryHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory) {
		super(context, "daaper", cursorFactory, VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Indices, format rows and the view all use tables from currentSchema, so it runs first.
		currentSchema(db);
		indices(db);
		inserts(db);
		views(db);
	}

	private final void currentSchema(SQLiteDatabase db) {
		// daap_server_id is AUTOINCREMENT, so the id of a deleted server is not handed out again,
		// which matters because daap_server_status and daap_server_credential store these ids.
		// password_required is already part of this definition, so a freshly created database
		// needs no version-14 step.
		final String serverTableSql =
				"CREATE TABLE IF NOT EXISTS daap_server ("
						+ "daap_server_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "home_network TEXT, "
						+ "host_name TEXT NOT NULL, "
						+ "port INTEGER NOT NULL, "
						+ "external_host_name TEXT, "
						+ "external_port INTEGER, "
						+ "display_name TEXT, "
						+ "database_id INTEGER, "
						+ "authenticated INTEGER NOT NULL DEFAULT 0, "
						+ "session_id INTEGER, "
						+ "online INTEGER NOT NULL DEFAULT 0, "
						+ "in_view INTEGER NOT NULL DEFAULT 0, "
						+ "update_found INTEGER NOT NULL DEFAULT 0, "
						+ "invalid_password INTEGER NOT NULL DEFAULT 0, "
						+ "sync_disabled INTEGER NOT NULL DEFAULT 0, "
						+ "shared INTEGER NOT NULL DEFAULT 0, "
						+ "expiration INTEGER NOT NULL DEFAULT 0, "
						+ "last_modified INTEGER NOT NULL DEFAULT 0, "
						+ "password_required INTEGER NOT NULL DEFAULT 0"
						+ ");  "
		;
		// Unlike daap_server, these tables are created without IF NOT EXISTS, so the script
		// succeeds only on a database that lacks them. NOCASE text columns make the helpers' name
		// comparisons ignore ASCII case. library keeps one row per song id per server, and
		// playqueue_item allows one title, artist and album combination per queue. The two
		// triggers delete a removed queue's or playlist's items. Inside their bodies the semicolon
		// is written as backslash-semicolon, set apart from the bare semicolons that end top-level
		// statements.
		final String libraryTablesSql =
				"CREATE TABLE library ("
						+ " daap_server_id  INTEGER NOT NULL,"
						+ " daap_song_id  INTEGER NOT NULL,"
						+ " artist_name  TEXT NOT NULL COLLATE NOCASE  DEFAULT '',"
						+ " album_name  TEXT NOT NULL COLLATE NOCASE  DEFAULT '',"
						+ " song_name  TEXT NOT NULL COLLATE NOCASE  DEFAULT '',"
						+ " album_artist_name  TEXT NOT NULL COLLATE NOCASE  DEFAULT '',"
						+ " compilation  INTEGER NOT NULL DEFAULT 0,"
						+ " disc_number  INTEGER,"
						+ " track_number  INTEGER,"
						+ " year  INTEGER,"
						+ " genre  TEXT,"
						+ " user_rating  INTEGER,"
						+ " format  TEXT,"
						+ " duration  INTEGER,"
						+ " size  INTEGER,"
						+ " bitrate  INTEGER,"
						+ " initial  TEXT NOT NULL COLLATE NOCASE,"
						+ " PRIMARY KEY (daap_server_id ASC, daap_song_id ASC)"
						+ " );"
						+ "  CREATE TABLE playlist ("
						+ " daap_server_id  INTEGER NOT NULL,"
						+ " daap_playlist_id  INTEGER NOT NULL,"
						+ " name  TEXT NOT NULL,"
						+ " count  INTEGER NOT NULL,"
						+ " PRIMARY KEY (daap_server_id ASC, daap_playlist_id)"
						+ " );"
						+ "  CREATE TABLE playlist_item ("
						+ " daap_playlist_id  INTEGER NOT NULL,"
						+ " daap_server_id  INTEGER NOT NULL,"
						+ " daap_song_id  INTEGER NOT NULL"
						+ " );"
						+ "  CREATE TABLE playqueue ("
						+ " playqueue_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
						+ " type_id  INTEGER NOT NULL,"
						+ " name  TEXT NOT NULL"
						+ " );"
						+ "  CREATE TABLE playqueue_item ("
						+ "\n"
						+ "playqueue_item_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
						+ "\n"
						+ "playqueue_id  INTEGER NOT NULL,"
						+ "\n"
						+ "daap_server_id  INTEGER,"
						+ "\n"
						+ "daap_song_id  INTEGER,"
						+ "\n"
						+ "song_name  TEXT NOT NULL COLLATE NOCASE,"
						+ "\n"
						+ "artist_name  TEXT NOT NULL COLLATE NOCASE,"
						+ "\n"
						+ "album_name  TEXT NOT NULL COLLATE NOCASE,"
						+ "\n"
						+ "year  INTEGER NOT NULL DEFAULT 0,"
						+ "\n"
						+ "disc_number  INTEGER,"
						+ "\n"
						+ "track_number  INTEGER,"
						+ "\n"
						+ "size  INTEGER,"
						+ "\n"
						+ "album_artist_name  TEXT COLLATE NOCASE,"
						+ "\n"
						+ "compilation  INTEGER,"
						+ "\n"
						+ "format  TEXT,"
						+ "\n"
						+ "bitrate  INTEGER,"
						+ "\n"
						+ "user_rating  INTEGER,"
						+ "\n"
						+ "UNIQUE (playqueue_id ASC, song_name ASC, artist_name ASC, album_name ASC)"
						+ "\n"
						+ ");"
						+ " CREATE TABLE audio_format ("
						+ "  format_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
						+ "  format TEXT NOT NULL, "
						+ "  class TEXT NOT NULL);"
						+ " CREATE INDEX playlist_item_daap_server_id_daap_playlist_id_idx "
						+ " ON playlist_item (daap_server_id ASC, daap_playlist_id ASC);"
						+ "CREATE TRIGGER playqueue_item_cascade_delete AFTER DELETE ON playqueue "
						+ "BEGIN "
						+ "  DELETE FROM playqueue_item WHERE playqueue_id = OLD.playqueue_id\\; "
						+ "END;"
						+ "CREATE TRIGGER playlist_item_cascade_delete AFTER DELETE ON playlist "
						+ "BEGIN "
						+ "  DELETE FROM "
						+ "     playlist_item "
						+ "   WHERE "
						+ "     daap_server_id = OLD.daap_server_id "
						+ "   AND daap_playlist_id = OLD.daap_playlist_id\\; "
						+ "END"
		;
		// The two scripts are concatenated. serverTableSql ends with ";" so that the statement boundary
		// survives the join.
		AppUtils.executeSqlScript(db, serverTableSql + libraryTablesSql);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Strings.format("onUpgrade: oldVersion: %d newVersion: %d", Integer.valueOf(oldVersion), Integer.valueOf(newVersion));
		// The steps add up: an upgrade from 13 to 15 runs both, first dropping the old index and
		// then adding password_required. A further step goes after these with the same kind of
		// guard, and VERSION is raised to match.
		if (oldVersion <= 13 && newVersion > 13) {
			db.execSQL("DROP INDEX IF EXISTS homenet_host_hostport_uq");
		}
		// The guard keeps the column from being added to databases created at 15, which already
		// have it from currentSchema.
		if (oldVersion <= 14 && newVersion > 14) {
			final String sql = "ALTER TABLE daap_server ADD COLUMN "
					+ "password_required INTEGER NOT NULL DEFAULT 0";
			db.execSQL(sql);
		}
	}

	private final void views(SQLiteDatabase db) {
		// Inner joins leave out library rows whose format has no audio_format entry and rows of
		// servers whose in_view is not 1. Neither format column declares a collation, so format
		// matching is case-sensitive: 'mp3' would not match 'MP3'.
		AppUtils.executeSqlScript(db, ""
				+ "CREATE VIEW \"library_audio_format\" AS SELECT\n"
				+ "  library.daap_server_id,\n"
				+ "  library.daap_song_id,\n"
				+ "  library.artist_name,\n"
				+ "  library.album_name,\n"
				+ "  library.song_name,\n"
				+ "  library.year,\n"
				+ "  library.disc_number,\n"
				+ "  library.track_number,\n"
				+ "  library.size,\n"
				+ "  library.album_artist_name,\n"
				+ "  library.compilation,\n"
				+ "  library.format,\n"
				+ "  library.bitrate,\n"
				+ "  library.user_rating,\n"
				+ "  audio_format.format_id,\n"
				+ "  audio_format.class\n"
				+ "FROM\n"
				+ "  library,\n"
				+ "  audio_format,\n"
				+ "  daap_server\n"
				+ "WHERE\n"
				+ "  library.format = audio_format.format\n"
				+ "AND library.daap_server_id = daap_server.daap_server_id\n"
				+ "AND daap_server.in_view = 1");
	}

	private final void inserts(SQLiteDatabase db) {
		// Ids are explicit because updatePlayqueueItems ranks candidates by format_id, so MP3 (1)
		// is preferred to OGG (2) and M4A (3). The class drives the SD filter and HD ordering
		// there, and the hd count in SongHelper.
		AppUtils.executeSqlScript(db, ""
				+ "INSERT INTO audio_format VALUES (1, 'MP3', 'SD');\n"
				+ "INSERT INTO audio_format VALUES (2, 'OGG', 'SD');\n"
				+ "INSERT INTO audio_format VALUES (3, 'M4A', 'SD');\n"
				+ "INSERT INTO audio_format VALUES (4, 'FLAC', 'HD');\n"
				+ "INSERT INTO audio_format VALUES (5, 'WAV', 'HD');");
	}

	private final void indices(SQLiteDatabase db) {
		// The first two serve lookups that start from a server id plus an album or artist name.
		// The third leads with song_name, artist_name and album_name, the columns the play-queue
		// matching compares.
		AppUtils.executeSqlScript(db, ""
				+ "CREATE INDEX library_daap_server_id_album_name_idx "
				+ " ON library (daap_server_id ASC, album_name ASC);"
				+ "CREATE INDEX library_daap_server_id_artist_name_idx "
				+ " ON library (daap_server_id ASC, artist_name ASC);"
				+ "CREATE INDEX library_song_name_artist_name_album_name_format_idx "
				+ " ON library (song_name ASC, artist_name ASC, album_name ASC, format ASC);"
		);
	}

	public static void analyze(SQLiteDatabase db) {
		// ANALYZE gathers table and index statistics that SQLite's query planner uses when
		// choosing among these indices.
		db.execSQL("ANALYZE");
	}

	// Re-matches every queued item against the library of the online servers
	// and copies the best matching entry's server, song id and metadata.
	public static void updatePlayqueueItems(SQLiteDatabase db, boolean sd, boolean hd) {
		// All ten subqueries share one WHERE and ORDER BY, and a scalar subquery yields only its
		// first row, so the ordering decides which library copy supplies each column. An item with
		// no match on an online server gets NULL in every column set here, including
		// daap_server_id and daap_song_id. song_name, artist_name, album_name and year are only
		// read. A library row with a NULL year never matches, since = with NULL is not true.
		String template
				= "UPDATE playqueue_item\n"
				+ "SET daap_server_id = (\n"
				+ "  SELECT\n"
				+ "    l.daap_server_id\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n daap_song_id = (\n"
				+ "  SELECT\n"
				+ "    l.daap_song_id\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "disc_number = (\n"
				+ "  SELECT\n"
				+ "    l.disc_number\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "track_number = (\n"
				+ "  SELECT\n"
				+ "    l.track_number\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "size = (\n"
				+ "  SELECT\n"
				+ "    l.size\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "album_artist_name = (\n"
				+ "  SELECT\n"
				+ "    l.album_artist_name\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "compilation = (\n"
				+ "  SELECT\n"
				+ "    l.compilation\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "format = (\n"
				+ "  SELECT\n"
				+ "    l.format\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "bitrate = (\n"
				+ "  SELECT\n"
				+ "    l.bitrate\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ "),\n"
				+ "user_rating = (\n"
				+ "  SELECT\n"
				+ "    l.user_rating\n"
				+ "  FROM\n"
				+ "    library l,\n"
				+ "    daap_server ds,\n"
				+ "    audio_format af\n"
				+ "  WHERE\n"
				+ "    l.format = af.format\n"
				+ "  AND l.daap_server_id = ds.daap_server_id\n"
				+ "  AND ds.online = 1\n"
				+ "  AND l.song_name = playqueue_item.song_name\n"
				+ "  AND l.artist_name = playqueue_item.artist_name\n"
				+ "  AND l.album_name = playqueue_item.album_name\n"
				+ "  AND l.year = playqueue_item.year\n"
				+ "  %1$s\n"
				+ "  ORDER BY\n"
				+ "  %2$s\n"
				+ ");";
		// sd limits candidates to SD-class formats and takes precedence over hd.
		String where = sd ? "AND af.class = 'SD'" : "";
		// Trace: sd true orders by af.format_id, so MP3 (1) wins over OGG and M4A. sd false with
		// hd true orders by class first, and 'HD' sorts before 'SD', so FLAC (4) wins, then WAV
		// (5), then MP3. With both false every class is allowed but order is by id, so MP3 is
		// preferred to FLAC.
		String order = sd ? "af.format_id" : hd ? "af.class, af.format_id" : "af.format_id";
		// %1$s and %2$s are positional, so each filler is reused in all ten subqueries. The
		// template must therefore hold no other % sign.
		String sql = String.format(template, where, order);
		AppUtils.executeSqlScript(db, sql);
	}

	/**
	 * SchemaHelper and CredentialHelper open their databases with this value, so raising it runs
	 * onUpgrade in every helper. AlbumHelper, ArtistHelper and SongHelper then drop and recreate
	 * their tables empty.
	 */
	public static final int VERSION = 15;
}
