/*
 * Cancel callback of the validation task; it shows or hides the fragment's progress dialog
 * according to the Boolean it receives.
 */
package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;

import net.evvivo.task.EventTracker;

final class ValidationPredicate implements EventTracker.ConsumableListener<Boolean> {

    @NonNull
    private final ServerEntryDialogFragment fragment;

    @Override
    public final boolean consume(@NonNull final Boolean dismiss) {
        // progressDialog is set by validateServer before the task is created, so it is non-null
        // here.
        return fragment.progressDialog.setShowing(dismiss);
    }

    @SuppressWarnings("javadoc")
    ValidationPredicate(@NonNull ServerEntryDialogFragment fragment) {
        this.fragment = fragment;
    }

}
