package net.evvivo.daaper.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.daaper.service.android.DaapMediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The ground the job tests stand on: the app's database as a sync leaves it, and a logged-in share.
 */
public final class LibraryFixture {
	private LibraryFixture() {
	}

	/**
	 * The application the controllers belong to. They are made once per process, with the first
	 * DaaperApplication; a test run starts one per test, so later tests reach theirs this way.
	 */
	public static DaaperApplication controllersApp() {
		DaaperApplication app = (DaaperApplication) RuntimeEnvironment.getApplication();
		// playerController is reached through this test's application, but its database helper
		// holds the first application's context, and that context's application is the one
		// returned.
		return (DaaperApplication) app.playerController.db.getContext().getApplicationContext();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds of wall time, not looper time: background threads need real time to finish.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// Runs what is posted to the main looper, then sleeps so other threads can make
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is read once more after the loop, so false means it still did not hold
		// when time ran out.
		return condition.getAsBoolean();
	}

	/** Android binds the player service to the binder its onBind returns. */
	public static void bindPlayerService(Application app) {
		DaapMediaPlayerService service = Robolectric.setupService(DaapMediaPlayerService.class);
		// Registers the binder for the service's component, so a bindService call for
		// DaapMediaPlayerService connects to this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaapMediaPlayerService.class), service.onBind(null));
	}

	/** The device is on Wi-Fi. */
	public static void connectWifi(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi NetworkInfo is changed; the other network types keep their state.
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
	}

	/** Empties the library and the server list of the app's database. */
	public static void clearLibrary(DaaperApplication app) {
		DaapDatabaseHelper db = app.dataModel.dbHelper;
		// Both deletes run between the helper's open and close.
		db.open();
		db.getWritableDatabase().delete("library", null, null);
		db.getWritableDatabase().delete("daap_server", null, null);
		db.close();
	}

	/**
	 * Adds a share on this machine's port, in view, with database 1, as the server list keeps a
	 * typed-in entry after a sync.
	 */
	public static ServerInfo addServer(DaaperApplication app, int port) {
		ServerInfo server = ServerInfo.builder().setServerId("").setHost("127.0.0.1").setPort(port)
				.setPath("127.0.0.1").setDbVersion(port).setDisplayName("daap").setHidden(true).setVersion(1).server;
		app.dataModel.addServer(server, 1);
		return server;
	}

	/** Logs in to the share through the app's own request, as the server list does. */
	public static void login(DaaperApplication app, ServerInfo server) throws InterruptedException {
		// -1 means no callback yet. The array lets the anonymous callback write the value.
		int[] status = {-1};
		new ServerRequests(app, app.serviceManager).login(server, new ServerRequests.DefaultServerCallback() {
			@Override
			public void onStatusChanged(int state) {
				status[0] = state;
			}
		}, false);
		// The wait ends on the first state reported, whatever it is. If none comes within ten
		// seconds, -1 stays and the assertion fails.
		await(() -> status[0] != -1);
		// Any first state other than 5 fails the test.
		assertEquals(5, status[0]);
	}

	/** The rows of a query on the server's rows in the app's database, columns joined by "|". */
	public static List<String> rows(Context app, String sql, long serverId) {
		// Opened read-only by file path, apart from the app's helper, and closed in finally even
		// if the query throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("daaper").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<>();
		// The query must have exactly one "?", which is bound to serverId.
		try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(serverId) })) {
			while (c.moveToNext()) {
				// String.valueOf and append both write "null" for a null column, so a null value
				// is kept distinct from an empty one.
				StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
				for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
				rows.add(row.toString());
			}
		} finally {
			db.close();
		}
		return rows;
	}

	/** A library row with the columns and initials LibrarySync writes. */
	public static void addSong(SQLiteDatabase db, long serverId, long songId, String artist, String album, String song, int year, int track) {
		ContentValues row = new ContentValues();
		row.put("daap_server_id", serverId);
		row.put("daap_song_id", songId);
		row.put("artist_name", artist);
		row.put("album_name", album);
		row.put("song_name", song);
		row.put("album_artist_name", "");
		row.put("compilation", 0);
		row.put("year", year);
		row.put("format", "MP3");
		row.put("track_number", track);
		row.put("disc_number", 1);
		row.put("size", 8000);
		row.put("bitrate", 32);
		// First letters of artist, album and song, e.g. "Ada Tone", "First Light", "Morning" gives
		// "AFM". An empty name throws here.
		row.put("initial", "" + artist.charAt(0) + album.charAt(0) + song.charAt(0));
		// insertOrThrow makes a constraint failure fail the test instead of returning -1.
		db.insertOrThrow("library", null, row);
	}

	/** The stand-in share's sample folder (stubs/servers/data/daap) as a sync of it writes the library. */
	public static void addSampleSongs(DaaperApplication app, long serverId) {
		DaapDatabaseHelper db = app.dataModel.dbHelper;
		db.open();
		SQLiteDatabase library = db.getWritableDatabase();
		addSong(library, serverId, 1, "Ada Tone", "First Light", "Morning", 2021, 1);
		addSong(library, serverId, 2, "Ada Tone", "First Light", "Noon", 2021, 2);
		addSong(library, serverId, 3, "Ben Sine", "Night Signals", "Dusk", 2022, 1);
		addSong(library, serverId, 4, "Ben Sine", "Night Signals", "Midnight", 2022, 2);
		db.close();
	}

	/**
	 * The sample folder's playlists as a sync of it writes them: the base playlist, one per album
	 * folder and Favourites.m3u.
	 */
	public static void addSamplePlaylists(DaaperApplication app, long serverId) {
		DaapDatabaseHelper db = app.dataModel.dbHelper;
		db.open();
		SQLiteDatabase library = db.getWritableDatabase();
		String[] names = {"daap", "First Light", "Night Signals", "Favourites"};
		// The song ids each playlist holds, in insertion order. The playlist id is p + 1, so
		// "daap" is 1 and "Favourites" is 4, holding "Dusk" and then "Noon".
		int[][] songs = {{1, 2, 3, 4}, {1, 2}, {3, 4}, {3, 2}};
		for (int p = 0; p < names.length; p++) {
			ContentValues playlist = new ContentValues();
			playlist.put("daap_server_id", serverId);
			playlist.put("daap_playlist_id", p + 1);
			playlist.put("name", names[p]);
			// count always equals the number of playlist_item rows written below.
			playlist.put("count", songs[p].length);
			library.insertOrThrow("playlist", null, playlist);
			for (int song : songs[p]) {
				ContentValues item = new ContentValues();
				item.put("daap_playlist_id", p + 1);
				item.put("daap_server_id", serverId);
				item.put("daap_song_id", song);
				library.insertOrThrow("playlist_item", null, item);
			}
		}
		db.close();
	}

	/** Queues a list's songs, all selected, as its song selection does. */
	public static void queue(DaaperApplication app, int type, String list, String title) {
		TrackListAdapter songs = new TrackListAdapter(app, new String[]{list}, null, type);
		// Passes the adapter's query, selected ids and select-all flag unchanged.
		app.playerController.addGroup(type, title, songs.listDelegate.queryParams, songs.selectedIds, songs.selectAll);
	}
}
