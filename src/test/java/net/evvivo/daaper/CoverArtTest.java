package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.standin.web.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The player's cover: the DAAP stand-in's own artwork, then the web stand-in's sites in the order
// the app walks them. The sample share has the first two albums; the others are in the library
// only, for the sites to find.
@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {
	/**
	 * Queue group i is ALBUMS[i], so play(i, ...) relies on this order.
	 */
	private static final String[][] ALBUMS = {{"Ada Tone", "First Light"}, {"Ben Sine", "Night Signals"}, {"Cleo Vale", "Paper Harbour"},
			{"Dara Holt", "Quiet Engines"}, {"Iris Fell", "Low Tide"}, {"Nobody", "Nothing"}, {"Pale Dot", "Small Hours"}};
	private static final String WEB = "stubs/servers/data/web/";
	private final WebServer web = new WebServer(new File(WEB));
	private final AppServices state = DaaperApplication.getAppState();
	private LibraryScreen screen;
	private MainActivity main;

	@Before
	public void openThePlayer() throws Exception {
		web.start();
		screen = new LibraryScreen(true);
		DaaperApplication app = screen.app;
		DaapDatabaseHelper db = app.dataModel.dbHelper;
		db.open();
		// Starts at 2: the first two albums are on the share. The added songs get item ids 11 to
		// 15.
		for (int i = 2; i < ALBUMS.length; i++) {
			LibraryFixture.addSong(db.getWritableDatabase(), screen.server.lastSeen, 9 + i, ALBUMS[i][0], ALBUMS[i][1], "Song " + i, 2020, 1);
		}
		db.close();
		for (String[] album : ALBUMS) {
			LibraryFixture.queue(app, 1, album[1], album[1]);
			// nothing kept from an earlier test
			new File(app.getFilesDir(), Strings.md5Name(album[0] + album[1], "json")).delete();
		}
		// no song loaded: the player's cover is a bundled picture, and no search is left running
		app.mediaPlayer.stateTracker.artworkLoader.provider = null;
		// Removed before the reset, so awaitCover waits for the new cover, not one left from
		// before.
		state.remove("albumCoverArt");
		app.mediaPlayer.resetQueue();
		// The bundled cover is in place before the screen opens.
		awaitCover();
		main = screen.open();
		// assertCover reads the credit logo from the player's views.
		main.findViewById(R.id.playerButton).performClick();
		LibraryScreen.idle();
	}

	@After
	public void close() throws Exception {
		screen.close();
		web.stop();
	}

	/** Plays a song of the queue's group and waits for its cover. */
	private void play(int group, int song) throws InterruptedException {
		// Cleared first, so awaitCover sees only this song's cover.
		state.remove("albumCoverArt");
		screen.app.mediaPlayer.setPosition(group, song);
		screen.app.mediaPlayer.playCurrent();
		awaitCover();
	}

	private void awaitCover() throws InterruptedException {
		LibraryScreen.waitFor("the cover", () -> state.hasValue("albumCoverArt"));
	}

	/** The cover shown is the picture in this file, from this source, with this credit logo. */
	private void assertCover(String file, int source, int logo) {
		Bitmap cover = state.get("albumCoverArt", TypeInterner.intern(new TypeToken<Bitmap>() {}));
		// The shown bitmap must match the file's decoded pixels exactly.
		assertTrue(file, cover.sameAs(BitmapFactory.decodeFile(file)));
		// Source ids here: -1 the song's tag, 0 the server, 1 the archive and its Amazon fallback,
		// 2 albumart.org, 3 last.fm, 5 a bundled picture.
		assertEquals(source, (int) state.getInteger("albumCoverArtSourceId"));
		Drawable shown = ((ImageView) main.findViewById(R.id.albumArtCreditLogo)).getDrawable();
		// Logo 0 means no credit logo is shown.
		if (logo == 0) {
			assertNull(shown);
		} else {
			assertEquals(logo, shadowOf(shown).getCreatedFromResId());
		}
	}

	@Test
	public void eachSourceInTurnAfterTheServersOwn() throws Exception {
		// the archive has this album too, but the server's own comes first
		play(0, 0);
		assertCover("stubs/servers/data/daap/First Light/cover.jpg", 0, 0);
		// the archive's front picture, passing the back one
		play(1, 0);
		assertCover(WEB + "coverartarchive/cbefff12-b7ed-4685-9503-05f6655752c6/2002-front.jpg", 1, R.drawable.coverart_archive_credit);
		// a release without pictures: its Amazon product's
		play(2, 0);
		assertCover(WEB + "amazon/B0S7ANDIN1.jpg", 1, R.drawable.coverart_archive_credit);
		play(3, 0);
		assertCover(WEB + "albumart/Dara Holt - Quiet Engines.jpg", 2, R.drawable.albumart_org_credit);
		play(4, 0);
		assertCover(WEB + "lastfm/Iris Fell - Low Tide.png", 3, R.drawable.lastfm_credit);
		// found nowhere: a bundled picture, as a background
		play(5, 0);
		// Only the source is checked: the bundled picture is drawn at random once per files
		// directory.
		assertEquals(5, (int) state.getInteger("albumCoverArtSourceId"));
		// a picture 4 pixels tall is passed over like a missing one
		File strip = new File(WEB + "albumart/Pale Dot - Small Hours.png");
		try {
			// The file exists only for this check, and finally deletes it so no other test finds
			// it.
			ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", strip);
			play(6, 0);
			assertEquals(5, (int) state.getInteger("albumCoverArtSourceId"));
		} finally {
			strip.delete();
		}
	}

	@Test
	public void theArtistAndAlbumAskedForCanBeChangedAndReset() throws Exception {
		play(1, 0);
		View cover = main.findViewById(R.id.songDetailContainer);
		// A long click on the cover opens the query form with the song's names.
		cover.performLongClick();
		assertEquals(View.VISIBLE, main.browserQueryContainer.getVisibility());
		assertEquals(main.getString(R.string.artist), main.queryLabel1.getText().toString());
		assertEquals("Ben Sine", main.queryEdit1.getText().toString());
		assertEquals("Night Signals", main.queryEdit2.getText().toString());
		main.queryEdit1.setText("Iris Fell");
		main.queryEdit2.setText("Low Tide");
		// Cleared before submitting, so awaitCover waits for the picture of the new names.
		state.remove("albumCoverArt");
		main.findViewById(R.id.browserQuerySubmit).performClick();
		awaitCover();
		assertCover(WEB + "lastfm/Iris Fell - Low Tide.png", 3, R.drawable.lastfm_credit);
		// Submitting hides the form.
		assertEquals(View.GONE, main.browserQueryContainer.getVisibility());

		// reset: the album's next song asks last.fm, where the picture came from, for the album's own
		// names, and it has none: no picture of the other album is kept
		cover.performLongClick();
		// Reset restores the album's own names.
		main.findViewById(R.id.browserQueryReset).performClick();
		assertEquals("Night Signals", main.queryEdit2.getText().toString());
		main.findViewById(R.id.browserQueryClose).performClick();
		play(1, 1);
		// The reset names find nothing at last.fm, so a bundled picture is shown.
		assertEquals(5, (int) state.getInteger("albumCoverArtSourceId"));
	}

	@Test
	public void theSongsOwnPictureReplacesTheAlbumsCover() throws Exception {
		play(0, 0);
		// Cleared so awaitCover sees the picture from the tag.
		state.remove("albumCoverArt");
		// the device's player reads the song from the local proxy: its ID3 tag carries a picture
		String url = String.format("http://127.0.0.1:%d/server/%d/databases/1/items/1.mp3?session-id=%d",
				screen.app.serviceManager.connectionHandler.localPort, screen.server.lastSeen, screen.server.createdTime);
		// The server id is lastSeen and the session id is createdTime, the same value
		// ArtworkLookup uses as sessionId.
		try (InputStream in = new URL(url).openStream()) {
			// The song is read to the end, as the device's player would read it.
			in.transferTo(OutputStream.nullOutputStream());
		}
		awaitCover();
		// A song's own picture has source -1 and no credit logo.
		assertCover("stubs/servers/data/daap/First Light/cover.jpg", -1, 0);
		// a song's own picture is not searched for
		main.findViewById(R.id.songDetailContainer).performLongClick();
		// The query form stays hidden.
		assertEquals(View.GONE, main.browserQueryContainer.getVisibility());
	}
}
