/*
 * Adapts DialogUtils.createWaitDialog to DialogController's factory interface, holding the context
 * and text until create is called.
 */
package net.evvivo.lib.util;

import android.content.Context;
import android.app.AlertDialog;

import net.evvivo.task.DialogController;

/**
 * Makes a wait dialog for DialogController and shows it at once.
 */
final class ProgressDialogFactory implements DialogController.DialogFactory<AlertDialog> {

	private final Context context;
	private final String text;

	@Override
	public final AlertDialog create() {
		AlertDialog dialog = DialogUtils.createWaitDialog(context, text);
		// createWaitDialog only builds the dialog, so it is shown here before returning.
		dialog.show();
		return dialog; 
	}

	ProgressDialogFactory(Context context, String text) {
		this.context = context;
		this.text = text;
	}
}
