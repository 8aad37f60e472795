// Stands in for last.fm's web service (ws.audioscrobbler.com/2.0/): method=album.getinfo with an
// api_key, artist, album and format=json answers the album with its pictures in the sizes small to
// mega, all on userserve-ak.last.fm, or last.fm's error 6 "Album not found". The albums are the
// pictures of its folder, named "Artist - Album.png" (or .jpg).
package net.evvivo.standin.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import net.evvivo.standin.Http;

/**
 * Answers album.getinfo by finding the picture whose "Artist - Album" name equals the query after
 * Http.normal, then lists that one file five times through Images.url, once per size path; failed
 * checks give last.fm-style error JSON.
 */
final class LastFm implements Http.Handler {

	private static final String[] SIZES = { "small", "medium", "large", "extralarge", "mega" };
	private static final String[] SIZE_PATHS = { "34s", "64s", "174s", "300x300", "_" };

	private final File folder;

	LastFm(final File folder) {
		this.folder = folder;
	}

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		Map<String, String> query = Http.query(exchange);
		ObjectNode answer = new ObjectMapper().createObjectNode();
		String artist = query.get("artist");
		String album = query.get("album");
		if (!exchange.getRequestURI().getPath().startsWith("/2.0")) return Http.send(exchange, 404, "text/plain", "Not Found\n");
		if (query.get("api_key") == null || query.get("api_key").isEmpty()) {
			return error(exchange, 403, answer, 10, "Invalid API key - You must be granted a valid key by last.fm");
		}
		if (!"album.getinfo".equalsIgnoreCase(query.get("method"))) {
			return error(exchange, 400, answer, 3, "Invalid Method - No method with that name in this package");
		}
		if (artist == null || album == null) {
			return error(exchange, 400, answer, 6, "Invalid parameters - Your request is missing a required parameter");
		}
		File picture = find(artist, album);
		if (picture == null) return error(exchange, 200, answer, 6, "Album not found");
		String name = picture.getName().substring(0, picture.getName().lastIndexOf('.'));
		int dash = name.indexOf(" - ");
		// Unlike last.fm, whose album also carries tracks, listeners, playcount and tags, this
		// object holds only name, artist, url and image.
		ObjectNode found = answer.putObject("album");
		found.put("name", name.substring(dash + 3)).put("artist", name.substring(0, dash))
				.put("url", "https://www.last.fm/music/" + Http.encode(name.substring(0, dash)) + "/" + Http.encode(name.substring(dash + 3)));
		ArrayNode images = found.putArray("image");
		for (int i = 0; i < SIZES.length; i++) {
			images.addObject().put("#text", Images.url("userserve-ak.last.fm", "/serve/" + SIZE_PATHS[i] + "/", picture))
					.put("size", SIZES[i]);
		}
		return Http.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
	}

	private File find(final String artist, final String album) {
		File[] files = folder.listFiles(File::isFile);
		String wanted = Http.normal(artist + " - " + album);
		if (files == null) return null;
		for (File file : files) {
			String name = file.getName();
			if (name.contains(" - ") && name.lastIndexOf('.') > 0 && Http.normal(name.substring(0, name.lastIndexOf('.'))).equals(wanted)) {
				return file;
			}
		}
		return null;
	}

	private static int error(final HttpExchange exchange, final int status, final ObjectNode answer, final int code,
			final String message) throws IOException {
		answer.put("error", code).put("message", message).putArray("links");
		return Http.send(exchange, status, "application/json; charset=utf-8", answer.toString());
	}
}
