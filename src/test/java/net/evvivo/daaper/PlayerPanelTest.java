package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.standin.daap.DaapServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

// The player panel of the main screen playing the play queue from the DAAP stand-in: Robolectric's
// media player stands for the device's, and the test reads its source as the device would.
@RunWith(RobolectricTestRunner.class)
public class PlayerPanelTest {
	private LibraryScreen screen;
	private MainActivity main;

	@After
	public void close() throws Exception {
		// the device leaves Wi-Fi again: the app's store outlives the test
		joinWifi(null);
		screen.close();
	}

	@Test
	public void playsTheAlbumFromTheShareAtTheAddressOfTheNetworkItIsOn() throws Exception {
		screen = new LibraryScreen(false);
		// the share's external address leads to another copy of it
		DaapServer outside = new DaapServer(new File("stubs/servers/data/daap"), 0, null, null);
		outside.start();
		try {
			ServerInfo server = screen.server;
			// serverId equals the access point joined below, and dbVersion holds the second
			// share's port for use away from that network.
			server.serverId = "home";
			server.dbVersion = outside.getPort();
			screen.app.dataModel.updateServer(server);
			joinWifi("home");
			// The login comes after joining the network, so the session is made on that network.
			LibraryFixture.login(screen.app, server);
			main = screen.open();
			playFirstLight();
			// The proxy fetches from the share only while it is read, so the test reads the stream
			// as the device would.
			stream(playing(1));
			LibraryScreen.waitFor("the song's title", () -> "Morning".equals(text(R.id.songName)));
			assertEquals("Ada Tone", text(R.id.artistName));
			// The session id in the request is server.createdTime.
			assertTrue(screen.share.getLog().contains("GET /databases/1/items/1.mp3?session-id=" + server.createdTime + " 200"));
			assertTrue(outside.getLog().isEmpty());
			// the duration is the stream's (its Xing header)
			assertEquals(2063, main.playerFragment.songSeekBar.getMax());
			assertEquals("0:02", text(R.id.song_total_time));

			// away from home the next song comes from the external address
			joinWifi("elsewhere");
			// A new network needs a new login before the next song is fetched.
			LibraryFixture.login(screen.app, server);
			view(R.id.next).performClick();
			stream(playing(2));
			LibraryScreen.waitFor("the next song's title", () -> "Noon".equals(text(R.id.songName)));
			assertTrue(outside.getLog().contains("GET /databases/1/items/2.mp3?session-id=" + server.createdTime + " 200"));
		} finally {
			outside.stop();
		}
	}

	@Test
	public void seekBarSeeksByARangeRequestToTheShare() throws Exception {
		screen = new LibraryScreen(true);
		// a slow share: the song is still coming when the user seeks
		screen.share.setSongByteRate(2000);
		main = screen.open();
		playFirstLight();
		String url = playing(1);
		SeekBar bar = main.playerFragment.songSeekBar;
		URLConnection connection = new URL(url).openConnection();
		connection.setReadTimeout(20000);
		try (InputStream in = connection.getInputStream()) {
			// One byte read starts the stream; the connection stays open inside the try while the
			// seek happens.
			in.read();
			LibraryScreen.waitFor("the duration", () -> bar.getMax() == 2063);
			// dragged and let go at the middle
			bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
			bar.layout(0, 0, 400, 40);
			touch(bar, MotionEvent.ACTION_DOWN, 200);
			touch(bar, MotionEvent.ACTION_UP, 200);
		}
		int position = bar.getProgress();
		assertTrue(position > 800 && position < 1200);
		// After the seek the player reads the same song again, with the position added as seekto.
		stream(playing(1, "&seekto=" + position));
		LibraryScreen.waitFor("the seek's range request", () -> screen.share.getLog().stream()
				.anyMatch(line -> line.startsWith("GET /databases/1/items/1.mp3") && line.contains(" Range: bytes=") && line.endsWith(" 206")));
		LibraryScreen.waitFor("the time label", () -> "0:01".equals(text(R.id.song_current_time)));
	}

