package javax.jmdns.impl.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This is a thread factory that creates named threads
 *
 */
public final class NamedThreadFactory implements ThreadFactory
{
    // Prefix for the thread names
    private final String            namePrefix;
    // Factory that creates the threads
    private final ThreadFactory     delegate;

    public NamedThreadFactory(final String name) {
        super();
        namePrefix = name;
        // Each default factory takes a new pool number, so two factories with the same prefix
        // still give distinct names. The threads are non-daemon and have normal priority.
        delegate = Executors.defaultThreadFactory();
    }

    @Override
    public final Thread newThread(final Runnable command) {
        // Threads keep the default factory's settings. Only the name gets the prefix, e.g. "name
        // pool-1-thread-1".
        final Thread thread = delegate.newThread(command);
        thread.setName(namePrefix + " " + thread.getName());
        return thread;
    }
}
