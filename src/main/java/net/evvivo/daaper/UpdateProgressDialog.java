/*
 * Shows a progress dialog while the index status changes, and mirrors the current status into the
 * shared store under statusUpdateProgress so a later screen can restore the dialog. onIndexChanged
 * drives it: 0 opens the dialog when visible, 1, 3 and 5 change its message, and 10 removes the
 * stored status and closes the dialog. updateVisibility lets a new screen take over. Made visible,
 * it reopens the dialog from the stored status; hidden, it closes any open dialog.
 */
package net.evvivo.daaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.service.IndexListener;
import net.evvivo.lib.util.DialogUtils;

public final class UpdateProgressDialog implements IndexListener
{
    final List<Long> ids;

    private final AppServices store;

    /**
     * Replaced by updateVisibility. showProgress casts it to Activity, so it must be an Activity.
     */
    private Context context;
    int status;
    /**
     * Checked only for status 0 in onIndexChanged; messages for 1, 3 and 5 go to any open dialog.
     */
    private boolean visible;
    private AlertDialog dialog;

    public UpdateProgressDialog(Context context,
			 		            AppServices services,
					            int status)
    {
        // Defaults to visible, so status 0 opens the dialog straight away.
        this(context, services, status, true);
    }

    public UpdateProgressDialog(Context context,
			 		            AppServices services,
					            int status,
					            boolean visible)

    {
        this.context = context;
        this.store = services;
        this.status = status;
        this.ids = new ArrayList<Long>();
        this.visible = visible;
    }

    public final void updateVisibility(Context context, boolean visible)
    {
        this.visible = visible;
        this.context = context;
        if (visible) {
            // 10 is both the default when nothing is stored and the finished code, so neither case
            // shows a dialog. If 3 is stored, the dialog reopens reading "Updating Album...".
            int status = store.getInteger("statusUpdateProgress", 10);

            if (status != 10) {
                showProgress(status);
            }
        } else if (dialog != null) {
            hideProgress();
        }
    }

    private void showProgress(int status)
    {
        // No dialog is made for a finishing activity, and the dialog field keeps its previous
        // value.
        if (!((Activity)context).isFinishing()) {
            dialog = DialogUtils.showProgress(context, "Server Status Change",
							      progressMessage(status)).dialog;
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void hideProgress()
    {
        // Callers check that dialog is non-null first. Clearing it afterwards lets the visibility
        // and message checks see that it is gone.
        dialog.dismiss();
        dialog = null;
    }

    /**
     * Only codes 1, 3 and 5 have texts. Code 0 and any other code give an empty message, so the
     * dialog opened for 0 stays blank until the next update.
     */
    private static String progressMessage(int status)
    {
        String message;
        switch (status) {
            case 1:
                message = "Updating Artist...";
                break;
            case 3:
                message = "Updating Album...";
                break;
            case 5:
                message = "Updating Library...";
                break;
            default:
                message = "";
        }
        return message;
    }

    @Override
    public final void onIndexChanged(int status)
    {
        switch (status) {
            case 0: {
                if (visible) showProgress(status);
                break;
            }
            case 5:
            case 3:
            case 1: {
                // No dialog when status 0 came while the screen was finishing.
                if (dialog != null) {
                    dialog.setMessage(progressMessage(status));
                }
                break;
            }
            case 10: {
                store.remove("statusUpdateProgress");
                if (dialog != null) hideProgress();
                // Returns early so the removed status 10 is not stored again below.
                return;
            }
        }

        // Reached for every code except 10, including codes with no case, so the latest such code
        // is kept in the store.
        store.putInteger("statusUpdateProgress", status);
        store.notifyKeep("statusUpdateProgress");
    }
}
