package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.service.LyricsService;
import net.evvivo.standin.web.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The player's lyrics page: the lyrics wiki's stand-in answers from its folder of songs.
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
	private final WebServer web = new WebServer(new File("stubs/servers/data/web"));
	private LibraryScreen screen;
	private MainActivity main;
	private TextView lyrics;

	@Before
	public void openThePlayer() throws Exception {
		// The wiki answers before the screen can ask it anything.
		web.start();
		screen = new LibraryScreen(true);
		DaaperApplication app = screen.app;
		LibraryFixture.queue(app, 1, "First Light", "First Light");
		// This runs before open, so no lyrics kept by an earlier run show without a fetch.
		forgetLyrics();
		main = screen.open();
		main.findViewById(R.id.playerButton).performClick();
		LibraryScreen.idle();
		lyrics = main.playerFragment.lyricsTextView;
	}

	@After
	public void close() throws Exception {
		forgetLyrics();
		screen.close();
		web.stop();
	}

	/** The lyrics folder outlives a test: nothing is kept for the album's songs before or after. */
	private void forgetLyrics() {
		LyricsService service = new LyricsService(screen.app, DaaperApplication.getAppState(), screen.app.musicDirectory);
		service.getLyricsFile("Morning", "Ada Tone").delete();
		service.getLyricsFile("Noon", "Ada Tone").delete();
	}

	/** Plays a song of the album and turns the player's info panel to its lyrics page. */
	private void showLyricsPage(int song) {
		// Song 0 is Morning and song 1 is Noon, as the tests' expectations have them.
		screen.app.mediaPlayer.setPosition(0, song);
		screen.app.mediaPlayer.playCurrent();
		LibraryScreen.idle();
		View info = main.findViewById(R.id.infoButton);
		// Two clicks turn the info panel two pages on, to its lyrics page.
		info.performClick();
		info.performClick();
		LibraryScreen.idle();
	}

	private static String lyricsOf(String file) throws Exception {
		List<String> lines = Files.readAllLines(new File("stubs/servers/data/web/lyrics", file).toPath());
		// The first three lines of each file are skipped; the page shows only the text after them.
		return String.join("\n", lines.subList(3, lines.size()));
	}

	@Test
	public void fetchesShowsAndKeepsTheLyrics() throws Exception {
		showLyricsPage(0);
		View button = main.playerFragment.lyricsButton;
		assertTrue(button.isShown());
		button.performClick();
		// The fetch runs in the background, so the test waits for any text at all.
		LibraryScreen.waitFor("the lyrics", () -> lyrics.getText().length() != 0);
		assertEquals(lyricsOf("Ada Tone - Morning.txt"), lyrics.getText().toString());
		assertFalse(button.isShown());

		// kept: the page shows them again with the wiki gone
		web.stop();
		lyrics.setText("");
		View info = main.findViewById(R.id.infoButton);
		// Three clicks take the panel all the way round and back to the lyrics page, which reloads
		// them.
		for (int i = 0; i < 3; i++) {
			info.performClick();
		}
		assertEquals(lyricsOf("Ada Tone - Morning.txt"), lyrics.getText().toString());
	}

	@Test
	public void anUnknownSongIsNotFoundUntilItsTitleIsCorrected() throws Exception {
		showLyricsPage(1);
		main.playerFragment.lyricsButton.performClick();
		LibraryScreen.waitFor("the answer", () -> lyrics.getText().length() != 0);
		assertEquals("Not found", lyrics.getText().toString());

		// a long press opens the query panel with the title and artist asked for
		lyrics.performLongClick();
		assertEquals(View.VISIBLE, main.browserQueryContainer.getVisibility());
		assertEquals(main.getString(R.string.title), main.queryLabel1.getText().toString());
		assertEquals("Noon", main.queryEdit1.getText().toString());
		assertEquals("Ada Tone", main.queryEdit2.getText().toString());
		main.queryEdit1.setText("Morning");
		main.findViewById(R.id.browserQuerySubmit).performClick();
		String morning = lyricsOf("Ada Tone - Morning.txt");
		// The test waits for the exact lyrics: "Not found" is already showing and is not empty.
		LibraryScreen.waitFor("the corrected lyrics", () -> lyrics.getText().toString().equals(morning));
		assertEquals(View.GONE, main.browserQueryContainer.getVisibility());

		// the panel keeps the corrected title; reset asks again for the song's own
		lyrics.performLongClick();
		assertEquals("Morning", main.queryEdit1.getText().toString());
		main.findViewById(R.id.browserQueryReset).performClick();
		assertEquals("Noon", main.queryEdit1.getText().toString());
		// Reset fetches again for "Noon", which ends at "Not found" once more.
		LibraryScreen.waitFor("the answer", () -> lyrics.getText().toString().equals("Not found"));
	}
}
