/*
 * Performs a GET that can answer an HTTP digest challenge. executeWithAuth stores a 401's
 * WWW-Authenticate header, and buildGet turns that header and the AuthenticatedRequest's
 * credentials into a digest Authorization header. The challenge and response fields carry this
 * state from one method to the other, and buildGet clears them once the signed request is built.
 */
package net.evvivo.network.client.http;

import net.evvivo.lib.Strings;
import net.evvivo.network.protocol.FrameBuffer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.DigestScheme;

public class DigestAuthRequest<T extends FrameBuffer> extends Exchange<T> {
    private static final String TAG = DigestAuthRequest.class.getSimpleName();
    private HttpResponse response;
    private Header challenge;

    public DigestAuthRequest(AuthenticatedRequest<T> authRequest, String path) {
        super(authRequest, path);
    }

    public DigestAuthRequest(AuthenticatedRequest<T> authRequest) {
        super(authRequest);
    }

    @Override
    protected ResultProvider getRequestSource() {
        return getAuthRequest();
    }

    // On a 401 the challenge is kept and the request is sent again with digest credentials.
    @Override
    protected HttpResponse executeWithAuth() {
        final HttpResponse firstResponse = super.executeWithAuth();
        response = firstResponse;

        // Any status other than 401, for example 200, drops the stored response; with no challenge
        // held, the first response is returned as is.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
            response = null;
        }
        else {
            // A 401 without this header leaves the challenge null, so the 401 itself is returned
            // and no second request is sent.
            challenge = response.getFirstHeader("WWW-Authenticate");
            Strings.format("digest challenge: %s", challenge);
        }

        // When a challenge is held, the answer to the second attempt is returned whatever its
        // status.
        return challenge != null ? super.executeWithAuth() : firstResponse;
    }

    @Override
    protected HttpGet buildGet() {
        HttpGet get;

        if (challenge != null) {
            try {
                final DigestScheme scheme = new DigestScheme();
                // Parsing reads the realm and nonce that authenticate needs; a malformed header
                // throws, and the plain GET below is built instead.
                scheme.processChallenge(challenge);

                final UsernamePasswordCredentials creds = getAuthRequest().credentials;
                get = super.buildGet();
                get.addHeader(scheme.authenticate(creds, get));

                // Clearing the state makes the signed GET a one-off: later requests go out plain
                // until another 401 arrives.
                response = null;
                challenge = null;

                return get;
            }
            catch (MalformedChallengeException e) {
                e.printStackTrace();
            }
            catch (AuthenticationException e) {
                e.printStackTrace();
            }
        }

        // No credentials go out before a challenge: the client answers one from its credentials.
        get = super.buildGet();
        return get;
    }

    public AuthenticatedRequest<T> getAuthRequest() {
        // Calls the parent's getRequestSource, not the override above, so the two methods do not
        // call each other endlessly.
        return (AuthenticatedRequest<T>) super.getRequestSource();
    }
}
