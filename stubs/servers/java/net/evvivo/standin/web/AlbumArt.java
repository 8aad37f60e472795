// Stands in for albumart.org's search (www.albumart.org/index.php?searchk=..&searchindex=Music): a
// result page listing each album of its folder whose "Artist - Album" holds every word searched for,
// with a link to its full size picture on Amazon's image host. The albums are the pictures of its
// folder, named "Artist - Album.jpg" (or .png).
package net.evvivo.standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import net.evvivo.standin.Http;

final class AlbumArt implements Http.Handler {

	private final File folder;

	AlbumArt(final File folder) {
		this.folder = folder;
	}

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.equals("/") && !path.equals("/index.php")) return Http.send(exchange, 404, "text/plain", "Not Found\n");
		Map<String, String> query = Http.query(exchange);
		String search = Http.normal(query.get("searchk"));
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>albumart.org - ").append(Http.html(search))
				.append("</title></head><body><form action=\"index.php\"><input name=\"searchk\" value=\"").append(Http.html(search))
				.append("\"><input type=\"hidden\" name=\"searchindex\" value=\"Music\"></form><ul class=\"results\">");
		int count = 0;
		File[] files = folder.listFiles(File::isFile);
		if (files != null && !search.isEmpty()) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName().substring(0, Math.max(0, file.getName().lastIndexOf('.')));
				if (!Arrays.stream(search.split(" ")).allMatch(Http.normal(name)::contains)) continue;
				String url = Images.url("ecx.images-amazon.com", "/images/I/", file);
				int dash = name.indexOf(" - ");
				page.append("<li><img src=\"").append(url).append("\" width=\"160\" alt=\"\"><br>")
						.append(Http.html(dash < 0 ? name : name.substring(dash + 3))).append("<br>")
						.append(Http.html(dash < 0 ? "" : name.substring(0, dash)))
						.append("<br><a href=\"").append(url).append("\">View larger image</a></li>");
				count++;
			}
		}
		page.append("</ul><p>").append(count).append(count == 1 ? " result" : " results").append("</p></body></html>");
		return Http.send(exchange, 200, "text/html; charset=utf-8", page.toString());
	}
}
