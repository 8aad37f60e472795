package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;

import net.evvivo.core.task.function.Predicate;

/**
 * Cancel callback of the validation task; it passes the dismiss flag on to the shared progress
 * dialog, which must be non-null.
 */
final class ValidationPredicate implements Predicate<Boolean> {

    @NonNull
    private final ServerEntryDialogFragment fragment;

    @Override
    public final boolean test(@NonNull final Boolean dismiss) {
        return fragment.progressDialog.accept(dismiss);
    }

    @SuppressWarnings("javadoc")
    ValidationPredicate(@NonNull ServerEntryDialogFragment fragment) {
        this.fragment = fragment;
    }

}
