/*
 * Connects a worker and its result, progress and cancel callbacks to keys in an EventTracker
 * through a PropertyBinder, so values stored under those keys are delivered to the callbacks.
 * execute starts a ProgressTask only when a worker exists, callbacks are enabled and no lock key
 * for this task is stored; otherwise it only binds the callbacks. When an Identifiable is given,
 * its lifecycle values go to a LifeCycleListener that attaches, detaches or cleans up this task.
 */
package net.evvivo.daaper.service;

import net.evvivo.android.activity.Identifiable;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.task.EventTracker;
import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressTask;
import net.evvivo.task.PropertyBinder;

public class BackgroundTask<Params, Progress, Result> {
    private static final String TAG = BackgroundTask.class.getSimpleName();
    public LockedTask.Worker<Params, Progress, Result> worker;
    EventTracker.ConsumableListener<Progress[]> progressCallback;
    public EventTracker.ConsumableListener<Boolean> cancelCallback;
    EventTracker.ConsumableListener<Result> resultCallback;
    public boolean retainOnDestroy;
    public boolean executed;
    protected EventTracker cache;
    boolean callbacksEnabled = true;
    boolean destroyed;
    ProgressTask<Params, Progress, Result> pendingTask;
    PropertyBinder dispatcher;
    TypeToken<Result> resultType;
    TypeToken<Progress[]> progressType;
    private final String key;
    private PropertyBinder lifeCycleDispatcher;

    public BackgroundTask(String key, Identifiable identifiable, EventTracker cache) {
        dispatcher = new PropertyBinder(cache);
        this.cache = cache;
        this.key = key;
        // The lifecycle binding exists only when an identifiable is passed and is attached right
        // away; otherwise detachLifeCycle does nothing.
        if (identifiable != null) {
            String name = identifiable.getIdentifier();
            lifeCycleDispatcher = new PropertyBinder(cache);
            lifeCycleDispatcher.bind(name, cache.intType, new LifeCycleListener(this, key, cache));
            lifeCycleDispatcher.attach();
        }
    }

    public final BackgroundTask<Params, Progress, Result> setResultCallback(EventTracker.ConsumableListener<Result> callback, TypeToken<Result> type) {
        this.resultCallback = callback;
        resultType = type;
        return this;
    }

    @SafeVarargs
    public final void execute(Params... params) {
        // A one-element array so ResultFilter can clear it. prepareCache runs before the check, so
        // a stored result consumed during prepareCache stops the task from starting.
        boolean[] shouldExecute = {false};

        if (!executed) {
            // Once true, executed stays true, because the lock key is checked only while it is
            // false.
            executed = cache.hasKey(LockedTask.lockKey(key));
        }

        if (worker != null && callbacksEnabled && !executed) {
            pendingTask = new ProgressTask<>(cache, key, resultType, progressType);
            pendingTask.worker = new TaskCallbackDelegate(this);
            shouldExecute[0] = true;
        } else {
            pendingTask = null;
        }

        if (progressCallback != null) {
            dispatcher.bindConsumable(ProgressTask.progressKey(key), progressType, progressCallback);
        }

        if (cancelCallback != null) {
            dispatcher.bindConsumable(ProgressTask.progressWheelKey(key), cache.booleanType, cancelCallback);
        } else {
            if (pendingTask != null) {
                pendingTask.showWheel = true;
            }
        }

        if (resultCallback != null) {
            dispatcher.bindConsumable(key, resultType, new ResultFilter(this, shouldExecute));
        } else {
            if (pendingTask != null) {
                pendingTask.completionListener = this::execute;
                pendingTask.retainLock = true;
            }
        }

        // With callbacks disabled, stored values are delivered once. Their keys are then removed
        // from the store and all registrations are dropped, so nothing is delivered twice.
        if (!callbacksEnabled) {
            dispatcher.deliverAll();
            PropertyBinder dispatcher = this.dispatcher;
            for (String k : dispatcher.registrations.keySet()) {
                dispatcher.store.remove(k);
            }
            dispatcher.registrations.clear();
        } else {
            prepareCache();

            if (pendingTask != null && shouldExecute[0]) {
                pendingTask.executeWithProgress(params);
            }
        }
    }

    final void detachLifeCycle() {
        if (lifeCycleDispatcher != null) {
            lifeCycleDispatcher.detach();
        }
    }

    final void prepareCache() {
        // Attaches and delivers only while not yet registered, so repeated calls do not deliver
        // again.
        if (!dispatcher.registered) {
            dispatcher.attach();
            dispatcher.deliverAll();
        }
    }

    /**
     * Store, key and result type bundled for the cleanup listeners that LifeCycleListener
     * installs.
     */
    static final class TaskEntry<Result> {
        EventTracker store;
        String key;
        TypeToken<Result> resultType;

        public TaskEntry(EventTracker store, String key, TypeToken<Result> resultType) {
            this.store = store;
            this.key = key;
            this.resultType = resultType;
        }
    }
}
