/*
 * Click handler for the port-mapper dialog's add button. It returns the dialog to its progress
 * layout, then starts the "map" request sequence.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

final class AddPortMappingClickListener implements View.OnClickListener {

    private final PortMapperDialogFragment dialog;

    @Override
    public final void onClick(View v) {
        dialog.resetViews();
        dialog.runOperation("map");
    }

    AddPortMappingClickListener(PortMapperDialogFragment dialog) {
        this.dialog = dialog;
    }
}
