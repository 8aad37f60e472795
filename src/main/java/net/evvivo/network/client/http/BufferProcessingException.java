/*
 * Checked exception that is either empty or wraps the throwable that caused it.
 */
package net.evvivo.network.client.http;

public class BufferProcessingException extends Exception {
    private static final long serialVersionUID = 969244345601077280L;

    public BufferProcessingException() {
        super();
    }

    public BufferProcessingException(Throwable cause) {
        super(cause);
    }
}
