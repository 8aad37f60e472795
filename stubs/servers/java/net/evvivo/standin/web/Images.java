// Stands in for the image hosts of last.fm (userserve-ak.last.fm) and Amazon
// (ecx.images-amazon.com): the last part of the path names a picture of the given folders by its
// Http.fileId, the other sites link to it that way.
package net.evvivo.standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

import net.evvivo.standin.Http;

final class Images implements Http.Handler {

	private final File[] folders;

	Images(final File... folders) {
		this.folders = folders;
	}

	/** The address of file on host, under path. */
	static String url(final String host, final String path, final File file) {
		return "http://" + host + path + Http.fileId(file);
	}

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = path.substring(path.lastIndexOf('/') + 1);
		for (File folder : folders) {
			File file = Http.byId(folder, id);
			if (file != null) return Http.sendFile(exchange, file);
		}
		return Http.send(exchange, 404, "text/plain", "Not Found\n");
	}
}
