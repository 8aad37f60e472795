/*
 * Returns every input as given, and rewriteValue ignores the key entirely. The private constructor
 * leaves the eagerly built static instance as the only one, shared by all callers.
 */
package net.evvivo.network.client.http.proxy;

/** passes names and values through unchanged */
public final class IdentityHeaderRewriter implements HeaderRewriter {

    private static final IdentityHeaderRewriter instance = new IdentityHeaderRewriter();

    private IdentityHeaderRewriter() {
        super();
    }

    @Override
    public final String rewriteName(final String key) {

        return key;
    }

    @Override
    public final String rewriteValue(final String key, final String value) {

        return value;
    }

    public static final IdentityHeaderRewriter getInstance() {

        return instance;
    }
}
