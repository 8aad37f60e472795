/*
 * Holds at most one dialog made by a factory: a true argument creates one only when none is held,
 * a false argument dismisses and drops it. Only the false path returns true.
 */
package net.evvivo.task;

import android.content.DialogInterface;

public final class DialogController<D extends DialogInterface> {
    private D dialog;
    private DialogFactory<D> factory;

    public DialogController(DialogFactory<D> factory) {
        this.factory = factory;
    }

    public final boolean setShowing(boolean value) {
        if(value) {
            if(dialog != null) {
                return false;
            } else {
                dialog = factory.create();
                return false;
            }
        } else {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            return true;
        }


    }

    public interface DialogFactory<D> {
        D create();
    }
}
