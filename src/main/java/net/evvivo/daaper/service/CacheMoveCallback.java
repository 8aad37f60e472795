package net.evvivo.daaper.service;

import android.widget.Toast;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import net.evvivo.task.EventTracker;

/**
 * Re-enables the cache-move preference whatever the outcome and reports failure with a short
 * toast.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class CacheMoveCallback implements EventTracker.ConsumableListener {
    private final CacheMigration owner;

    @Override
    public final boolean consume(Object result) {
        CacheMigration migration = owner;
        Boolean success = (Boolean) result;

        migration.cacheMovePreference.setEnabled(true);

        if (!success) {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(migration.context, "File move failed.", 0).show();
        }

        return true;
    }
}
