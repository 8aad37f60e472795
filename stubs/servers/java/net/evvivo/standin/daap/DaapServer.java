// Stands in for a DAAP music share (the shared music library server the app lists, logs in to,
// syncs and streams from): serves a folder of MP3 files over DAAP, every answer computed from the
// folder and the files' ID3 tags, and announces itself over mDNS as _daap._tcp.local. with jmdns.
//
// Run: DaapServer FOLDER PORT [PASSWORD] [--address=IP] [--no-mdns] [--digest-only]
// (port 0 takes a free port; the announcement goes out on IP, by default the first site-local
// address, else the loopback address; --digest-only refuses Basic credentials, so a login passes
// only with Digest after the 401 challenge).
package net.evvivo.standin.daap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import net.evvivo.standin.Http;
import net.evvivo.standin.daap.MusicLibrary.Playlist;
import net.evvivo.standin.daap.MusicLibrary.Song;

public final class DaapServer {

	public static final String SERVICE_TYPE = "_daap._tcp.local.";

	private static final int DATABASE_ID = 1;

	/** The song fields this server knows, by their meta names, in the order they are written. */
	private static final List<String> SONG_FIELDS = Arrays.asList("dmap.itemkind", "dmap.itemid", "dmap.itemname",
			"dmap.containeritemid", "daap.songcompilation", "daap.songartist", "daap.songtime", "daap.songyear",
			"daap.songalbum", "daap.songformat", "daap.songtracknumber", "daap.songdiscnumber", "daap.songgenre",
			"daap.songuserrating", "daap.songsize", "daap.songbitrate");

	private static final Pattern ITEMS = Pattern.compile("/databases/(\\d{1,9})/items");
	private static final Pattern CONTAINERS = Pattern.compile("/databases/(\\d{1,9})/containers");
	private static final Pattern CONTAINER_ITEMS = Pattern.compile("/databases/(\\d{1,9})/containers/(\\d{1,9})/items");
	private static final Pattern SONG_FILE = Pattern.compile("/databases/(\\d{1,9})/items/(\\d{1,9})(\\.\\w+)?");
	private static final Pattern ARTWORK = Pattern.compile("/databases/(\\d{1,9})/items/(\\d{1,9})/extra_data/artwork");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");
	private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	private final File folder;
	private final String name;
	private final String password;
	private final InetAddress announceAddress;
	private final int requestedPort;
	private boolean digestOnly;
	private int songByteRate;
	private volatile String heldPath;
	private volatile CountDownLatch held = new CountDownLatch(0);
	private volatile boolean holding;
	private final List<String> log = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final Set<Long> sessions = ConcurrentHashMap.newKeySet();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private HttpServer http;
	private ExecutorService executor;
	private JmDNS jmdns;

	/**
	 * @param password null or empty for a share without one
	 * @param announceAddress where to announce the share over mDNS; null for no announcement
	 */
	public DaapServer(final File folder, final int port, final String password, final InetAddress announceAddress) {
		this.folder = folder.getAbsoluteFile();
		this.name = this.folder.toPath().normalize().getFileName().toString();
		this.requestedPort = port;
		this.password = password == null || password.isEmpty() ? null : password;
		this.announceAddress = announceAddress;
	}

	/** Refuses HTTP Basic credentials: a login then needs Digest after the 401 challenge. */
	public void setDigestOnly(final boolean digestOnly) {
		this.digestOnly = digestOnly;
	}

	/**
	 * Sends songs at most this many bytes a second (0, the default: at once), like a share on a slow
	 * network, so a client can be seen acting while a song is still coming.
	 */
	public void setSongByteRate(final int bytesPerSecond) {
		this.songByteRate = bytesPerSecond;
	}

	/**
	 * Holds the answers to requests whose path starts with pathPrefix until release(), like a share
	 * that stalls, so a client can be seen acting while such a request is still out.
	 */
	public void hold(final String pathPrefix) {
		held = new CountDownLatch(1);
		holding = false;
		heldPath = pathPrefix;
	}

	/** Whether a request is being held now. */
	public boolean isHolding() {
		return holding;
	}

	public void release() {
		heldPath = null;
		held.countDown();
	}

