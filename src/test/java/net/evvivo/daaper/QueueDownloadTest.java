package net.evvivo.daaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.service.android.DaapDownloadService;
import net.evvivo.daaper.view.fragment.PlayQueueFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

// Songs of the play queue downloaded into the cache from the row menus of the Play Queue tab,
// played from there, and deleted again; and the limits the downloads keep to.
@RunWith(RobolectricTestRunner.class)
public class QueueDownloadTest {
	private LibraryScreen screen;
	private MainActivity main;
	private AudioFileStore cache;

	@After
	public void close() throws Exception {
		// the app's store and files outlive the test
		screen.app.playerController.clearCache();
		// The Wi-Fi-only setting outlives the test in the app's preferences.
		PreferenceManager.getDefaultSharedPreferences(screen.app).edit().remove("wifi_checkbox").commit();
		network(false);
		DaaperApplication.getAppState().remove("connectivityStatus");
		screen.close();
	}

	/** The first album queued and shown in the Play Queue tab, with no song downloaded yet. */
	private void queueFirstLight(boolean wifi) throws Exception {
		screen = new LibraryScreen(true);
		// Songs cached by an earlier test would count against the limit and make cached() true
		// early.
		screen.app.playerController.clearCache();
		// the proxy keeps the folder the app found at its start; each test's device has its own
		screen.app.serviceManager.updateStorage();
		// A store over the app's own music folder sees the files the downloads write.
		cache = new AudioFileStore(screen.app, screen.app.musicDirectory, 0);
		network(wifi);
		main = screen.open();
		screen.tap("Album", 0);
		main.findViewById(R.id.playSongListButton).performClick();
		main.selectTab("Play Queue");
		LibraryScreen.idle();
	}

