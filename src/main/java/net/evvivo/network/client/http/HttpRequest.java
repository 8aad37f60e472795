/*
 * Runs an HTTP exchange with retries and turns the body into a result of type T. execute builds
 * one client, then in each round asks the subclass for a request, sends it, and passes a 200 body
 * to parseStream and any other body to parseResponse. Subclasses steer the loop through the shared
 * retry flag, and by overriding onResponse they can leave responseReceived false so that even a
 * 200 is not parsed. The client's connection manager is shut down when the loop ends.
 */
package net.evvivo.network.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public abstract class HttpRequest<T> {
    protected final String tag;
    /**
     * Set by subclasses to ask for another round; it is cleared on success, on an IOException and
     * by the default parseResponse.
     */
    protected boolean retry;
    /**
     * Must be true, together with status 200, before parseStream runs; the default onResponse sets
     * it.
     */
    protected boolean responseReceived;
    protected int statusCode;
    protected HttpContext context;

    public HttpRequest() {
        tag = this.getClass().getSimpleName();
    }

    protected abstract URI getUri();
    protected abstract T parseStream(InputStream inputStream);

    protected abstract HttpUriRequest createRequest();

    /**
     * Handles every response that is not a valid 200; by default it gives up by clearing retry and
     * returning null.
     */
    protected T parseResponse(final HttpUriRequest request, final InputStream stream) {
        retry = false;
        return null;
    }

    protected void onResponse(final HttpResponse response) {
        responseReceived = true;
    }

    protected HttpClient createClient() {
        final HttpClient client = new DefaultHttpClient();
        final HttpParams params = client.getParams();
        // Ten seconds to connect, then five seconds while waiting for data.
        int timeout = 10 * 1000;
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        timeout = 5 * 1000;
        HttpConnectionParams.setSoTimeout(params, timeout);
        return client;
    }

    public T execute() {
        HttpClient client;
        HttpResponse response;
        T result;

        client = createClient();
        result = null;

        // Requests are repeated for as long as a subclass keeps the retry flag set.
        do {
            final HttpUriRequest httpRequest = createRequest();
            response = null;
            try {
                // A request with no URI ends execute with null before anything is sent; the
                // finally block still runs and shuts the client down unless retry is set.
                if (httpRequest.getURI() == null) {
                    return null;
                }
                if (context != null) {
                    response = client.execute(httpRequest, context);
                }
                else {
                    response = client.execute(httpRequest);
                }

                final StatusLine statusLine = response.getStatusLine();
                new StringBuilder("status: ").append(statusLine.getStatusCode());

                final Header headerType = response.getFirstHeader("Content-Type");
                if (headerType != null) {
                    new StringBuilder("content-type: ").append(headerType.getValue());
                }

                statusCode = statusLine.getStatusCode();

                onResponse(response);
                // The stream is null when the response has no entity; the resource block accepts
                // that, and parseStream then receives null.
                try (InputStream stream = net.evvivo.network.client.http.ResponseStreamReader.getResponseStream(response)) {
                    // Example: a 404 goes to parseResponse, and so does a 200 when an overriding
                    // onResponse left responseReceived false.
                    final boolean isValidResponse = statusCode == HttpStatus.SC_OK && responseReceived;
                    if (isValidResponse) {
                        if (retry) {
                            retry = false;
                        }
                        // Returning here still runs finally, which drains the entity and, because
                        // retry is now false, shuts the client down.
                        return parseStream(stream);
                    }
                    result = parseResponse(httpRequest, stream);
                }
            }
            catch (final IOException e) {
                e.printStackTrace();
                // An I/O failure ends the loop and keeps the result from any earlier round.
                retry = false;
            }
            catch (final Throwable e) {
                // Other failures leave retry unchanged, so if it is set the request is sent again.
                e.printStackTrace();
            }
            finally {
                try {
                    if (!httpRequest.isAborted() && response != null) {
                        final HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            // Reading out the rest of the body releases the connection, so the
                            // next round can reuse the same client.
                            entity.consumeContent();
                        }
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                // The client stays open between rounds and is shut down only when no further round
                // follows.
                if (!retry) {
                    client.getConnectionManager().shutdown();
                }
            }
        } while (retry);

        return result;
    }
}
