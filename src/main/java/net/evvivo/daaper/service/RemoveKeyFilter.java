package net.evvivo.daaper.service;

import net.evvivo.core.tasks.EventTracker;

/**
 * Consumes the given key once its value arrives.
 */
final class RemoveKeyFilter implements EventTracker.Filter {
    private final BackgroundTask.TaskEntry entry;
    private final String key;

    @Override
    public final boolean accept(Object o) {
        BackgroundTask.TaskEntry entry = this.entry;
        String key = this.key;
        entry.store.consume(key);
        return true;
    }

    RemoveKeyFilter(BackgroundTask.TaskEntry entry, String key) {
        this.entry = entry;
        this.key = key;
    }
}
