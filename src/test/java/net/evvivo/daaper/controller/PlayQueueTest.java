/*
 * Exercises the play queue controller and the navigator that walks it. Each test starts from a
 * library of four sample songs, queued as two album groups. It then moves, deletes, steps through,
 * shuffles, saves or filters them, and checks the song order across groups and the current song.
 * The navigator's queue list holds the groups, and its items cursor gives the flattened play
 * order. After each test, shuffle and repeat are switched back off so that the next test starts in
 * plain order.
 */
package net.evvivo.daaper.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.PlayQueueNavigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The play queue as the song lists fill it and the queue tab edits it, and the navigator that
// walks it for the player.
@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest {
	private final DaaperApplication app = LibraryFixture.controllersApp();
	private final PlayQueueController queue = app.playerController;
	private final PlayQueueNavigator navigator = queue.navigator;

	@Before
	public void queueTwoAlbums() {
		// Clearing and refilling the library gives every test the same songs: Morning and Noon on
		// First Light, and Dusk and Midnight on Night Signals.
		queue.clear();
		LibraryFixture.clearLibrary(app);
		LibraryFixture.addSampleSongs(app, LibraryFixture.addServer(app, 3689).lastSeen);
		// an album's songs queued as its song list does it, all selected
		for (String album : new String[]{"First Light", "Night Signals"}) {
			LibraryFixture.queue(app, 1, album, album);
		}
	}

	@After
	public void plainOrder() {
		if (queue.isShuffled()) queue.toggleShuffle();
		if (queue.isRepeat()) queue.toggleRepeat();
	}

	/**
	 * Reads column 2 of each items row as the song name, in play order across all groups.
	 */
	private List<String> songs() {
		List<String> songs = new ArrayList<>();
		for (int i = 0; i < navigator.items.getCount(); i++) {
			songs.add(navigator.items.getCursor(i).getString(2));
		}
		return songs;
	}

	/**
	 * Ordering by group and then by item id makes position 0 the first group's first song. The
	 * database is opened and closed around the single query.
	 */
	private long itemId(int position) {
		queue.db.open();
		Cursor c = queue.db.getDatabase().rawQuery("SELECT playqueue_item_id FROM playqueue_item ORDER BY playqueue_id, playqueue_item_id", null);
		c.moveToPosition(position);
		long id = c.getLong(0);
		c.close();
		queue.db.close();
		return id;
	}

	private String current() {
		return navigator.getSongName();
	}

	@Test
	public void addsSongsAsGroupsMovesDeletesAndClears() {
		assertEquals(2, navigator.queue.size());
		assertEquals(Arrays.asList("Morning", "Noon", "Dusk", "Midnight"), songs());

		long firstGroup = navigator.queue.get(0).playqueueId;
		// Moves Noon (position 1) onto Morning's place (position 0) within the first group.
		queue.moveItem(0, firstGroup, itemId(1), itemId(0));
		assertEquals(Arrays.asList("Noon", "Morning", "Dusk", "Midnight"), songs());

		// Moving the second group to position 0 puts Dusk and Midnight first, and the first group
		// keeps its new order.
		queue.moveGroup(navigator.queue.get(1).playqueueId, firstGroup, 1, 0);
		assertEquals(Arrays.asList("Dusk", "Midnight", "Noon", "Morning"), songs());

		// Group 1, item 1 is now Morning, so the test can check that deleting another song keeps
		// it current.
		navigator.setCurrent(1, 1, false);
		queue.deleteItem(0, 0);
		assertEquals(Arrays.asList("Midnight", "Noon", "Morning"), songs());
		assertEquals("Morning", current());

		queue.clear();
		assertTrue(queue.isEmpty());
		assertEquals(0, navigator.items.getCount());
	}

	@Test
	public void nextPreviousRepeatAndShuffleMoveTheCurrentSong() {
		// Noon is group 0, item 1, so the next step crosses into group 1 and lands on Dusk.
		navigator.setCurrent(0, 1, false);
		assertTrue(navigator.moveToNext());
		assertEquals("Dusk", current());
		assertTrue(queue.moveToPrevious());
		assertEquals("Noon", current());

		navigator.setCurrent(1, 1, false);
		// Midnight is the last song; without repeat the step fails and the current song stays.
		assertFalse(navigator.moveToNext());
		assertEquals("Midnight", current());
		queue.toggleRepeat();
		assertTrue(navigator.moveToNext());
		assertEquals("Morning", current());
		// Stepping back from the first song fails even with repeat on.
		assertFalse(queue.moveToPrevious());

		// shuffled, the current song stays, and four steps round play every song once
		queue.toggleShuffle();
		assertEquals("Morning", current());
		HashSet<String> played = new HashSet<>();
		// With repeat on, four steps over four songs visit each song once and wrap back to
		// Morning.
		for (int i = 0; i < 4; i++) {
			assertTrue(navigator.moveToNext());
			played.add(current());
		}
		assertEquals(new HashSet<>(songs()), played);
		assertEquals("Morning", current());
	}

	@Test
	public void savedStateIsRestored() {
		// Group 1, item 0 is Dusk. The position, repeat, shuffle and shuffle order are saved
		// together, then changed so that the restore has something to undo.
		navigator.setCurrent(1, 0, false);
		queue.toggleRepeat();
		queue.toggleShuffle();
		List<Integer> order = Arrays.asList(navigator.state.order);
		navigator.saveState();

		navigator.setCurrent(0, 0, false);
		queue.toggleRepeat();
		navigator.restoreState();
		queue.refresh();
		assertEquals("Dusk", current());
		assertTrue(queue.isRepeat());
		assertEquals(order, Arrays.asList(navigator.state.order));
	}

	@Test
	public void aSongWithNoSdVersionIsNotQueuedWhereOnlySdPlays() {
		// the share has Dawn in FLAC only
		DaapDatabaseHelper library = app.dataModel.dbHelper;
		library.open();
		// Column 0 of a queued row serves as the server id, so Dawn joins the same library.
		LibraryFixture.addSong(library.getWritableDatabase(), navigator.items.getCursor(0).getLong(0), 5, "Ada Tone", "First Light", "Dawn", 2021, 3);
		library.getWritableDatabase().execSQL("UPDATE library SET format = 'FLAC' WHERE daap_song_id = 5");
		library.close();
		queue.clear();
		// the song list adds a song to the Library group, then an album follows it
		queue.addLibrarySongs("Dusk", "Ben Sine", true, false);
		LibraryFixture.queue(app, 1, "First Light", "First Light");
		// Group 1, item 0 is Morning, the first song of First Light.
		navigator.setCurrent(1, 0, false);

		// tapped in the song list, Dawn adds nothing and the current song stays; tapped again,
		// it is taken off again
		queue.addLibrarySongs("Dawn", "Ada Tone", true, false);
		assertEquals("Morning", current());
		// Dawn was never queued, so the order stays Dusk, Morning, Noon.
		queue.deleteSongs("Dawn", "Ada Tone");
		assertEquals(Arrays.asList("Dusk", "Morning", "Noon"), songs());
		assertEquals("Morning", current());
	}
}
