/*
 * Asks peekResult first and goes to the network only when it gives null, so a non-null value skips
 * the request entirely.
 */
package net.evvivo.network.client.http;

public abstract class NullableRequest<T> extends HttpRequest<T> {

    protected abstract T peekResult();

    @Override
    public T execute() {
        T result = peekResult();
        if (result == null) {
            result = super.execute();
        }
        return result;
    }
}