	@Test
	public void buttonsAndSwipesStepThroughTheQueue() throws Exception {
		screen = new LibraryScreen(true);
		main = screen.open();
		playFirstLight();
		// The second album is queued after the first, so a third song follows.
		screen.tap("Album", 1);
		main.findViewById(R.id.playSongListButton).performClick();
		main.findViewById(R.id.playerButton).performClick();
		LibraryScreen.idle();
		playing(1);

		view(R.id.next).performClick();
		playing(2);
		// A swipe to the left (negative) goes to the next song, one to the right to the previous.
		swipe(-200);
		playing(3);
		view(R.id.previous).performClick();
		playing(2);
		swipe(200);
		playing(1);

		// play/pause, also by a tap on the song's name
		view(R.id.play_pause).performClick();
		assertEquals(5, DaaperApplication.getPlayerState());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(screen.app.mediaPlayer.playerService.mediaPlayer).getState());
		view(R.id.songFrame).performClick();
		assertEquals(4, DaaperApplication.getPlayerState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.app.mediaPlayer.playerService.mediaPlayer).getState());
		// a long press on play stops, another one plays the song again
		view(R.id.play_pause).performLongClick();
		assertEquals(0, DaaperApplication.getPlayerState());
		view(R.id.play_pause).performLongClick();
		playing(1);
		// a long press on the song shows it in the play queue
		view(R.id.songFrame).performLongClick();
		assertEquals("Play Queue", main.tabs.get(main.listPager.getCurrentItem()));
	}

	@Test
	public void nextAfterTheServerWasDeletedSaysItHasGoneAway() throws Exception {
		screen = new LibraryScreen(true);
		main = screen.open();
		playFirstLight();
		String first = playing(1);
		// the share is deleted from the server list; its songs stay queued
		screen.app.dataModel.deleteServer(screen.server);
		ShadowToast.reset();
		view(R.id.next).performClick();
		LibraryScreen.waitFor("the notice", () -> "Server has gone away".equals(ShadowToast.getTextOfLatestToast()));
		// The failed next leaves the player on the first song's source.
		assertEquals(DataSource.toDataSource(first), shadowOf(screen.app.mediaPlayer.playerService.mediaPlayer).getDataSource());
		// looking the server up found no row and left the app's database closed
		assertFalse(screen.app.dataModel.dbHelper.isOpen());
	}

	@Test
	public void repeatAndShufflePlayTheQueueAgainAndInAnotherOrder() throws Exception {
		screen = new LibraryScreen(true);
		main = screen.open();
		playFirstLight();
		view(R.id.next).performClick();
		playing(2);
		// the end of the queue: next stays, unless repeat is on
		view(R.id.next).performClick();
		playing(2);
		view(R.id.repeatButton).performClick();
		assertTrue(view(R.id.repeatButton).isSelected());
		view(R.id.next).performClick();
		playing(1);

		view(R.id.shuffleButton).performClick();
		assertTrue(view(R.id.shuffleButton).isSelected() && screen.app.playerController.isShuffled());
		// Queuing the second album after shuffle gives four songs, and a round of four nexts
		// should meet each once.
		screen.tap("Album", 1);
		main.findViewById(R.id.playSongListButton).performClick();
		// a shuffled round plays each song once
		Set<String> round = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			round.add(screen.app.playerController.navigator.getSongName());
			view(R.id.next).performClick();
			LibraryScreen.idle();
		}
		assertEquals(4, round.size());
	}

	@Test
	public void infoButtonShowsTheCoverTheDetailsAndTheLyrics() throws Exception {
		screen = new LibraryScreen(false);
		joinWifi("");
		LibraryFixture.login(screen.app, screen.server);
		main = screen.open();
		playFirstLight();
		stream(playing(1));
		LibraryScreen.waitFor("the song's title", () -> "Morning".equals(text(R.id.songName)));
		// the song's tag carries the album's cover
		LibraryScreen.waitFor("the cover", () -> view(R.id.albumCoverView).getVisibility() == View.VISIBLE);

		view(R.id.infoButton).performClick();
		ViewSwitcher pages = (ViewSwitcher) view(R.id.songDetailViewSwitcher);
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(R.id.songDetailTextLinearLayout, pages.getCurrentView().getId());
		// The labels are stripped so that only the values are compared; the address is the share's
		// loopback port.
		assertEquals("First Light | 2021 | 1 | 1 | 8.0 kB | MP3 | VBR | Yes | daap | 127.0.0.1:" + screen.share.getPort(),
				LibraryScreen.texts(pages.getCurrentView()).replaceAll("(Album|Year|Disc|Track|Size|Format|Bitrate|Network|Server|Address) \\| ", ""));

		view(R.id.infoButton).performClick();
		assertEquals(R.id.lyricsContainer, pages.getCurrentView().getId());
		// no lyrics kept for the song yet: the button fetches them
		assertEquals(View.VISIBLE, view(R.id.lyricsButton).getVisibility());

		view(R.id.infoButton).performClick();
		assertEquals(View.INVISIBLE, pages.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.albumCoverView).getVisibility());
	}

	/** Opens the first album, plays it and opens the player, as a person does. */
	private void playFirstLight() throws InterruptedException {
		screen.tap("Album", 0);
		main.findViewById(R.id.playSongListButton).performClick();
		main.findViewById(R.id.playerButton).performClick();
		LibraryScreen.idle();
	}

	/** Waits until the device's player plays the song from the app's proxy, and returns its address. */
	private String playing(int song, String... parameters) throws InterruptedException {
		ServerInfo server = screen.server;
		// The player reads through the app's proxy, whose path holds lastSeen, the song id and
		// createdTime as the session id.
		String url = String.format("http://127.0.0.1:%d/server/%d/databases/1/items/%d.mp3?session-id=%d",
				screen.app.serviceManager.connectionHandler.localPort, server.lastSeen, song, server.createdTime) + String.join("", parameters);
		LibraryScreen.waitFor("song " + song + " to play", () -> DaaperApplication.getPlayerState() == 4
				&& DataSource.toDataSource(url).equals(shadowOf(screen.app.mediaPlayer.playerService.mediaPlayer).getDataSource()));
		return url;
	}

	/** Reads the song from the proxy as the device's player does. */
	private static void stream(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setReadTimeout(20000);
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			in.readAllBytes();
		}
	}

	/** The device joins a Wi-Fi network at this access point (null: leaves it), and Android tells the app. */
	private void joinWifi(String accessPoint) {
		Context app = screen.app;
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
				.setConnectionStatus(accessPoint != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A null BSSID goes with the disconnected state when the device leaves.
		shadowOf(info).setBSSID(accessPoint);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The app learns of the change only from this broadcast.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		LibraryScreen.idle();
	}

	/** A horizontal swipe over the song's name, by this many pixels. */
	private void swipe(int distance) {
		View frame = view(R.id.songFrame);
		long time = SystemClock.uptimeMillis();
		for (int step = 0; step <= 4; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Five events 10 ms apart from x = 240; for a distance of -200 they land at 240, 190,
			// 140, 90 and 40.
			MotionEvent event = MotionEvent.obtain(time, time + step * 10, action, 240 + distance * step / 4, 20, 0);
			frame.dispatchTouchEvent(event);
			event.recycle();
		}
		LibraryScreen.idle();
	}

	private static void touch(View view, int action, int x) {
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, x, 20, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private View view(int id) {
		return main.playerFragment.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
