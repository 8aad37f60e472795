package net.evvivo.daaper.service;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Cancels the future of the attached request handle.
 */
public final class FutureCanceller implements ServerRequests.RequestTask {

    /**
     * Records a cancel that arrives before a handle is set, so setHandle can apply it later.
     */
    private boolean cancelled;

    private ServerRequests.RequestHandle futureSource;

    @Override
    public final void setHandle(ServerRequests.RequestHandle handle) {
        futureSource = handle;
        handle.attach(this);

        if (cancelled) {
            onCancel();
        }
    }

    @Override
    public final void onComplete() {
        if (cancelled) {
            onCancel();
        }
    }

    /**
     * A cancel that comes before setHandle is only recorded; setHandle then applies it.
     */
    @Override
    public final void onCancel() {
        cancelled = true;
        Future future = futureSource != null ? futureSource.getFuture() : null;
        if (future != null) {
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }

            // A cancelled future is also done, so get throws CancellationException, which is
            // caught. A request that ended before the cancel has no result (null) to show.
            if (future.isDone()) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (CancellationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final boolean isDone() {
        Future future = futureSource != null ? futureSource.getFuture() : null;
        // Without a future, a recorded cancel counts as done; with one, only cancellation counts.
        return future == null ? cancelled : future.isCancelled();
    }
}
