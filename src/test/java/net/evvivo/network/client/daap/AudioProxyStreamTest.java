package net.evvivo.network.client.daap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.service.AudioProxyServer;
import net.evvivo.daaper.service.LocalSocketServer;
import net.evvivo.network.client.http.Stoppable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A song played through the app's local audio proxy, as the media player is given it. */
@RunWith(RobolectricTestRunner.class)
public class AudioProxyStreamTest {

	private StandIn standIn;

	@After
	public void stopServer() throws Exception {
		standIn.stop();
	}

	/** What the stream player tells the media player controller. */
	private static final class Playback implements StreamPlayer.PlaybackListener {
		final List<String> durations = new ArrayList<>();
		final List<Integer> seeks = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		byte[] artwork;
		boolean cached;
		boolean ended;

		/**
		 * Kept as text, such as "2063 vbr", so one assert checks both the value and the kind.
		 */
		@Override public void onDurationComputed(int duration, boolean vbr) { durations.add(duration + (vbr ? " vbr" : " cbr")); }
		@Override public void onArtwork(byte[] artwork) { this.artwork = artwork; }
		@Override public void onFinish() { cached = true; }
		@Override public void onResumed() { }
		@Override public void onSeek(int duration) { seeks.add(duration); }
		@Override public void onStreamError(String error) { errors.add(error); }
		@Override public void onFrame(Stoppable streamer) { }
		@Override public void onFlagsReset(int errorType) { }
		@Override public void onFrameWritten(Stoppable streamer) { ended = true; }
	}

	/** The proxy URL of a song, set up as MediaPlayerController does before it plays one. */
	private String proxyUrl(int songId, Playback playback) {
		AudioProxyServer proxy = StandIn.app().serviceManager;
		// A new StreamPlayer is made only when none exists or it was built for another info
		// object, so within a test a later call keeps the first call's listener.
		if (proxy.httpProxy == null || proxy.httpProxy.model != standIn.info) {
			proxy.httpProxy = new StreamPlayer(proxy.executor, standIn.info, proxy.audioStates, proxy.audioDir, false);
			proxy.httpProxy.handler.listener = playback;
		}
		LocalSocketServer sockets = proxy.connectionHandler;
		// The local socket server is started once, and later calls reuse its port.
		if (sockets.serverSocket == null) {
			sockets.serverSocket = sockets.createServerSocket();
			proxy.executor.submit(new LocalSocketServer.ProxyRunnable(sockets));
		}
		String path = String.format(StandIn.app().getString(R.string.daap_server_item), standIn.info.version, songId);
		// lastSeen fills the /server/ segment and createdTime the session-id, the same fields the
		// cache path and the share's log show below.
		return String.format("http://%s:%d/server/%d%s?session-id=%d", sockets.serverSocket.getInetAddress().getHostAddress(),
				sockets.localPort, standIn.info.lastSeen, path, standIn.info.createdTime);
	}

	/** A logged-in server whose library was synced: a sync stores the id of its music database. */
	private static StandIn loggedIn() throws Exception {
		StandIn standIn = new StandIn(null, false, null);
		assertEquals(List.of(5), standIn.login());
		// Set as a sync would, and it goes into the item path.
		standIn.info.version = 1;
		return standIn;
	}

	private static byte[] tail(byte[] bytes, int length) {
		return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
	}

	private static byte[] file(String name) throws Exception {
		return Files.readAllBytes(new File(StandIn.FOLDER, name).toPath());
	}

	/** Where the audio starts: after the ID3v2 tag, whose size is a sync-safe integer. */
	private static int audioStart(byte[] song) {
		// The size takes 7 bits per byte, so bytes 00 00 02 01 give 2 * 128 + 1 = 257, and the
		// audio starts at 267, after the 10-byte header.
		return 10 + ((song[6] & 0x7f) << 21 | (song[7] & 0x7f) << 14 | (song[8] & 0x7f) << 7 | (song[9] & 0x7f));
	}

