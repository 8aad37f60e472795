package net.evvivo.android.IAB.util;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * IabResult (an error).
 */
public class IabException extends Exception {
    /**
     * Carries the response code. The result's message, already including the code description,
     * becomes the exception message.
     */
    IabResult mResult;

    private IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * cause may be null.
     */
    private IabException(IabResult r, Exception cause) {
        super(r.message, cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
