// Stands in for MusicBrainz's XML web service (https://musicbrainz.org/ws/2/release/?query=..): the
// release search. The query's terms ("phrase" for the release title, artistname:"phrase" or
// artist:"phrase", joined by AND; backslash escapes allowed) must all match, without regard to case
// or blanks; the answer is an mmd-2.0 release-list with each release's id, title, artist credit,
// date, country and ASIN, honouring limit and offset. The releases are the lines of
// releases.txt in its folder: id, artist, title, date, country, ASIN, separated by tabs.
package net.evvivo.standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvivo.standin.Http;

/**
 * Answers release searches by keeping each line of releases.txt that matches every quoted term of
 * the query, then writes the slice picked by offset and by limit (held to 1 to 100, 25 if not
 * given) as mmd-2.0 XML.
 */
final class MusicBrainz implements Http.Handler {

	private static final Pattern TERM = Pattern.compile("(?:(\\w+):)?\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final String XML = "application/xml; charset=utf-8";

	private final File folder;

	MusicBrainz(final File folder) {
		this.folder = folder;
	}

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Http.query(exchange);
		if (!path.equals("/ws/2/release/") && !path.equals("/ws/2/release")) return error(exchange, 404, "Not Found");
		if (query.get("query") == null) return error(exchange, 400, "This stand-in only searches releases: give a query.");
		List<String[]> terms = new ArrayList<>();
		Matcher m = TERM.matcher(query.get("query"));
		while (m.find()) {
			terms.add(new String[] { m.group(1) == null ? "release" : m.group(1), m.group(2).replaceAll("\\\\(.)", "$1") });
		}
		if (terms.isEmpty()) return error(exchange, 400, "No quoted term in the query.");
		int limit = Math.max(1, Math.min(100, Http.number(query.get("limit"), 25)));
		int offset = Math.max(0, Http.number(query.get("offset"), 0));

		List<String[]> found = new ArrayList<>();
		for (String line : Files.readAllLines(new File(folder, "releases.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] release = line.split("\t", -1);
			if (line.startsWith("#") || release.length < 6) continue;
			if (terms.stream().allMatch(term -> matches(term[0], term[1], release))) found.add(release);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
				.append("<metadata xmlns=\"http://musicbrainz.org/ns/mmd-2.0#\" xmlns:ns2=\"http://musicbrainz.org/ns/ext#-2.0\">")
				.append("<release-list count=\"").append(found.size()).append("\" offset=\"").append(offset).append("\">");
		for (String[] release : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
			String artistId = UUID.nameUUIDFromBytes(Http.normal(release[1]).getBytes(StandardCharsets.UTF_8)).toString();
			xml.append("<release id=\"").append(Http.html(release[0])).append("\" ns2:score=\"100\"><title>").append(Http.html(release[2]))
					.append("</title><status>Official</status><artist-credit><name-credit><artist id=\"").append(artistId)
					.append("\"><name>").append(Http.html(release[1])).append("</name><sort-name>").append(Http.html(release[1]))
					.append("</sort-name></artist></name-credit></artist-credit>");
			if (!release[3].isEmpty()) xml.append("<date>").append(Http.html(release[3])).append("</date>");
			if (!release[4].isEmpty()) xml.append("<country>").append(Http.html(release[4])).append("</country>");
			if (!release[5].isEmpty()) xml.append("<asin>").append(Http.html(release[5])).append("</asin>");
			xml.append("</release>");
		}
		xml.append("</release-list></metadata>");
		return Http.send(exchange, 200, XML, xml.toString());
	}

	/**
	 * Unlike MusicBrainz's search, which also finds partial matches and ranks them by score, a
	 * term here must equal the whole title or artist after Http.normal, any other field matches
	 * nothing, and each score is a fixed 100.
	 */
	private static boolean matches(final String field, final String phrase, final String[] release) {
		switch (field) {
			case "release":
				return Http.normal(release[2]).equals(Http.normal(phrase));
			case "artist":
			case "artistname":
				return Http.normal(release[1]).equals(Http.normal(phrase));
			default:
				return false;
		}
	}

	private static int error(final HttpExchange exchange, final int status, final String text) throws IOException {
		return Http.send(exchange, status, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><error><text>"
				+ Http.html(text) + "</text></error>");
	}
}
