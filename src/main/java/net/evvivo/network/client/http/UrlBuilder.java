/*
 * Assembles an absolute URI from a scheme, optional user info, host, port, path, query and
 * fragment, then parses the text with java.net.URI. Scheme and host are required; each other part
 * is added only when it is non-empty.
 */
package net.evvivo.network.client.http;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlBuilder {
    private String scheme;
    private String userInfo;
    private String host;
    private int port;
    private String path;
    private String query;
    private String fragment;

    public UrlBuilder(String scheme, String host, int port, String path, String query) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    public UrlBuilder() {
    }

    /**
     * A missing scheme or host throws IllegalStateException, which is not caught here; a string
     * that URI rejects gives null instead.
     */
    public final URI toUri() {
        URI uri;
        try {
            if (scheme == null || scheme.length() == 0) {
                throw new IllegalStateException("scheme cannot be null");
            }
            if (host == null || host.length() == 0) {
                throw new IllegalStateException("host cannot be null");
            }

            final StringBuilder builder = new StringBuilder(scheme)
                .append("://");

            if (userInfo != null && userInfo.length() > 0) {
                builder.append(userInfo).append("@");
            }

            builder.append(host);

            if (port != 80 && port != 443) {
                builder.append(":").append(port);
            }

            if (path != null && path.length() > 0) {
                // A missing leading slash is added, so "api" and "/api" produce the same URI.
                if (!path.startsWith("/")) {
                    builder.append("/");
                }

                builder.append(path);
            }

            if (query != null && query.length() > 0) {
                builder.append("?").append(query);
            }

            if (fragment != null && fragment.length() > 0) {
                builder.append("#").append(fragment);
            }

            final String uriString = builder.toString();
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }
}
