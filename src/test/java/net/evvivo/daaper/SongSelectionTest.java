package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Songs into the play queue: the song selection panel that an artist, an album or a playlist opens,
// and the song list, where a tap queues a song.
@RunWith(RobolectricTestRunner.class)
public class SongSelectionTest {
	/**
	 * Each test gets its own screen and closes it afterwards, so no song list or queue is carried
	 * from one test to the next.
	 */
	private LibraryScreen screen;
	private MainActivity main;

	@Before
	public void open() throws Exception {
		screen = new LibraryScreen(true);
		main = screen.open();
	}

	@After
	public void close() throws Exception {
		screen.close();
	}

	/**
	 * Every step that leaves the song list goes through here, so each one also checks that Back
	 * closes the list.
	 */
	private void back() {
		main.onBackPressed();
		LibraryScreen.idle();
		assertFalse(main.isSongListShown());
	}

	/**
	 * The lists are waited for after each click, so the next assertion reads them after the
	 * click's work and not before it.
	 */
	private void press(int button) throws InterruptedException {
		main.findViewById(button).performClick();
		screen.waitForLists();
	}

	/** Whether the song list marks this song (row 0 under the header) as queued. */
	private boolean queued(int row) {
		// The adapter's position 0 is the header, so adapter position row + 1 is read. For
		// example, queued(2) reads position 3.
		ListView songs = screen.list("Songs");
		return songs.getAdapter().getView(row + 1, null, songs).findViewById(R.id.queueIndicator).getVisibility() == View.VISIBLE;
	}

	@Test
	public void artistAlbumPlaylistAndSongOpenTheirSongs() throws Exception {
		screen.tap("Artist", 0);
		assertTrue(main.isSongListShown());
		assertEquals(Arrays.asList("Morning | First Light | [x]", "Noon | First Light | [x]"), screen.selection());
		back();
		screen.tap("Album", 1);
		assertEquals(Arrays.asList("Dusk | Ben Sine | [x]", "Midnight | Ben Sine | [x]"), screen.selection());
		back();
		screen.tap("Playlists", 3);
		assertEquals(Arrays.asList("Dusk | Ben Sine | [x]", "Noon | Ada Tone | [x]"), screen.selection());
		back();
		// a long press on a song opens it alone, not selected; played, it joins the library songs
		screen.longPress("Songs", 2);
		assertEquals(Arrays.asList("Morning | First Light | [ ]"), screen.selection());
		press(R.id.selectAllButton);
		press(R.id.playSongListButton);
		assertEquals(Arrays.asList("Library: Morning"), screen.queue());
		// Row 2 of the song list is Morning, the song long-pressed and played above.
		assertTrue(queued(2));
	}

	@Test
	public void playQueuesTheSelectionAsAGroupAndStartsPlaying() throws Exception {
		screen.tap("Album", 0);
		// a tap on a row changes its check box; invert swaps every row
		ListFragment panel = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.songListPanel);
		// The panel's rows have no header. Position 1 is Noon, so the tap unchecks it and the
		// invert leaves only Noon checked.
		panel.getListAdapter().getView(1, null, panel.getListView()).performClick();
		press(R.id.invertButton);
		assertEquals(Arrays.asList("Morning | Ada Tone | [ ]", "Noon | Ada Tone | [x]"), screen.selection());
		press(R.id.playSongListButton);
		assertFalse(main.isSongListShown());
		assertEquals(Arrays.asList("First Light (2021): Noon"), screen.queue());
		assertEquals("Noon", screen.playing());

		// nothing selected, nothing is queued
		screen.tap("Album", 1);
		press(R.id.invertButton);
		press(R.id.playSongListButton);
		// The empty selection added no group: the queue still holds only the first album's group.
		assertEquals(1, screen.queue().size());
		// select all queues every song; the song playing plays on
		screen.tap("Album", 1);
		// The invert clears the freshly opened, all-checked panel, so Select All is checked
		// starting from nothing selected.
		press(R.id.invertButton);
		press(R.id.selectAllButton);
		press(R.id.playSongListButton);
		assertEquals(Arrays.asList("First Light (2021): Noon", "Night Signals (2022): Dusk, Midnight"), screen.queue());
		assertEquals("Noon", screen.playing());
	}

	@Test
	public void longPressOnPlayQueuesTheSelectionAsLibrary() throws Exception {
		screen.tap("Album", 0);
		assertTrue(main.findViewById(R.id.playSongListButton).performLongClick());
		screen.waitForLists();
		assertEquals(Arrays.asList("Library: Morning, Noon"), screen.queue());
		// In the song list, Dusk and Midnight are rows 0 and 1, and the album's Morning and Noon
		// are rows 2 and 3.
		assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(queued(0), queued(1), queued(2), queued(3)));
		assertEquals("Morning", screen.playing());
	}

	@Test
	public void tappingASongQueuesItAndTappingItAgainTakesItOut() throws Exception {
		screen.tap("Songs", 3);
		assertEquals(Arrays.asList("Library: Noon"), screen.queue());
		assertTrue(queued(3));
		assertEquals("Noon", screen.playing());
		screen.tap("Songs", 0);
		assertEquals(Arrays.asList("Library: Noon, Dusk"), screen.queue());

		// A second tap on Noon takes out only Noon; Dusk stays in the Library group.
		screen.tap("Songs", 3);
		assertEquals(Arrays.asList("Library: Dusk"), screen.queue());
		assertFalse(queued(3));
	}
}
