/*
 * Wires the dialog's OK button once it is shown, sending clicks to validateServer so the dialog
 * stays open until the result callback dismisses it, and starts validation again if its lock is
 * still held.
 */
package net.evvivo.daaper.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.widget.Button;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.task.LockedTask;

final class DialogShowListener implements DialogInterface.OnShowListener {

    @NonNull
    private final ServerEntryDialogFragment fragment;
    @NonNull
    private final AlertDialog dialog;

    @Override
    public final void onShow(@NonNull final DialogInterface dialogInterface) {
        final Button exec = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        exec.setOnClickListener(new ValidateButtonListener(fragment, dialog));

        final AppServices services = AppServices.getInstance();
        // The lock name matches the task name given in validateServer, so a validation still
        // holding its lock is run again with executed set to true.
        if (services.hasKey(LockedTask.lockKey("validateDaapServer"))) {
            fragment.validateServer(dialog, true);
        }
    }

    @SuppressWarnings("javadoc")
    DialogShowListener(@NonNull final ServerEntryDialogFragment fragment, @NonNull final AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }
}
