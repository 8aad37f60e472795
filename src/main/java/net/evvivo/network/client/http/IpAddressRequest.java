/*
 * Fetches the caller's public IP address as text from the icanhazip service with one GET and
 * returns the body with surrounding whitespace removed.
 */
package net.evvivo.network.client.http;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import net.evvivo.lib.Strings;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class IpAddressRequest extends HttpRequest {

    @Override
    public final URI getUri() {
        URI uri;
        try {
            // If parsing ever failed, createRequest would get a null URI and execute would return
            // null without sending.
            uri = new URI("http://icanhazip.com");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }

    @Override
    public final HttpUriRequest createRequest() {
        return new HttpGet(getUri());
    }

    @Override
    public final Object parseStream(InputStream stream) {
        // the service ends the address with a line break
        return Strings.readAll(stream).trim();
    }
}