	@Test
	public void downloadsASongAndPlaysItFromTheCacheWithoutTheShare() throws Exception {
		queueFirstLight(true);
		PopupMenu menu = menu(1);
		assertFalse(menu.getMenu().findItem(R.id.deleteCache).isVisible());
		choose(menu, R.id.downloadTrack);
		runDownloads();
		// Row 1 is Noon, whose track id is 2.
		assertTrue(cached(2));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.cachedSymbol).getVisibility());

		// the share is gone: the song plays from the cache
		screen.share.stop();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.playQueue);
		list.expandGroup(0);
		int noon = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		// performItemClick needs no row view here, only the flat position and the id.
		list.performItemClick(null, noon, list.getItemIdAtPosition(noon));
		LibraryScreen.waitFor("the song to play", () -> DaaperApplication.getPlayerState() == 4 && screen.app.playerController.navigator.getTrackId() == 2);
		String url = String.format("http://127.0.0.1:%d/server/%d/databases/1/items/2.mp3?session-id=%d",
				screen.app.serviceManager.connectionHandler.localPort, screen.server.lastSeen, screen.server.createdTime);
		byte[] song = Files.readAllBytes(new File("stubs/servers/data/daap/First Light/02 Noon.mp3").toPath());
		URLConnection connection = new URL(url).openConnection();
		connection.setReadTimeout(20000);
		byte[] streamed;
		try (InputStream in = connection.getInputStream()) {
			streamed = in.readAllBytes();
		}
		// Only the last 4000 bytes of the file and the stream are compared.
		assertArrayEquals(Arrays.copyOfRange(song, song.length - 4000, song.length), Arrays.copyOfRange(streamed, streamed.length - 4000, streamed.length));

		menu = menu(1);
		// A cached song offers deleting instead of downloading.
		assertFalse(menu.getMenu().findItem(R.id.downloadTrack).isVisible());
		choose(menu, R.id.deleteCache);
		assertFalse(cached(2));
		assertEquals(View.GONE, row(1).findViewById(R.id.cachedSymbol).getVisibility());
	}

	@Test
	public void downloadsAndDeletesTheSongsOfAGroup() throws Exception {
		queueFirstLight(true);
		PopupMenu menu = menu(-1);
		assertFalse(menu.getMenu().findItem(R.id.deleteCacheGroup).isVisible());
		choose(menu, R.id.downloadGroup);
		runDownloads();
		assertTrue(cached(1) && cached(2));

		menu = menu(-1);
		assertFalse(menu.getMenu().findItem(R.id.downloadGroup).isVisible());
		choose(menu, R.id.deleteCacheGroup);
		// Deleting a group's cache asks first; deleting one song's cache does not.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LibraryScreen.idle();
		assertFalse(cached(1) || cached(2));
	}

	@Test
	public void downloadsKeepToWifiGuestServersAndTheUnpaidLimit() throws Exception {
		// on mobile data, downloads wait for Wi-Fi unless the setting allows mobile data
		queueFirstLight(false);
		choose(menu(0), R.id.downloadTrack);
		runDownloads();
		assertFalse(cached(1));
		// false lets downloads use mobile data.
		PreferenceManager.getDefaultSharedPreferences(screen.app).edit().putBoolean("wifi_checkbox", false).commit();
		choose(menu(0), R.id.downloadTrack);
		runDownloads();
		assertTrue(cached(1));

		// a guest's server (shared for a while) lends its songs only to play
		screen.server.size = System.currentTimeMillis() + 3600000;
		screen.app.dataModel.updateServer(screen.server);
		PopupMenu menu = menu(1);
		assertFalse(menu.getMenu().findItem(R.id.downloadTrack).isVisible() || menu.getMenu().findItem(R.id.deleteCache).isVisible());
		// A group download from that server caches nothing either.
		choose(menu(-1), R.id.downloadGroup);
		runDownloads();
		assertFalse(cached(2));
		// size is set back to 0 so the limit check below is not hidden by the guest rule.
		screen.server.size = 0;
		screen.app.dataModel.updateServer(screen.server);

		// without a licence 25 downloaded songs are the most
		File other = cache.getServerDirectory(screen.server.lastSeen + 1).cacheDir;
		for (int i = 1; i < 25; i++) {
			new File(other, i + ".mp3").createNewFile();
		}
		choose(menu(1), R.id.downloadTrack);
		runDownloads();
		assertFalse(cached(2));
		assertEquals("Track download is limited to 25. Please purchase a license to remove the limit.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGroupDownloadRunsAfterOneTheShareFailed() throws Exception {
		queueFirstLight(true);
		// the share is out of reach while the first request runs
		screen.share.stop();
		choose(menu(-1), R.id.downloadGroup);
		// The failed request runs on a service that is kept, not destroyed, so it can take the
		// next request.
		DaapDownloadService service = Robolectric.buildIntentService(DaapDownloadService.class, nextDownload()).create().handleIntent().get();
		assertFalse(cached(2));
		// back (on another port), the same service takes the next request
		screen.share.start();
		// The restarted share has a new port, which is stored both as port and as dbVersion.
		screen.server.port = screen.server.dbVersion = screen.share.getPort();
		screen.app.dataModel.updateServer(screen.server);
		choose(menu(-1), R.id.downloadGroup);
		// 2 as the start id makes this the service's second request.
		service.onStartCommand(nextDownload(), 0, 2);
		// The download is awaited because it may finish after onStartCommand returns.
		assertTrue(LibraryFixture.await(() -> cached(2)));
	}

	private boolean cached(long song) {
		return cache.isTrackCached(screen.server.lastSeen, song);
	}

	private void network(boolean wifi) {
		ConnectivityManager connectivity = (ConnectivityManager) screen.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(wifi ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
	}

	/** A row of the first group: the group's own (-1) or a song's. */
	private View row(int song) {
		PlayQueueFragment queue = (PlayQueueFragment) main.getFragment("Play Queue");
		View list = main.findViewById(R.id.playQueue);
		// The adapter builds the rows directly, with no layout, so songs show even in a collapsed
		// group.
		return song < 0 ? queue.adapter.getGroupView(0, true, null, (ExpandableListView) list)
				: queue.adapter.getChildView(0, song, false, null, (ExpandableListView) list);
	}

	/** Opens the menu of a row by its button. */
	private PopupMenu menu(int song) {
		row(song).findViewById(song < 0 ? R.id.groupOptionsButton : R.id.childOptionsButton).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void choose(PopupMenu menu, int item) {
		assertTrue(menu.getMenu().findItem(item).isVisible());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		LibraryScreen.idle();
	}

	/** The next request a menu started for the download service. */
	private Intent nextDownload() {
		Intent intent;
		// Services other than the download service started on the way are skipped.
		while (!(intent = shadowOf(screen.app).getNextStartedService()).getComponent().getClassName().equals(DaapDownloadService.class.getName())) {
		}
		return intent;
	}

	/** Runs the downloads the menus started, as Android runs the service for each request. */
	private void runDownloads() {
		Intent intent;
		while ((intent = shadowOf(screen.app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(DaapDownloadService.class.getName())) {
				// Each request gets a fresh service, destroyed afterwards, as Android does for an
				// IntentService.
				Robolectric.buildIntentService(DaapDownloadService.class, intent).create().handleIntent().destroy();
			}
		}
		LibraryScreen.idle();
	}
}
