/*
 * Click handler for the dialog's remove button. It returns the dialog to its progress layout, then
 * starts the "unmap" sequence, which never runs the access check.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

final class RemovePortMappingClickListener implements View.OnClickListener {

    private final PortMapperDialogFragment dialog;

    @Override
    public final void onClick(View v) {
        dialog.resetViews();
        dialog.runOperation("unmap");
    }

    RemovePortMappingClickListener(PortMapperDialogFragment dialog) {
        this.dialog = dialog;
    }
}
