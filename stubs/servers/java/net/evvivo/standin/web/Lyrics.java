// Stands in for the lyrics wiki at lyrics.wikia.com: api.php?action=lyrics&artist=..&song=..
// &fmt=realjson (artist, song, the first lines as "lyrics" or "Not found", and the url of the song's
// page) and the song pages (/Artist:Song) whose div.lyricbox holds the lyrics, one line per <br />.
// The songs are the text files of its folder: the artist on the first line, the song on the second,
// a blank line, then the lyrics. Artist and song are matched without regard to case or blanks.
package net.evvivo.standin.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.evvivo.standin.Http;

final class Lyrics implements Http.Handler {

	private static final String SITE = "http://lyrics.wikia.com";
	private static final String HTML = "text/html; charset=utf-8";

	private final File folder;

	Lyrics(final File folder) {
		this.folder = folder;
	}

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api.php")) return api(exchange, Http.query(exchange));
		int colon = path.indexOf(':');
		Song song = colon > 1 ? find(path.substring(1, colon).replace('_', ' '), path.substring(colon + 1).replace('_', ' ')) : null;
		if (song == null) return Http.send(exchange, 404, HTML, "<html><body><p>There is currently no text in this page.</p></body></html>");
		StringBuilder box = new StringBuilder();
		for (String line : song.lines) {
			if (box.length() != 0) box.append("<br />");
			box.append(Http.html(line));
		}
		String title = Http.html(song.artist + ":" + song.title);
		return Http.send(exchange, 200, HTML, "<!DOCTYPE html><html><head><title>" + title + " Lyrics</title></head><body><h1>"
				+ title + " Lyrics</h1><div class='lyricbox'>" + box + "</div></body></html>");
	}

	private int api(final HttpExchange exchange, final Map<String, String> query) throws IOException {
		ObjectNode answer = new ObjectMapper().createObjectNode();
		String artist = query.get("artist");
		String title = query.get("song");
		if (!"lyrics".equals(query.get("action")) || !"realjson".equals(query.get("fmt")) || artist == null || title == null) {
			answer.put("error", "this api.php answers action=lyrics with artist, song and fmt=realjson");
			return Http.send(exchange, 400, "application/json", answer.toString());
		}
		Song song = find(artist, title);
		if (song == null) {
			answer.put("artist", artist).put("song", title).put("lyrics", "Not found").put("url", SITE);
		} else {
			List<String> start = song.lines.subList(0, Math.min(2, song.lines.size()));
			answer.put("artist", song.artist).put("song", song.title).put("lyrics", String.join("\n", start) + "\n[...]")
					.put("url", SITE + "/" + Http.encode(song.artist.replace(' ', '_')) + ":" + Http.encode(song.title.replace(' ', '_')));
		}
		return Http.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
	}

	private Song find(final String artist, final String title) throws IOException {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".txt"));
		if (files == null) return null;
		for (File file : files) {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			if (lines.size() > 3 && Http.normal(lines.get(0)).equals(Http.normal(artist))
					&& Http.normal(lines.get(1)).equals(Http.normal(title))) {
				int end = lines.size();
				while (end > 3 && lines.get(end - 1).isBlank()) end--;
				return new Song(lines.get(0).trim(), lines.get(1).trim(), lines.subList(3, end));
			}
		}
		return null;
	}

	private static final class Song {
		final String artist;
		final String title;
		final List<String> lines;

		Song(final String artist, final String title, final List<String> lines) {
			this.artist = artist;
			this.title = title;
			this.lines = lines;
		}
	}
}