	private static byte[] read(HttpURLConnection player) throws Exception {
		try (InputStream in = player.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void streamsASongWithItsXingDurationAndCoverArt() throws Exception {
		standIn = loggedIn();
		Playback playback = new Playback();
		HttpURLConnection player = (HttpURLConnection) new URL(proxyUrl(1, playback)).openConnection();
		assertEquals(200, player.getResponseCode());
		byte[] body = read(player);
		// Waited for so the cache file read below is complete.
		StandIn.await("the song to be cached", () -> playback.cached);

		byte[] song = file("First Light/01 Morning.mp3");
		byte[] cover = file("First Light/cover.jpg");
		int audioStart = audioStart(song);
		// the player gets the ID3 tag without its picture frame (header, encoding, "image/jpeg",
		// type, empty description: 24 bytes, then the picture), and the audio as it is
		assertEquals(player.getContentLength(), body.length);
		// The 24 bytes are the frame header 10, encoding 1, "image/jpeg" with its terminator 11,
		// type 1, and the empty description's terminator 1.
		assertEquals(song.length - 24 - cover.length, body.length);
		// Only the audio is compared, because the tag shrank and earlier offsets differ.
		assertArrayEquals(tail(song, song.length - audioStart), tail(body, song.length - audioStart));
		// the picture goes to the player controller; the duration comes from the Xing header:
		// 79 frames of 576 samples at 22050 Hz
		assertArrayEquals(cover, playback.artwork);
		// 79 * 576 / 22050 = 2.0637 s, truncated to 2063 ms.
		assertEquals(List.of("2063 vbr"), playback.durations);
		// and the song as the server sent it is kept in the stream cache
		File cached = new File(StandIn.app().serviceManager.audioDir, AudioFileStore.getServerSubpath(standIn.info.lastSeen) + "/1.mp3");
		assertArrayEquals(song, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void aPlayerThatHangsUpBeforeItsHeadersEndLeavesTheProxyServing() throws Exception {
		standIn = loggedIn();
		URL url = new URL(proxyUrl(2, new Playback()));
		// a player hangs up after its request line
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			// Only the request line is sent, without the blank line that ends the headers, before
			// the socket closes.
			socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.1\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		HttpURLConnection player = (HttpURLConnection) url.openConnection();
		player.setReadTimeout(10000);
		assertEquals(200, player.getResponseCode());
		assertArrayEquals(tail(file("First Light/02 Noon.mp3"), 2000), tail(read(player), 2000));
	}

	@Test
	public void aCbrSongsDurationComesFromItsAudioBytes() throws Exception {
		standIn = loggedIn();
		Playback playback = new Playback();
		read((HttpURLConnection) new URL(proxyUrl(3, playback)).openConnection());
		StandIn.await("the duration", () -> !playback.durations.isEmpty());
		// 32 kbit/s over the bytes after the ID3 tag: 3056 ms, as the share says
		byte[] song = file("Night Signals/01 Dusk.mp3");
		// 32 kbit/s is 32 bits per ms, so 3056 ms means about 12224 audio bytes, as the division
		// truncates.
		assertEquals(List.of((song.length - audioStart(song)) * 8 / 32 + " cbr"), playback.durations);
	}

	@Test
	public void aSeekOfThePlayerBecomesARangeRequest() throws Exception {
		standIn = loggedIn();
		// the media player seeks by asking again from a byte on, before the song is in the cache
		HttpURLConnection player = (HttpURLConnection) new URL(proxyUrl(3, new Playback())).openConnection();
		player.setRequestProperty("Range", "bytes=5000-");
		byte[] song = file("Night Signals/01 Dusk.mp3");
		// the server's partial answer passes through
		assertEquals(206, player.getResponseCode());
		// The range end is inclusive, so the last byte is length - 1.
		assertEquals("bytes 5000-" + (song.length - 1) + "/" + song.length, player.getHeaderField("Content-Range"));
		assertArrayEquals(tail(song, song.length - 5000), read(player));
	}

	/** Reads the player's answer, and drops the share's network once the first 1000 bytes came. */
	private byte[] readWithADrop(HttpURLConnection player) throws Exception {
		player.setReadTimeout(20000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = player.getInputStream()) {
			body.write(in.readNBytes(1000));
			// The share's connection is dropped mid-song, so the rest must come from a new
			// request.
			standIn.server.drop();
			in.transferTo(body);
		}
		return body.toByteArray();
	}

	@Test
	public void aRangeRequestOrASeekGoesOnAfterTheNetworkDropsIt() throws Exception {
		standIn = loggedIn();
		// At 2000 bytes/s the share is still sending when the drop comes.
		standIn.server.setSongByteRate(2000);
		Playback playback = new Playback();
		// the proxy asks the share again for the bytes after those it passed on
		HttpURLConnection player = (HttpURLConnection) new URL(proxyUrl(3, playback)).openConnection();
		player.setRequestProperty("Range", "bytes=5000-");
		byte[] song = file("Night Signals/01 Dusk.mp3");
		assertArrayEquals(tail(song, song.length - 5000), readWithADrop(player));
		// and the stream ends well, with only the drop reported
		StandIn.await("the end of the stream", () -> playback.ended);
		// Exactly one error is reported, the drop, and resuming adds none.
		assertEquals(1, playback.errors.size());

		// a seek's answer goes on from where it broke off too, not from the song's start
		String url = proxyUrl(1, playback);
		player = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, player.getResponseCode());
		StandIn.await("the duration", () -> !playback.durations.isEmpty());
		player.disconnect();
		HttpURLConnection seek = (HttpURLConnection) new URL(url + "&seekto=1000").openConnection();
		byte[] body = readWithADrop(seek);
		// The announced length still matches what arrived across the drop.
		assertEquals(seek.getContentLength(), body.length);
		assertArrayEquals(tail(file("First Light/01 Morning.mp3"), 2000), tail(body, 2000));
	}

	@Test
	public void aSeekWhileTheSongComesIsARangeRequestAtItsXingTocPosition() throws Exception {
		standIn = loggedIn();
		// a slow share: the song is still coming when the player seeks
		standIn.server.setSongByteRate(2000);
		Playback playback = new Playback();
		String url = proxyUrl(1, playback);
		HttpURLConnection player = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, player.getResponseCode());
		StandIn.await("the duration", () -> !playback.durations.isEmpty());
		// the player leaves the stream and asks for it from 1000 ms on
		player.disconnect();
		HttpURLConnection seek = (HttpURLConnection) new URL(url + "&seekto=1000").openConnection();
		assertEquals(200, seek.getResponseCode());
		byte[] body = read(seek);
		assertEquals(seek.getContentLength(), body.length);

		byte[] song = file("First Light/01 Morning.mp3");
		// the Xing header follows the header and side information of the first (MPEG-2 mono) frame
		int xing = audioStart(song) + 4 + 9;
		assertEquals("Xing", new String(song, xing, 4, StandardCharsets.ISO_8859_1));
		// 1000 ms lies in the TOC entry of 48 % (from 990 ms of 2063), which starts toc[48] / 256 of
		// the audio bytes in
		long position = audioStart(song) + (song[xing + 16 + 48] & 0xff) * (long) ByteBuffer.wrap(song).getInt(xing + 12) / 256;
		// The share logs each request as path, Range header and status.
		String request = "/items/1.mp3?session-id=" + standIn.info.createdTime + " Range: bytes=" + position + "- 206";
		StandIn.await("the server to answer the seek", () -> standIn.server.getLog().stream().anyMatch(l -> l.endsWith(request)));
		// the player resumes with the frame that reaches 1000 ms: 990 ms and one frame of 26 ms
		assertEquals(List.of(1016), playback.seeks);
		assertArrayEquals(tail(song, 2000), tail(body, 2000));
	}

	@Test
	public void aSeekIntoTheFirstXingTocEntryStartsAtTheTimeAskedFor() throws Exception {
		standIn = loggedIn();
		Playback playback = new Playback();
		String url = proxyUrl(1, playback);
		read((HttpURLConnection) new URL(url).openConnection());
		StandIn.await("the song to be cached", () -> playback.cached);
		// 10 ms lies in the TOC entry of 0 %, which starts at 0 ms: the position is the same share
		// of the audio bytes, as without a TOC
		HttpURLConnection seek = (HttpURLConnection) new URL(url + "&seekto=10").openConnection();
		seek.setReadTimeout(20000);
		byte[] body = read(seek);
		assertEquals(seek.getContentLength(), body.length);
		StandIn.await("the seek", () -> !playback.seeks.isEmpty());
		// Entry 0 starts at 0 ms, so the seek lands at the time asked for, not at a TOC boundary.
		assertEquals(List.of(10), playback.seeks);
		assertArrayEquals(tail(file("First Light/01 Morning.mp3"), 2000), tail(body, 2000));
	}
}
