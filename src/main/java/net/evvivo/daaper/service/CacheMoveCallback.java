/*
 * Handles the cache-move result on the UI handler. It re-enables the preference that
 * CacheMigration disabled, shows a short toast when the move returned false, and returns true.
 */
package net.evvivo.daaper.service;

import android.widget.Toast;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import net.evvivo.task.EventTracker;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class CacheMoveCallback implements EventTracker.ConsumableListener {
    private final CacheMigration owner;

    @Override
    public final boolean consume(Object result) {
        CacheMigration migration = owner;
        Boolean success = (Boolean) result;

        migration.cacheMovePreference.setEnabled(true);

        if (!success) {
            Toast.makeText(migration.context, "File move failed.", Toast.LENGTH_SHORT).show();
        }

        return true;
    }
}
