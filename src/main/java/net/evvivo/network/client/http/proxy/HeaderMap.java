/*
 * Rewrites header text by exact-key lookup in a HashMap: a mapped key is replaced by its mapped
 * string, and anything else passes through unchanged.
 */
package net.evvivo.network.client.http.proxy;

import java.util.HashMap;
import java.util.Map;

public class HeaderMap implements HeaderRewriter {

    private static final String className = HeaderMap.class.getName();

    private final Map<String, String> headers;

    private HeaderMap(final Map<String, String> headers) {
        super();
        this.headers = headers;
    }

    public HeaderMap() {
        this(new HashMap<String, String>());
    }

    public final void putHeader(final String original, final String replacement) {

        headers.put(original, replacement);
    }

    @Override
    public final String rewriteName(final String original) {

        // The name is looked up as its own key, so an unmapped name comes back as given.
        return rewriteValue(original, original);
    }

    @Override
    public final String rewriteValue(final String original, final String originalValue) {

        // Using containsKey rather than a null test means a key mapped to null still replaces the
        // value, with null.
        return headers.containsKey(original) ?
            headers.get(original) :
            originalValue;
    }
}
