package net.evvivo.daaper.view.fragment;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.evvivo.daaper.model.AppServices;

/**
 * Cancel handler; it sets enabled so the state reads as not accepted, then runs cancelAction or
 * drops the stored state.
 */
final class CancelButtonListener implements DialogInterface.OnClickListener {

    @NonNull
    private final ServerEntryDialogFragment fragment;

    @Override
    public final void onClick(@Nullable final DialogInterface dialog, final int which) {
        final ServerEntryDialogFragment frag = fragment;
        frag.server.enabled = true;
        if (frag.cancelAction != null) {
            frag.cancelAction.run();

        } else {
            // With no cancelAction the state stored under the server key is handed to its
            // listeners, which remove it from AppServices.
            ServerEntryDialogFragment.removeServer(AppServices.getInstance(), ServerEntryDialogFragment.getServerKey().toString());
        }
    }

    @SuppressWarnings("javadoc")
    CancelButtonListener(@NonNull final ServerEntryDialogFragment fragment) {
        this.fragment = fragment;
    }
}
