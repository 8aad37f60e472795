// Stands in for a DAAP music share: the library such a server shares, read from a folder of MP3
// files. Songs are numbered from 1 in path order; playlist 1 is the base playlist with all songs,
// then one playlist per folder holding songs (an album folder), then one per .m3u file.
package net.evvivo.standin.daap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

final class MusicLibrary {

	static final String[] COVER_NAMES = { "cover.jpg", "folder.jpg", "cover.png", "folder.png" };

	static final class Song {
		int id;
		File file;
		Mp3File mp3;
		String title;
	}

	static final class Playlist {
		int id;
		long persistentId;
		String name;
		boolean base;
		final List<Song> songs = new ArrayList<>();
	}

	final List<Song> songs = new ArrayList<>();
	final List<Playlist> playlists = new ArrayList<>();

	MusicLibrary(final File folder, final String name) throws IOException {
		Path root = folder.toPath().toAbsolutePath().normalize();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).sorted((a, b) -> relative(root, a).compareTo(relative(root, b)))
					.collect(Collectors.toList());
		}

		Map<String, Song> byPath = new LinkedHashMap<>();
		for (Path path : files) {
			if (!lowerName(path).endsWith(".mp3")) continue;
			Song song = new Song();
			song.id = songs.size() + 1;
			song.file = path.toFile();
			song.mp3 = new Mp3File(song.file);
			String title = song.mp3.tag("TIT2");
			String fileName = path.getFileName().toString();
			song.title = title != null && !title.isEmpty() ? title : fileName.substring(0, fileName.length() - 4);
			songs.add(song);
			byPath.put(relative(root, path), song);
		}

		Playlist base = add(name, name);
		base.base = true;
		base.songs.addAll(songs);

		TreeSet<String> albumFolders = new TreeSet<>();
		for (String path : byPath.keySet()) {
			if (path.indexOf('/') > 0) albumFolders.add(path.substring(0, path.lastIndexOf('/')));
		}
		for (String folderPath : albumFolders) {
			Playlist album = add(folderPath, folderPath.substring(folderPath.lastIndexOf('/') + 1));
			for (Map.Entry<String, Song> entry : byPath.entrySet()) {
				if (entry.getKey().startsWith(folderPath + "/")
						&& entry.getKey().indexOf('/', folderPath.length() + 1) < 0) album.songs.add(entry.getValue());
			}
		}

		for (Path path : files) {
			String fileName = lowerName(path);
			if (!fileName.endsWith(".m3u") && !fileName.endsWith(".m3u8")) continue;
			String listName = path.getFileName().toString();
			Playlist list = add(relative(root, path), listName.substring(0, listName.lastIndexOf('.')));
			for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				Song song = byPath.get(relative(root, path.resolveSibling(line.replace('\\', '/')).normalize()));
				if (song != null) list.songs.add(song);
			}
		}
	}

	Song song(final int id) {
		return id >= 1 && id <= songs.size() ? songs.get(id - 1) : null;
	}

	Playlist playlist(final int id) {
		return id >= 1 && id <= playlists.size() ? playlists.get(id - 1) : null;
	}

	/** The cover image beside a song's file, or null. */
	static File cover(final Song song) {
		for (String name : COVER_NAMES) {
			File cover = new File(song.file.getParentFile(), name);
			if (cover.isFile()) return cover;
		}
		return null;
	}

	static long persistentId(final String key) {
		CRC32 crc = new CRC32();
		crc.update(key.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	private Playlist add(final String key, final String name) {
		Playlist playlist = new Playlist();
		playlist.id = playlists.size() + 1;
		playlist.persistentId = persistentId(key);
		playlist.name = name;
		playlists.add(playlist);
		return playlist;
	}

	private static String relative(final Path root, final Path path) {
		return root.relativize(path).toString().replace(File.separatorChar, '/');
	}

	private static String lowerName(final Path path) {
		return path.getFileName().toString().toLowerCase(Locale.ROOT);
	}
}
