/*
 * Chooses the http or https scheme for UrlBuilder and uses port 80 when none is given; the
 * no-argument form leaves every field unset, so toUri throws for it.
 */
package net.evvivo.network.client.http;

public final class HttpUrlBuilder extends UrlBuilder {
    
    public HttpUrlBuilder(boolean secure, String host, int port, String path, String query) {
        super(secure ? "https" : "http", host, port, path, query);
    }

    public HttpUrlBuilder(String host, int port, String path, String query) {
        this(false, host, port, path, query);
    }

    public HttpUrlBuilder(String host, String path, String query) {
        this(false, host, 80, path, query);
    }

    public HttpUrlBuilder() {
    }
}
