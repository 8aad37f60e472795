/*
 * A single HeaderMap preset that turns 206 Partial Content status lines into 200 OK. It maps
 * Content-Range to an empty string, which ProxyStreamSession's header writer treats as dropping
 * the header.
 */
package net.evvivo.network.client.http.proxy;

public final class PartialContentHeaders extends HeaderMap {

    private static final PartialContentHeaders instance = new PartialContentHeaders();

    private PartialContentHeaders() {
        super();
        putHeader("HTTP/1.1 206 Partial Content", "HTTP/1.1 200 OK");
        putHeader("HTTP/1.0 206 Partial Content", "HTTP/1.0 200 OK");
        putHeader("Content-Range", "");
    }

    public static final PartialContentHeaders getInstance() {

        return instance;
    }
}
