/*
 * Maps a status line or header name, and a header value by its name, to outgoing text.
 */
package net.evvivo.network.client.http.proxy;

public interface HeaderRewriter {

    public abstract String rewriteName(final String key);

    public abstract String rewriteValue(final String key, final String value);
}
