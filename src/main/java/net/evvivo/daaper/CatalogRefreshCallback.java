package net.evvivo.daaper;

import net.evvivo.common.async.Tracker;
import net.evvivo.daaper.model.AppServices;

/**
 * Listens for catalog refresh results; the event must be a Boolean, and a false result leaves
 * fragments and the stored flag untouched.
 */
final class CatalogRefreshCallback implements Tracker.Listener
{
    private final MainActivity activity;

    CatalogRefreshCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onEvent(Object event)
    {
        MainActivity activity = this.activity;
        boolean refreshed = ((Boolean)event).booleanValue();

        AppServices services = MainActivity.getServices();

        if (refreshed) {
            activity.markFragmentsForRefresh();

            // Clears the stored refresh flag only after the fragments have been marked.
            services.put("catalogRefresh", Boolean.FALSE);
        }
    }
}
