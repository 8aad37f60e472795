package net.evvivo.network.client.daap;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.List;

import net.evvivo.daaper.DaapServerListActivity;
import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.R;
import net.evvivo.daaper.model.LibraryFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A library update started from the server list (LibrarySync into the app's "daaper" database). */
@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {

	private StandIn standIn;

	@After
	public void stopServer() throws Exception {
		// Removes the licence state this test put into the app state.
		DaaperApplication.getAppState().remove("productOwned");
		standIn.stop();
	}

	/** The rows of a query on the server's rows, columns joined by "|". */
	private List<String> rows(String sql) {
		return LibraryFixture.rows(StandIn.app(), sql, standIn.info.lastSeen);
	}

	private String server(String column) {
		// Takes the first row only, so a server without a row throws.
		return rows("select " + column + " from daap_server where daap_server_id = ?").get(0);
	}

	@Test
	public void updateWritesTheSongsAndPlaylists() throws Exception {
		standIn = new StandIn(null, false, null);
		assertEquals(List.of(5), standIn.login());
		// a licence already known (not owned), so the list asks for no account
		DaaperApplication.getAppState().putBoolean("productOwned", false);
		DaapServerListActivity activity = Robolectric.buildActivity(DaapServerListActivity.class).setup().get();
		// the list checks the server: its database has 4 items and the library none
		StandIn.await("the update check", () -> server("update_found").equals("1"));

		ListView servers = activity.findViewById(android.R.id.list);
		// The list's first row is this test's only server.
		servers.getChildAt(0).findViewById(R.id.updateButton).performClick();
		// at its end the update checks the server's database again: its item count now matches
		StandIn.await("the end of the update", () -> server("update_found").equals("0"));

		assertEquals(List.of("1|Morning|Ada Tone|First Light|1|2021|Ambient|MP3|2063", "2|Noon|Ada Tone|First Light|2|2021|Ambient|MP3|2063",
				"3|Dusk|Ben Sine|Night Signals|1|2022|Electronic|MP3|3056", "4|Midnight|Ben Sine|Night Signals|2|2022|Electronic|MP3|2063"),
				rows("select daap_song_id, song_name, artist_name, album_name, track_number, year, genre, format, duration"
						+ " from library where daap_server_id = ? order by daap_song_id"));
		// the base playlist (named after the share), one per album folder and the .m3u file
		assertEquals(List.of("1|daap|4", "2|First Light|2", "3|Night Signals|2", "4|Favourites|2"),
				rows("select daap_playlist_id, name, count from playlist where daap_server_id = ? order by daap_playlist_id"));
		// Rows are ordered by rowid, which is insertion order, so Favourites lists 3 before 2 and
		// keeps the .m3u order.
		assertEquals(List.of("1|1", "1|2", "1|3", "1|4", "2|1", "2|2", "3|3", "3|4", "4|3", "4|2"),
				rows("select daap_playlist_id, daap_song_id from playlist_item where daap_server_id = ? order by rowid"));
	}
}
