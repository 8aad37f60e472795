/*
 * Passes a result to the owner's result callback, then detaches the owner's dispatcher and
 * lifecycle binding and clears the shared start flag. A result consumed before execute checks the
 * flag therefore keeps the task from starting; the callback's answer is returned.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.EventTracker;

final class ResultFilter implements EventTracker.ConsumableListener {
    private final BackgroundTask owner;
    private final boolean[] flags;

    @Override
    public final boolean consume(Object object) {
        BackgroundTask<Object, Object, Object> owner;
        boolean[] shouldExecute;

        owner = this.owner;
        shouldExecute = flags;

        boolean accept = owner.resultCallback.consume(object);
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
