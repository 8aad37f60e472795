/*
 * Routes media mount and unmount action strings to the application's music-directory mount
 * handler, and then to an optional listener. On unmount, the application's external-storage flag
 * is turned off before the mount handler runs. Other actions leave the application untouched and
 * reach only the listener. The one-argument constructor leaves the listener null, so in that case
 * only the application is updated.
 */
package net.evvivo.daaper.settings;

import android.content.Intent;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.task.EventTracker.ValueListener;

public final class MediaStateHandler {
    private DaaperApplication application;
    private ValueListener<String> listener;

    public MediaStateHandler(final DaaperApplication app, final ValueListener<String> actionListener) {
        application = app;
        listener = actionListener;
    }

    public MediaStateHandler(final DaaperApplication app) {
        application = app;
    }

    /**
     * dispatch the intent to media properties
     * @param action the Action of the incoming intent
     * @return always true
     */
    public final boolean dispatchAction(final String action) {
        switch (action) {
            case Intent.ACTION_MEDIA_MOUNTED:
                application.musicDirectory.getMountHandler().onMediaAction(action);
                break;
            case Intent.ACTION_MEDIA_UNMOUNTED:
                application.setUseExternalStorage(false); // Media is not available
                application.musicDirectory.getMountHandler().onMediaAction(action);
                break;
            default:
                break;
        }
        // The listener runs after the application has been updated, and it gets every action,
        // including ones the switch ignores.
        if (listener != null) {
            listener.onValue(action);
        }
        return true;
    }

}
