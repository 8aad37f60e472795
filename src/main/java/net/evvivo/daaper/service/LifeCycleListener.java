/*
 * Reacts to integer lifecycle values bound for a BackgroundTask: 50 reattaches its dispatcher, 60
 * detaches it, 70 marks it destroyed, and 90 runs cleanup and unbinds itself. For a retained task
 * that is not marked destroyed, cleanup does one of two things. With a pending task, it cancels
 * the task and clears its stored result and wheel keys; otherwise it arranges for the next stored
 * values to be dropped once.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.EventTracker;
import net.evvivo.task.ProgressTask;

final class LifeCycleListener implements EventTracker.ValueListener<Integer> {
    private final BackgroundTask owner;
    private final String key;
    private final EventTracker cache;

    @Override
    public final void onValue(Integer obj) {
        BackgroundTask<Object, Object, Object> task;
        String key;
        EventTracker cache;
        String cancelKey;

        task = owner;
        key = this.key;
        cache = this.cache;

        // A null value throws NullPointerException on unboxing, and other codes are ignored.
        switch ((int) obj) {
            case 50:
                task.prepareCache();
                break;
            case 60:
                task.dispatcher.detach();
                break;
            case 70:
                task.destroyed = true;
                break;
            case 90:
                new StringBuilder().append("LifeCycleService: DESTROY").append(" ").append(task.destroyed).toString();
                cancelKey = ProgressTask.progressWheelKey(key);
                // Cleanup applies only when retainOnDestroy is set and no 70 value arrived first.
                if (task.retainOnDestroy && !task.destroyed) {
                    if (task.pendingTask != null) {
                        if (cache.hasKey(key)) {
                            cache.remove(key);
                        }
                        if (cache.hasKey(cancelKey)) {
                            cache.remove(cancelKey);
                        }
                        if (task.pendingTask != null) {
                            task.pendingTask.cancel(true);
                        }
                        task.pendingTask.retainLock = true;
                        task.pendingTask.showWheel = true;

                    } else {
                        BackgroundTask.TaskEntry taskEntry = new BackgroundTask.TaskEntry(cache, key, task.resultType);
                        if (taskEntry.store.hasKey(taskEntry.key)) {
                            taskEntry.store.remove(taskEntry.key);
                        } else {
                            taskEntry.store.addListener(taskEntry.key, taskEntry.resultType,
                                    new RemoveTaskFilter(taskEntry));
                        }
                        String wheelKey = ProgressTask.progressWheelKey(taskEntry.key);
                        if (taskEntry.store.hasKey(wheelKey)) {
                            // A stored false wheel value is removed, while a true one gets its
                            // listener replaced by a one-shot RemoveKeyFilter.
                            if (!taskEntry.store.getBoolean(wheelKey)) {
                                taskEntry.store.remove(wheelKey);
                            } else {
                                taskEntry.store.removeListener(wheelKey);
                                taskEntry.store.addListener(wheelKey, taskEntry.store.booleanType,
                                        new RemoveKeyFilter(taskEntry, wheelKey));
                            }
                        }
                    }
                }
                // The cancel callback receives false once, and then the stored value is put back,
                // so the store is unchanged afterwards.
                if (task.cancelCallback != null && cache.hasKey(cancelKey)) {
                    boolean used = cache.getBoolean(cancelKey);
                    cache.putBoolean(cancelKey, false);
                    task.dispatcher.deliver(cancelKey);
                    cache.putBoolean(cancelKey, used);
                }
                // Unbinding stops further lifecycle values after this cleanup.
                task.detachLifeCycle();
                break;
            default:
        }
    }

    LifeCycleListener(BackgroundTask owner, String key, EventTracker cache) {
        this.owner = owner;
        this.key = key;
        this.cache = cache;
    }
}
