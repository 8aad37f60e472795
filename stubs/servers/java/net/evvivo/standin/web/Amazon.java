// Stands in for the Amazon stores (www.amazon.com, .co.uk, .de, ...): /dp/<ASIN> is the product
// page, whose img#landingImage carries the product picture on Amazon's image host as src,
// data-old-hires and data-a-dynamic-image (its URL with width and height); an unknown ASIN gets a
// 404 page. The products are the pictures of its folder, named "<ASIN>.jpg" (or .png), the same
// in every store.
package net.evvivo.standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.evvivo.standin.Http;

final class Amazon implements Http.Handler {

	private static final Pattern PRODUCT = Pattern.compile("/(?:[^/]+/)?dp/([A-Z0-9]{10})(?:/.*)?");
	private static final String HTML = "text/html; charset=utf-8";

	private final File folder;

	Amazon(final File folder) {
		this.folder = folder;
	}

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		Matcher m = PRODUCT.matcher(exchange.getRequestURI().getPath());
		File[] pictures = m.matches() ? folder.listFiles((dir, name) -> name.matches(m.group(1) + "\\.(jpg|png)")) : null;
		if (pictures == null || pictures.length == 0) {
			return Http.send(exchange, 404, HTML, "<!DOCTYPE html><html><head><title>Page Not Found</title></head><body>"
					+ "<p>Sorry! We couldn't find that page.</p></body></html>");
		}
		BufferedImage image = ImageIO.read(pictures[0]);
		String url = Images.url("ecx.images-amazon.com", "/images/I/", pictures[0]);
		String sizes = "{\"" + url + "\":[" + image.getWidth() + "," + image.getHeight() + "]}";
		return Http.send(exchange, 200, HTML, "<!DOCTYPE html><html><head><title>Amazon: " + m.group(1) + "</title></head><body>"
				+ "<div id=\"imgTagWrapperId\"><img id=\"landingImage\" alt=\"" + m.group(1) + "\" src=\"" + url
				+ "\" data-old-hires=\"" + url + "\" data-a-dynamic-image=\"" + Http.html(sizes) + "\"></div></body></html>");
	}
}
