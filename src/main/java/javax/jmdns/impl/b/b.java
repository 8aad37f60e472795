package javax.jmdns.impl.b;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This is a thread factory that creates named threads
 *
 */
public final class b implements ThreadFactory
{
    // Prefix for the thread names
    private final String            b;
    // Factory that creates the threads
    private final ThreadFactory     a;

    public b(final String name) {
        super();
        b = name;
        a = Executors.defaultThreadFactory();
    }

    @Override
    public final Thread newThread(final Runnable command) {
        // Threads keep the default factory's settings. Only the name gets the prefix, e.g. "name
        // pool-1-thread-1".
        final Thread thread = a.newThread(command);
        thread.setName(b + " " + thread.getName());
        return thread;
    }
}
