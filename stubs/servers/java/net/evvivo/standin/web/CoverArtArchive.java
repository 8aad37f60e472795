// Stands in for the Cover Art Archive (coverartarchive.org): /release/<MBID> lists a release's
// pictures as JSON (id, types, front, back, image URL), /release/<MBID>/<id>.<ext> sends one, and a
// release without pictures gets 404, an id that is not an MBID 400. The pictures of a release are
// the files of the subfolder named by its MBID, named "<id>-<type>.<ext>" ("1001-front.jpg",
// "1002-back.jpg"; "<id>.<ext>" has no type).
package net.evvivo.standin.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvivo.standin.Http;

final class CoverArtArchive implements Http.Handler {

	/**
	 * Only numbered pictures are served, and directly; the Cover Art Archive also serves /front,
	 * /back and sized thumbnails, through redirects to the Internet Archive.
	 */
	private static final Pattern RELEASE = Pattern.compile("/release/([^/]+)(?:/(\\d+)\\.\\w+)?/?");
	private static final Pattern MBID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	private static final Pattern PICTURE = Pattern.compile("(\\d+)((?:-[a-z]+)*)\\.(\\w+)");

	private final File folder;

	CoverArtArchive(final File folder) {
		this.folder = folder;
	}

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		Matcher m = RELEASE.matcher(exchange.getRequestURI().getPath());
		if (!m.matches()) return Http.send(exchange, 404, "text/plain", "Not Found\n");
		String mbid = m.group(1);
		if (!MBID.matcher(mbid).matches()) return Http.send(exchange, 400, "text/plain", mbid + " is not a valid MBID\n");
		File[] files = new File(folder, mbid).listFiles((dir, name) -> PICTURE.matcher(name).matches());
		if (files == null || files.length == 0) {
			return Http.send(exchange, 404, "text/plain", "No cover art found for release " + mbid + "\n");
		}
		Arrays.sort(files);
		ObjectNode answer = new ObjectMapper().createObjectNode();
		ArrayNode images = answer.putArray("images");
		for (File file : files) {
			Matcher picture = PICTURE.matcher(file.getName());
			picture.matches();
			if (picture.group(1).equals(m.group(2))) return Http.sendFile(exchange, file);
			ObjectNode image = images.addObject();
			ArrayNode types = image.put("id", Long.parseLong(picture.group(1))).putArray("types");
			for (String type : picture.group(2).split("-")) {
				if (!type.isEmpty()) types.add(Character.toUpperCase(type.charAt(0)) + type.substring(1));
			}
			image.put("front", picture.group(2).contains("-front")).put("back", picture.group(2).contains("-back"))
					.put("approved", true).put("comment", "")
					.put("image", "http://coverartarchive.org/release/" + mbid + "/" + picture.group(1) + "." + picture.group(3));
		}
		if (m.group(2) != null) return Http.send(exchange, 404, "text/plain", "Not Found\n");
		answer.put("release", "https://musicbrainz.org/release/" + mbid);
		return Http.send(exchange, 200, "application/json", answer.toString());
	}
}
