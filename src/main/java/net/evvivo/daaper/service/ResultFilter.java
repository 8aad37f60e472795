package net.evvivo.daaper.service;

import net.evvivo.core.tasks.EventTracker;

/**
 * Delivers a result once, detaches, and stops a pending start in execute.
 */
final class ResultFilter implements EventTracker.Filter {
    private final BackgroundTask owner;
    private final boolean[] flags;

    @Override
    public final boolean accept(Object object) {
        BackgroundTask<Object, Object, Object> owner;
        boolean[] shouldExecute;

        owner = this.owner;
        shouldExecute = flags;

        boolean accept = owner.resultCallback.accept(object);
        owner.dispatcher.detach();
        owner.detachLifeCycle();

        shouldExecute[0] = false;

        return accept;
    }

    ResultFilter(BackgroundTask owner, boolean[] flags) {
        this.owner = owner;
        this.flags = flags;
    }
}
