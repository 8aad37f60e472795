package net.evvivo.daaper.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.standin.daap.DaapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Playing the current song of the queue: the player service is started and plays the song from
// the local proxy, which streams it from the stand-in share.
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	private final DaaperApplication app = LibraryFixture.controllersApp();
	private final MediaPlayerController player = app.mediaPlayer;
	private final DaapServer share = new DaapServer(new File("stubs/servers/data/daap"), 0, null, null);
	private final byte[] song = read("stubs/servers/data/daap/First Light/02 Noon.mp3");
	private ServerInfo server;

	/**
	 * An unreadable file becomes an AssertionError, so it fails the test when the field is set up.
	 */
	private static byte[] read(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void queueAnAlbumOfTheShare() throws Exception {
		share.start();
		app.playerController.clear();
		LibraryFixture.clearLibrary(app);
		server = LibraryFixture.addServer(app, share.getPort());
		LibraryFixture.login(app, server);
		LibraryFixture.addSampleSongs(app, server.lastSeen);
		LibraryFixture.queue(app, 1, "First Light", "First Light");

		// the service as Android binds it; the device's player takes any source
		LibraryFixture.bindPlayerService(RuntimeEnvironment.getApplication());
		// MediaInfo(2000, 0) gives every source a duration of 2000 ms and no preparation delay, so
		// 1000 ms is the song's middle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	@After
	public void stop() throws Exception {
		player.stopPlayback();
		share.stop();
	}

	private static byte[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// An error status fails here, before any body is read.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private String playSecondSong() throws Exception {
		// Group 0, item 1 is Noon, which is item 2 in the URL.
		player.setPosition(0, 1);
		player.playCurrent();
		assertTrue(LibraryFixture.await(() -> player.connected && DaaperApplication.getPlayerState() == 4));
		return String.format("http://127.0.0.1:%d/server/%d/databases/1/items/2.mp3?session-id=%d",
				app.serviceManager.connectionHandler.localPort, server.lastSeen, server.createdTime);
	}

	@Test
	public void playsTheCurrentSongFromTheLocalProxy() throws Exception {
		String url = playSecondSong();
		assertEquals(DataSource.toDataSource(url), shadowOf(player.playerService.mediaPlayer).getDataSource());
		// the song's audio, whatever of its tag the proxy keeps
		byte[] streamed = fetch(url);
		// Only the last 4000 bytes are compared, because the start of the stream may differ from
		// the file.
		assertArrayEquals(Arrays.copyOfRange(song, song.length - 4000, song.length),
				Arrays.copyOfRange(streamed, streamed.length - 4000, streamed.length));
	}

	@Test
	public void seeksByStreamingFromThePosition() throws Exception {
		String url = playSecondSong();
		// the device's player reads the song once through
		fetch(url);
		// The seek URL is the play URL with the position in milliseconds appended.
		url += "&seekto=1000";
		player.seekTo(1000);
		assertTrue(LibraryFixture.await(() -> DaaperApplication.getPlayerState() == 4));
		assertEquals(DataSource.toDataSource(url), shadowOf(player.playerService.mediaPlayer).getDataSource());
		// the song's audio from about the middle, behind the song's tag
		byte[] streamed = fetch(url);
		// For example, a 10,000-byte song must stream under 6,000 bytes from the middle.
		assertTrue(streamed.length < song.length * 3 / 5);
		assertArrayEquals(Arrays.copyOfRange(song, song.length - 2000, song.length),
				Arrays.copyOfRange(streamed, streamed.length - 2000, streamed.length));
		// the proxy tells where it resumed: the frame after the position
		shadowOf(Looper.getMainLooper()).idle();
		// The position must be past 1000 ms and before 1100 ms, with both bounds excluded.
		assertTrue(player.getCurrentPosition() > 1000 && player.getCurrentPosition() < 1100);
	}

	@Test
	public void stoppingEndsTheSongsStream() throws Exception {
		// a slow share: the whole song would take eight seconds
		share.setSongByteRate(1000);
		String url = playSecondSong();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		int received = 0;
		try (InputStream in = connection.getInputStream()) {
			// One byte is read first, so the response has started before playback is stopped.
			in.read();
			// the proxy hands its streamer to the controller before the body
			shadowOf(Looper.getMainLooper()).idle();
			player.stopPlayback();
			// The remaining bytes are counted. An IOException from the closed stream ends the
			// count and is expected.
			while (in.read() != -1) {
				received++;
			}
		} catch (java.io.IOException closed) {
		}
		assertTrue(received < song.length / 2);
	}
}
