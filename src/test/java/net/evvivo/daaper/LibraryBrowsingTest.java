package net.evvivo.daaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The library tabs of the main screen: what they list, their text filter, the artist filter that
// narrows the albums, the album menu, and the servers polled for an item that cannot play.
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowsingTest {
	private LibraryScreen screen;

	@After
	public void close() throws Exception {
		screen.close();
	}

	private List<String> rows(String tab) {
		return screen.rows(tab);
	}

	private static SectionIndexer sections(MainActivity main, String tab) {
		return (SectionIndexer) ((ListFragment) main.getFragment(tab)).getListAdapter();
	}

	@Test
	public void tabsListTheIndexedLibraryWithItsSections() throws Exception {
		screen = new LibraryScreen(true);
		MainActivity main = screen.open();
		assertEquals(Arrays.asList("Ada Tone", "Ben Sine"), rows("Artist"));
		assertEquals(Arrays.asList("First Light | Ada Tone | 2021", "Night Signals | Ben Sine | 2022"), rows("Album"));
		assertEquals(Arrays.asList("Dusk | Ben Sine", "Midnight | Ben Sine", "Morning | Ada Tone", "Noon | Ada Tone"), rows("Songs"));
		// The first playlist is the whole library, all four songs.
		assertEquals(Arrays.asList("daap (4) | daap", "First Light (2) | daap", "Night Signals (2) | daap", "Favourites (2) | daap"), rows("Playlists"));
		// the fast scroller's sections: initials and where each begins
		assertArrayEquals(new Object[]{"A", "B"}, sections(main, "Artist").getSections());
		assertArrayEquals(new Object[]{"D", "M", "N"}, sections(main, "Songs").getSections());
		// Songs run Dusk 0, Midnight 1, Morning 2, Noon 3: section 2 ("N") starts at 3, and
		// position 2 (Morning) is in section 1 ("M").
		assertEquals(3, sections(main, "Songs").getPositionForSection(2));
		assertEquals(1, sections(main, "Songs").getSectionForPosition(2));
	}

	@Test
	public void textFilterNarrowsTheShownTab() throws Exception {
		screen = new LibraryScreen(true);
		MainActivity main = screen.open();
		// a long press on the filter button shows the search field
		main.filterFab.performLongClick();
		EditText search = (EditText) main.findViewById(R.id.searchEdit);
		assertEquals(View.VISIBLE, search.getVisibility());

		main.selectTab("Songs");
		search.setText("oo");
		assertEquals(Arrays.asList("Noon | Ada Tone"), rows("Songs"));
		// the text is a parameter of the query, not part of it
		search.setText("o'n");
		// A quote in the text matches nothing and raises no query error.
		assertEquals(Arrays.asList(), rows("Songs"));
		main.selectTab("Artist");
		// Surrounding spaces and case don't count: " sine " matches "Ben Sine".
		search.setText(" sine ");
		assertEquals(Arrays.asList("Ben Sine"), rows("Artist"));
		main.selectTab("Album");
		search.setText("LIGHT");
		assertEquals(Arrays.asList("First Light | Ada Tone | 2021"), rows("Album"));
		main.selectTab("Playlists");
		search.setText("fav");
		assertEquals(Arrays.asList("Favourites (2) | daap"), rows("Playlists"));

		// a long press on the tabs clears the shown tab's filter
		main.findViewById(R.id.tabStrip).performLongClick();
		// Back to all four playlists.
		assertEquals(4, rows("Playlists").size());
		// hiding the search field clears the filter of every tab, shown or not
		main.selectTab("Songs");
		main.filterFab.performLongClick();
		assertEquals(View.GONE, search.getVisibility());
		// Every tab is back to its full row count.
		assertEquals(Arrays.asList(2, 2, 4), Arrays.asList(rows("Artist").size(), rows("Album").size(), rows("Songs").size()));
	}

	@Test
	public void artistFilterNarrowsTheAlbums() throws Exception {
		screen = new LibraryScreen(true);
		// A second artist whose name begins with the first, so "beginning with" differs from the
		// exact artist filter.
		screen.addSong(5, "Ada Tone Trio", "Trio Live", "Evening", 2023, 1);
		MainActivity main = screen.open();
		assertEquals(Arrays.asList("Ada Tone", "Ada Tone Trio", "Ben Sine"), rows("Artist"));

		screen.longPress("Artist", 0);
		assertEquals("Ada Tone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		LibraryScreen.choose("Filter albums by artist");
		assertEquals(Arrays.asList("First Light | Ada Tone | 2021"), rows("Album"));
		// the fast scroller's sections are those of the albums shown
		screen.waitForLists();
		assertArrayEquals(new Object[]{"F"}, sections(main, "Album").getSections());
		// the filtered artist's row shows the filter button
		View adaTone = screen.list("Artist").getAdapter().getView(1, null, screen.list("Artist"));
		assertEquals(View.VISIBLE, adaTone.findViewById(R.id.filterIndicator).getVisibility());

		screen.longPress("Artist", 0);
		LibraryScreen.choose("Remove filter");
		assertEquals(3, rows("Album").size());
		screen.longPress("Artist", 0);
		LibraryScreen.choose("Filter artists beginning with Ada Tone");
		assertEquals(Arrays.asList("First Light | Ada Tone | 2021", "Trio Live | Ada Tone Trio | 2023"), rows("Album"));

		// while the filter button is selected, a tap on an artist adds it to the filter
		main.filterFab.performClick();
		screen.tap("Artist", 2);
		// Albums of both artists show; the tap only widened the filter, so no song list opened.
		assertEquals(3, rows("Album").size());
		assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.songListPanel));
		// the menu clears the filter
		shadowOf(main).clickMenuItem(R.id.menuClearFilters);
		screen.waitForLists();
		assertArrayEquals(new Object[]{"F", "N", "T"}, sections(main, "Album").getSections());
		screen.longPress("Artist", 2);
		// A plain filter offer first shows that no artist filter is left.
		assertEquals("Filter albums by artist", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
	}

	@Test
	public void albumMenuBrowsesTheEntireAlbum() throws Exception {
		screen = new LibraryScreen(true);
		// a guest of another artist on the first album
		screen.addSong(5, "Ben Sine", "First Light", "Dawn", 2021, 3);
		MainActivity main = screen.open();
		screen.longPress("Artist", 1);
		LibraryScreen.choose("Filter albums by artist");
		assertEquals(Arrays.asList("First Light | Ben Sine | 2021", "Night Signals | Ben Sine | 2022"), rows("Album"));

		// opened, the filtered album shows the filtered artist's songs
		screen.tap("Album", 0);
		// Under the artist filter the album shows only that artist's song.
		assertEquals(Arrays.asList("Dawn | Ben Sine | [x]"), screen.selection());
		main.onBackPressed();
		LibraryScreen.idle();

		// its menu opens the entire album
		View firstLight = screen.list("Album").getAdapter().getView(1, null, screen.list("Album"));
		firstLight.findViewById(R.id.optionsButton).performClick();
		LibraryScreen.choose("Browse entire album");
		screen.waitForLists();
		// The entire album ignores the artist filter and lists every song of it.
		assertEquals(Arrays.asList("Morning | Ada Tone | [x]", "Noon | Ada Tone | [x]", "Dawn | Ben Sine | [x]"), screen.selection());
	}

	@Test
	public void tappingAnItemOfAServerThatIsNotLoggedInLogsInToIt() throws Exception {
		screen = new LibraryScreen(false);
		MainActivity main = screen.open();
		// The server starts logged out, so its items are marked "(off)".
		assertEquals("Dusk (off) | Ben Sine (off)", rows("Songs").get(0));

		screen.tap("Songs", 0);
		AlertDialog login = LibraryScreen.shown(main.getString(R.string.server_login));
		LibraryScreen.waitFor("the login and the lists' refresh", () -> !login.isShowing() && !rows("Songs").get(0).contains("(off)"));
		assertTrue(screen.server.remote);
		// The tap only logged in; nothing was queued to play.
		assertTrue(screen.app.playerController.isEmpty());
	}
}
