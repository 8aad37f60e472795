/*
 * Checks the schema of each database by listing the names in its sqlite_master, then fills the
 * main database through LibraryFixture and rebuilds each index database with its SchemaHelper.
 * hasChangedServers is what the tests watch: it is true before a rebuild and false right after it.
 * It turns true again once a server comes into view or the stored version falls behind
 * LibraryHelper.VERSION. The library counts from LibraryStatsController show which songs the
 * rebuild took in.
 */
package net.evvivo.daaper.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.controller.LibraryStatsController;
import net.evvivo.daaper.model.AlbumAdapter;
import net.evvivo.daaper.model.ArtistAdapter;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.model.SongIndexAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's databases as its helpers create them, and a synced library rebuilt into the index
// databases the way the server list does after a sync.
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
	private final DaaperApplication app = (DaaperApplication) RuntimeEnvironment.getApplication();

	/**
	 * Opens the helper, collects the names of one object type and closes the helper again. The
	 * TreeSet sorts the names, so the joined string is alphabetical whatever order the tables were
	 * created in.
	 */
	private static String schema(DaapDatabaseHelper handle, String type) {
		handle.open();
		// SQLite's own tables and Android's android_metadata table are left out, so only the app's
		// objects are compared.
		Cursor c = handle.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", new String[]{type});
		TreeSet<String> names = new TreeSet<>();
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		handle.close();
		return String.join(" ", names);
	}

	@Test
	public void createsTheDatabasesWithTheirTablesTriggersAndView() {
		DaapDatabaseHelper daaper = app.dataModel.dbHelper;
		assertEquals("audio_format daap_server library playlist playlist_item playqueue playqueue_item", schema(daaper, "table"));
		assertEquals("playlist_item_cascade_delete playqueue_item_cascade_delete", schema(daaper, "trigger"));
		assertEquals("library_audio_format", schema(daaper, "view"));

		// It is opened read-only without the create flag, so the test fails unless the credential
		// database file already exists.
		SQLiteDatabase credential = SQLiteDatabase.openDatabase(app.getDatabasePath("credential").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = credential.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'daap_server_credential'", null);
		assertEquals(1, c.getCount());
		c.close();
		credential.close();

		// Each index helper keeps a daap_server_status table beside its own index table.
		CacheContextWrapper context = new CacheContextWrapper(app);
		assertEquals("album daap_server_status", schema(new AlbumAdapter.AlbumHelper(context), "table"));
		assertEquals("artist daap_server_status", schema(new ArtistAdapter.ArtistHelper(context), "table"));
		assertEquals("daap_server_status song", schema(new SongIndexAdapter.SongDatabase(context), "table"));
	}

	@Test
	public void rebuildsTheSyncedLibraryOfServersInViewIntoTheIndexDatabases() {
		LibraryFixture.addSampleSongs(app, LibraryFixture.addServer(app, 3689).lastSeen);
		// The second server is taken out of view before its song goes in, so the library holds 5
		// rows: 4 from the server in view and 1 from the hidden one.
		ServerInfo hidden = LibraryFixture.addServer(app, 3690);
		app.dataModel.setInView(hidden, false);
		DaapDatabaseHelper daaper = app.dataModel.dbHelper;
		daaper.open();
		LibraryFixture.addSong(daaper.getWritableDatabase(), hidden.lastSeen, 1, "Cy Saw", "Hidden Tracks", "Unseen", 2020, 1);
		daaper.close();

		CacheContextWrapper context = new CacheContextWrapper(app);
		List<DaapDatabaseHelper> indexes = Arrays.asList(new SongIndexAdapter.SongDatabase(context),
				new AlbumAdapter.AlbumHelper(context), new ArtistAdapter.ArtistHelper(context));
		for (DaapDatabaseHelper index : indexes) {
			index.open();
			// An index never built from the current servers reports a change; the rebuild records
			// those servers and the report clears.
			assertTrue(index.hasChangedServers(index.getDatabase()));
			((SchemaHelper) index.helper).rebuild(index.getWritableDatabase());
			assertFalse(index.hasChangedServers(index.getDatabase()));
			index.close();
		}

		// The 4 sample songs plus Unseen make 5 library rows, all of them distinct. Only the 4
		// songs in view count as online, and Cy Saw and Hidden Tracks are left out, which leaves
		// Ada Tone, Ben Sine and the two sample albums.
		LibraryStatsController.LibraryCounts counts = new LibraryStatsController(app).getCounts();
		assertEquals(5, counts.librarySongs);
		assertEquals(5, counts.distinctSongs);
		assertEquals(4, counts.onlineSongs);
		assertEquals(2, counts.artists);
		assertEquals(2, counts.albums);

		// a server coming into view changes what the indexes were built from
		app.dataModel.setInView(hidden, true);
		// Only the song index is checked again; it is first in the list.
		DaapDatabaseHelper songs = indexes.get(0);
		songs.open();
		assertTrue(songs.hasChangedServers(songs.getDatabase()));
		songs.close();
	}

	@Test
	public void anUpgradeEmptiesTheIndexDatabasesForTheNextRebuild() {
		LibraryFixture.addSampleSongs(app, LibraryFixture.addServer(app, 3689).lastSeen);
		CacheContextWrapper context = new CacheContextWrapper(app);
		for (DaapDatabaseHelper index : Arrays.asList(new SongIndexAdapter.SongDatabase(context),
				new AlbumAdapter.AlbumHelper(context), new ArtistAdapter.ArtistHelper(context))) {
			index.open();
			((SchemaHelper) index.helper).rebuild(index.getWritableDatabase());
			// the index as the app's previous version left it
			index.getWritableDatabase().setVersion(LibraryHelper.VERSION - 1);
			index.close();
			// Reopening at the older version makes the helper run its upgrade, which leaves the
			// index to be rebuilt, so the change shows again.
			index.open();
			assertTrue(index.hasChangedServers(index.getDatabase()));
			index.close();
		}
	}
}