	/** The requests answered so far: method, URI, the Range header if any, and the status. */
	public List<String> getLog() {
		return log;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void start() throws IOException {
		int songs = new MusicLibrary(folder, name).songs.size();
		listen(requestedPort);
		if (announceAddress != null) {
			Map<String, String> txt = new LinkedHashMap<>();
			txt.put("txtvers", "1");
			txt.put("Machine Name", name);
			txt.put("Password", password != null ? "true" : "false");
			jmdns = JmDNS.create(announceAddress);
			jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, getPort(), 0, 0, txt));
		}
		System.out.println("DAAP share \"" + name + "\" (" + songs + " songs) on port " + getPort()
				+ (password != null ? ", with a password" : "")
				+ (jmdns != null ? ", announced on " + announceAddress.getHostAddress() : ""));
	}

	private void listen(final int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	/**
	 * The share's network drops for a moment: its connections close, songs under way break off, and
	 * it listens again on its port with the same sessions.
	 */
	public void drop() throws IOException {
		int port = getPort();
		http.stop(0);
		executor.shutdownNow();
		listen(port);
	}

	public void stop() throws IOException {
		if (jmdns != null) {
			jmdns.unregisterAllServices();
			jmdns.close();
			jmdns = null;
		}
		http.stop(0);
		executor.shutdownNow();
	}

	private void handle(final HttpExchange exchange) {
		try {
			String heldPrefix = heldPath;
			if (heldPrefix != null && exchange.getRequestURI().getRawPath().startsWith(heldPrefix)) {
				holding = true;
				held.await();
			}
			int status = answer(exchange, exchange.getRequestURI().getRawPath(), Http.query(exchange));
			String range = exchange.getRequestHeaders().getFirst("Range");
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range != null ? " Range: " + range : "")
					+ " " + status;
			log.add(line);
			System.out.println(line);
		} catch (IOException | RuntimeException | InterruptedException e) {
			// mostly a client that closed the connection during a song
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + e);
		} finally {
			exchange.close();
		}
	}

	private int answer(final HttpExchange exchange, final String path, final Map<String, String> query) throws IOException {
		if (path.equals("/server-info")) return dmap(exchange, serverInfo());
		if (path.equals("/login")) {
			if (password != null && !authorized(exchange)) return challenge(exchange);
			long session;
			do {
				session = random.nextInt() & 0x7FFFFFFFL;
			} while (session == 0 || !sessions.add(session));
			return dmap(exchange, new Dmap().container("mlog", new Dmap().u32("mstt", 200).u32("mlid", session)));
		}
		// /content-codes, /update and /logout, which DAAP shares answer, get 404 here.
		if (!path.startsWith("/databases")) return error(exchange, 404, "Not Found");
		if (!sessions.contains(number(query.get("session-id")))) return error(exchange, 403, "Forbidden");

		MusicLibrary library = new MusicLibrary(folder, name);
		List<String> meta = query.containsKey("meta") ? Arrays.asList(query.get("meta").split(",")) : SONG_FIELDS;
		Matcher m;
		if (path.equals("/databases")) return dmap(exchange, databases(library));
		// The query, type, revision-number and delta parameters are ignored: every song is listed
		// each time, where a DAAP share filters by query and answers deltas.
		if ((m = ITEMS.matcher(path)).matches() && database(m)) {
			return dmap(exchange, songs("adbs", library.songs, meta));
		}
		if ((m = CONTAINERS.matcher(path)).matches() && database(m)) return dmap(exchange, containers(library));
		if ((m = CONTAINER_ITEMS.matcher(path)).matches() && database(m)) {
			Playlist playlist = library.playlist(Integer.parseInt(m.group(2)));
			if (playlist != null) return dmap(exchange, songs("apso", playlist.songs, meta));
		}
		if ((m = SONG_FILE.matcher(path)).matches() && database(m)) {
			Song song = library.song(Integer.parseInt(m.group(2)));
			if (song != null) return sendFile(exchange, song.file, "audio/mpeg", songByteRate);
		}
		if ((m = ARTWORK.matcher(path)).matches() && database(m)) {
			Song song = library.song(Integer.parseInt(m.group(2)));
			File cover = song != null ? MusicLibrary.cover(song) : null;
			if (cover != null) return sendFile(exchange, cover, cover.getName().endsWith(".png") ? "image/png" : "image/jpeg", 0);
		}
		return error(exchange, 404, "Not Found");
	}

	private Dmap serverInfo() {
		Dmap info = new Dmap().u32("mstt", 200).version("mpro", 2, 0, 6).version("apro", 3, 0, 8)
				.string("minm", name)
				.u8("mslr", 1)
				.u8("msau", password != null ? 2 : 0)
				.u32("mstm", 1800)
				.u32("msdc", 1)
				.u16("ated", 1);
		return new Dmap().container("msrv", info);
	}

	private Dmap databases(final MusicLibrary library) {
		Dmap database = new Dmap().u32("miid", DATABASE_ID).u64("mper", MusicLibrary.persistentId(folder.getPath()))
				.string("minm", name).u32("mimc", library.songs.size()).u32("mctc", library.playlists.size());
		return new Dmap().container("avdb", listing(1, new Dmap().container("mlit", database)));
	}

	// Every playlist carries the fields clients rely on, asked for or not; there are no smart
	// playlists here, so no smart-playlist flag is ever sent.
	private Dmap containers(final MusicLibrary library) {
		Dmap items = new Dmap();
		for (Playlist playlist : library.playlists) {
			Dmap item = new Dmap().u32("miid", playlist.id).u64("mper", playlist.persistentId)
					.string("minm", playlist.name).u32("mimc", playlist.songs.size());
			if (playlist.base) item.u8("abpl", 1);
			items.container("mlit", item);
		}
		return new Dmap().container("aply", listing(library.playlists.size(), items));
	}

	private Dmap songs(final String code, final List<Song> songs, final List<String> meta) {
		Dmap items = new Dmap();
		for (Song song : songs) {
			Dmap item = new Dmap();
			for (String field : SONG_FIELDS) {
				if (meta.contains(field)) songField(item, field, song);
			}
			items.container("mlit", item);
		}
		return new Dmap().container(code, listing(songs.size(), items));
	}

	private static void songField(final Dmap item, final String field, final Song song) {
		Mp3File mp3 = song.mp3;
		switch (field) {
		case "dmap.itemkind":
			item.u8("mikd", 2);
			break;
		case "dmap.itemid":
		case "dmap.containeritemid":
			item.u32(field.equals("dmap.itemid") ? "miid" : "mcti", song.id);
			break;
		case "dmap.itemname":
			item.string("minm", song.title);
			break;
		case "daap.songcompilation":
			item.u8("asco", mp3.number("TCMP") == 1 ? 1 : 0);
			break;
		case "daap.songartist":
			item.string("asar", mp3.tag("TPE1"));
			break;
		case "daap.songtime":
			item.u32("astm", mp3.duration);
			break;
		case "daap.songyear":
			item.u16("asyr", mp3.number(mp3.tag("TDRC") != null ? "TDRC" : "TYER"));
			break;
		case "daap.songalbum":
			item.string("asal", mp3.tag("TALB"));
			break;
		case "daap.songformat":
			item.string("asfm", "mp3");
			break;
		case "daap.songtracknumber":
			item.u16("astn", mp3.number("TRCK"));
			break;
		case "daap.songdiscnumber":
			item.u16("asdn", mp3.number("TPOS"));
			break;
		case "daap.songgenre":
			item.string("asgn", mp3.tag("TCON"));
			break;
		case "daap.songuserrating":
			// the files carry no rating
			item.u8("asur", 0);
			break;
		case "daap.songsize":
			item.u32("assz", mp3.size);
			break;
		case "daap.songbitrate":
			item.u16("asbr", mp3.bitrate);
			break;
		default:
			break;
		}
	}

	private static Dmap listing(final int count, final Dmap items) {
		return new Dmap().u32("mstt", 200).u8("muty", 0).u32("mtco", count).u32("mrco", count).container("mlcl", items);
	}

	private static boolean database(final Matcher m) {
		return Integer.parseInt(m.group(1)) == DATABASE_ID;
	}

	// HTTP Basic with the password (any user name) unless digestOnly, or Digest answering one of our nonces
	private boolean authorized(final HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		try {
			if (auth != null && !digestOnly && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
				String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				return password.equals(credentials.substring(credentials.indexOf(':') + 1));
			}
			if (auth != null && auth.regionMatches(true, 0, "Digest ", 0, 7)) {
				Map<String, String> p = new HashMap<>();
				Matcher m = DIGEST_PARAM.matcher(auth.substring(7));
				while (m.find()) p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
				String uri = p.get("uri");
				if (uri == null || !nonces.contains(p.get("nonce")) || !name.equals(p.get("realm"))
						|| !exchange.getRequestURI().getRawPath().equals(URI.create(uri).getRawPath())) return false;
				String ha1 = md5(p.get("username") + ":" + name + ":" + password);
				String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
				String qop = p.get("qop");
				String response = md5(ha1 + ":" + p.get("nonce") + ":"
						+ (qop != null ? p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" : "") + ha2);
				return response.equals(p.get("response"));
			}
		} catch (IllegalArgumentException e) {
			// a malformed header
		}
		return false;
	}

	private int challenge(final HttpExchange exchange) throws IOException {
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		String hex = HexFormat.of().formatHex(nonce);
		nonces.add(hex);
		exchange.getResponseHeaders().add("WWW-Authenticate",
				"Digest realm=\"" + name + "\", nonce=\"" + hex + "\", qop=\"auth\", algorithm=MD5");
		return error(exchange, 401, "Unauthorized");
	}

	private static String md5(final String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private int dmap(final HttpExchange exchange, final Dmap answer) throws IOException {
		exchange.getResponseHeaders().set("DAAP-Server", name);
		return Http.send(exchange, 200, "application/x-dmap-tagged", answer.bytes());
	}

	private static int error(final HttpExchange exchange, final int status, final String text) throws IOException {
		return Http.send(exchange, status, "text/html", "<html><body><h1>" + status + " " + text + "</h1></body></html>");
	}

	// the whole file, or from the first byte a Range header asks for; with a byte rate, a tenth of a
	// second's worth every tenth of a second
	private static int sendFile(final HttpExchange exchange, final File file, final String type, final int byteRate)
			throws IOException {
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
		if (m != null && m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				return error(exchange, 416, "Range Not Satisfiable");
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.sendResponseHeaders(status, end - start + 1);
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skipNBytes(start);
			byte[] buffer = new byte[byteRate > 0 ? Math.max(1, byteRate / 10) : 8192];
			long left = end - start + 1;
			int n;
			while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(buffer, 0, n);
				left -= n;
				if (byteRate > 0) {
					out.flush();
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			throw new IOException("stopped", e);
		}
		return status;
	}

	private static long number(final String value) {
		try {
			return value != null ? Long.parseLong(value) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The first site-local address of an interface that is up, else the loopback address. */
	static InetAddress defaultAddress() throws IOException {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!nif.isUp()) continue;
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				if (address.isSiteLocalAddress()) return address;
			}
		}
		return InetAddress.getLoopbackAddress();
	}

	public static void main(final String[] args) throws Exception {
		List<String> positional = new ArrayList<>();
		InetAddress address = null;
		boolean announce = true;
		boolean digestOnly = false;
		for (String arg : args) {
			if (arg.startsWith("--address=")) address = InetAddress.getByName(arg.substring(10));
			else if (arg.equals("--no-mdns")) announce = false;
			else if (arg.equals("--digest-only")) digestOnly = true;
			else positional.add(arg);
		}
		if (positional.size() < 2 || positional.size() > 3 || !new File(positional.get(0)).isDirectory()) {
			System.err.println("usage: DaapServer FOLDER PORT [PASSWORD] [--address=IP] [--no-mdns] [--digest-only]");
			System.exit(2);
		}
		if (announce && address == null) address = defaultAddress();
		final DaapServer server = new DaapServer(new File(positional.get(0)), Integer.parseInt(positional.get(1)),
				positional.size() > 2 ? positional.get(2) : null, announce ? address : null);
		server.setDigestOnly(digestOnly);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		Thread.currentThread().join();
	}
}
