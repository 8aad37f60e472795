package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckedTextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Updating a server's library from the list: row menu, update queue, progress dialog, throttle. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest {

	private static final String SONGS = "select daap_song_id, song_name, duration from library where daap_server_id = ? order by daap_song_id";
	private static final String ROWS = "select rowid from library where daap_server_id = ? order by daap_song_id";
	private static final List<String> SHARED_SONGS = List.of("1|Morning|2063", "2|Noon|2063", "3|Dusk|3056", "4|Midnight|2063");

	private ServerListScreen screen;
	private ServerInfo server;
	private DaapServerListActivity list;

	@After
	public void close() throws Exception {
		screen.share.release();
		screen.close();
	}

	/**
	 * Opens the list on the share, logged in; with an old library, one holding a song of another
	 * day (1, "Mourning"), one gone since (9) and a playlist gone since.
	 */
	private void open(boolean oldLibrary) throws Exception {
		screen = new ServerListScreen(true);
		server = screen.addServer(screen.share.getPort(), "secret");
		LibraryFixture.login(screen.app, server);
		if (oldLibrary) {
			DaapDatabaseHelper db = screen.app.dataModel.dbHelper;
			db.open();
			SQLiteDatabase library = db.getWritableDatabase();
			LibraryFixture.addSong(library, server.lastSeen, 1, "Ada Tone", "First Light", "Mourning", 2021, 1);
			LibraryFixture.addSong(library, server.lastSeen, 9, "Ada Tone", "First Light", "Stale", 2021, 9);
			ContentValues playlist = new ContentValues();
			playlist.put("daap_server_id", server.lastSeen);
			playlist.put("daap_playlist_id", 99);
			playlist.put("name", "Old");
			playlist.put("count", 0);
			library.insertOrThrow("playlist", null, playlist);
			db.close();
		}
		list = screen.openLicensed();
		ServerListScreen.waitFor("the server online", () -> list.servers.get(0).persistent);
	}

	/** The update's progress dialog, once shown. */
	private static AlertDialog progress() {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest instanceof AlertDialog && latest.isShowing() && latest.findViewById(R.id.exitCheckBox) != null ? (AlertDialog) latest : null;
	}

	/** Waits for the update to stamp the server, which it does once the library is written. */
	private void awaitStamp(String before) throws InterruptedException {
		ServerListScreen.waitFor("the update's end", () -> !before.equals(screen.stored(server, "last_modified")));
	}

	@Test
	public void rowMenuForceSyncsReloadsAndUpdatesPlaylists() throws Exception {
		open(true);

		// force sync: the library is matched with the share's song by song; song 1 is mended in its
		// row, the new songs are added after song 9's row, which goes
		screen.rowMenu(0, R.string.force_sync);
		ServerListScreen.waitFor("the progress dialog", () -> progress() != null);
		assertEquals(list.getString(R.string.server_update), shadowOf(progress()).getTitle().toString());
		awaitStamp("0");
		assertEquals(SHARED_SONGS, screen.rows(SONGS, server));
		assertEquals(List.of("1", "3", "4", "5"), screen.rows(ROWS, server));

		// reload: the library is deleted and written anew
		String stamp = screen.stored(server, "last_modified");
		screen.rowMenu(0, R.string.reload);
		awaitStamp(stamp);
		assertEquals(SHARED_SONGS, screen.rows(SONGS, server));
		assertEquals(List.of("1", "2", "3", "4"), screen.rows(ROWS, server));

		// update playlists: only they are read again
		stamp = screen.stored(server, "last_modified");
		screen.rowMenu(0, R.string.update_playlist);
		awaitStamp(stamp);
		assertEquals(List.of("1|daap", "2|First Light", "3|Night Signals", "4|Favourites"),
				screen.rows("select daap_playlist_id, name from playlist where daap_server_id = ? order by daap_playlist_id", server));
	}

	@Test
	public void updateQueueUpdatesTheChangedServerAndExitsWhenAsked() throws Exception {
		open(false);
		// the list's check found 4 songs on the share, none in the library
		ServerListScreen.waitFor("the server queued", () -> list.updateQueue.contains(server.lastSeen));
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuUpdate).isVisible());

		shadowOf(list).clickMenuItem(R.id.menuUpdate);
		ServerListScreen.waitFor("the progress dialog", () -> progress() != null);
		CheckedTextView exit = progress().findViewById(R.id.exitCheckBox);
		exit.performClick();
		assertTrue(exit.isChecked());
		ServerListScreen.waitFor("the list to close", list::isFinishing);
		assertEquals(SHARED_SONGS, screen.rows(SONGS, server));
		assertEquals(2, shadowOf(list).getResultCode());
	}

	@Test
	public void cancellingTheProgressLeavesTheLibraryAsItWas() throws Exception {
		open(true);
		List<String> before = screen.rows(SONGS, server);
		// the share is slow to list its songs
		screen.share.hold("/databases/1/items");
		screen.rowMenu(0, R.string.force_sync);
		ServerListScreen.waitFor("the progress dialog", () -> progress() != null);
		ServerListScreen.waitFor("the song list request", screen.share::isHolding);
		AlertDialog dialog = progress();
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		screen.share.release();
		awaitStamp("0");
		assertEquals(before, screen.rows(SONGS, server));
	}

	@Test
	public void aGuestServerIsUpdatedAtMostEveryThreeHours() throws Exception {
		// a guest (received by QR code, its password known this session), last updated an hour ago
		screen = new ServerListScreen(true);
		long now = System.currentTimeMillis();
		int port = screen.share.getPort();
		server = ServerInfo.builder().setLastSeen(-1L).setServerId("").setHost("127.0.0.1").setPort(port).setPath("127.0.0.1")
				.setDbVersion(port).setLibraryName("encrypted").setDisplayName("guest").setHidden(true)
				.setSize(now + TimeUnit.DAYS.toMillis(1)).setExpires(now - TimeUnit.HOURS.toMillis(1)).server;
		screen.app.dataModel.addServer(server, 3);
		screen.app.cacheTitle(server.lastSeen, "secret");
		list = screen.openLicensed();
		// the list logs guests in again each time it opens
		ServerListScreen.waitFor("the login", () -> list.servers.get(0).remote);

		ShadowToast.reset();
		screen.row(0).findViewById(R.id.updateButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Update available in 1 hour"));
	}
}
