package net.evvivo.daaper.service;

import net.evvivo.core.tasks.EventTracker;

/**
 * Consumes the task's result key when the result arrives.
 */
final class RemoveTaskFilter implements EventTracker.Filter {
    private final BackgroundTask.TaskEntry entry;

    @Override
    public final boolean accept(Object o) {
        BackgroundTask.TaskEntry entry = this.entry;
        entry.store.consume(entry.key);
        return true;
    }

    RemoveTaskFilter(BackgroundTask.TaskEntry entry) {
        this.entry = entry;
    }
}
