/*
 * Serves the sample folder from a DaapServer on a port the system picks, registers that server and
 * logs in to it. It then runs DaapDownloadService on the test thread and reads the cache folder
 * that AudioFileStore maps to the server. One test compares the written bytes with the song's
 * file. The other fills the cache with 25 files under another server id and shows that
 * productOwned decides whether song 2 still gets written.
 */
package net.evvivo.daaper.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.android.DaapDownloadService;
import net.evvivo.standin.daap.DaapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A song downloaded by DaapDownloadService from the stand-in share into the app's cache folder.
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private final DaaperApplication app = (DaaperApplication) RuntimeEnvironment.getApplication();
	/**
	 * Port 0 lets the system choose a free port; getPort gives the chosen one, which addServer
	 * stores.
	 */
	private final DaapServer share = new DaapServer(new File("stubs/servers/data/daap"), 0, null, null);
	private ServerInfo server;

	@Before
	public void loginToShare() throws Exception {
		share.start();
		// The device is put on Wi-Fi before the login and the downloads run.
		LibraryFixture.connectWifi(app);
		server = LibraryFixture.addServer(app, share.getPort());
		LibraryFixture.login(app, server);
	}

	@After
	public void stopShare() throws Exception {
		share.stop();
	}

	/** Downloads song 2 ("Noon") as the song's menu asks for it. */
	private void download(boolean productOwned) {
		// These extras name song 2 of the sample library, the one read from First Light/02
		// Noon.mp3; only productOwned differs between the calls.
		Intent intent = new Intent(app, DaapDownloadService.class).putExtra("daapServerId", server.lastSeen)
				.putExtra("daapSongId", 2L).putExtra("songName", "Noon").putExtra("artistName", "Ada Tone")
				.putExtra("songFormat", "MP3").putExtra("productOwned", productOwned);
		// handleIntent runs the service's work on this thread, so the file is complete by the time
		// download returns.
		Robolectric.buildIntentService(DaapDownloadService.class, intent).create().handleIntent();
	}

	@Test
	public void writesTheSongIntoTheCacheFolder() throws Exception {
		download(false);
		// The cached file is named by song id and format, so song 2 in MP3 becomes 2.mp3 in the
		// server's cache folder.
		File song = new File(new AudioFileStore(app, app.musicDirectory, 0).getServerDirectory(server.lastSeen).cacheDir, "2.mp3");
		assertArrayEquals(Files.readAllBytes(new File("stubs/servers/data/daap/First Light/02 Noon.mp3").toPath()),
				Files.readAllBytes(song.toPath()));
	}

	@Test
	public void refusesPast25CachedSongsUnlessTheProductIsOwned() throws Exception {
		AudioFileStore cache = new AudioFileStore(app, app.musicDirectory, 0);
		// A different server id, so the 25 files fill the cache without being song 2 of this
		// server.
		File other = cache.getServerDirectory(server.lastSeen + 1).cacheDir;
		for (int i = 1; i <= 25; i++) {
			new File(other, i + ".mp3").createNewFile();
		}
		download(false);
		// With 25 songs already cached, song 2 is refused without the product and written once the
		// product is owned.
		assertFalse(cache.isTrackCached(server.lastSeen, 2));
		download(true);
		assertTrue(cache.isTrackCached(server.lastSeen, 2));
	}
}
