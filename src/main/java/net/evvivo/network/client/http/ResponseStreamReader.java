/*
 * Opens a response body for reading and unpacks it when the server marks it as gzip-encoded.
 */
package net.evvivo.network.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

class ResponseStreamReader {
    private static final String TAG = net.evvivo.network.client.http.ResponseStreamReader.class.getSimpleName();

    static InputStream getResponseStream(final HttpResponse response) throws IOException {
        InputStream stream = null;
        final Header contentEncoding = response.getFirstHeader("Content-Encoding");
        final HttpEntity entity = response.getEntity();
        // No entity means a null stream, which callers must allow for; the caller owns the
        // returned stream and closes it.
        if (entity != null) {
            stream = entity.getContent();
            // The header is compared ignoring case, so "GZIP" also counts; a body with any other
            // encoding is returned as read.
            final boolean isZipped = contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip");
            if (isZipped) {
                stream = new GZIPInputStream(stream);
            }
        }
        return stream;
    }
}
