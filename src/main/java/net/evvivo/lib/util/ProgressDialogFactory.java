package net.evvivo.lib.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import net.evvivo.common.lazy.LazyValue;

/**
 * Makes a wait dialog for LazyValue and shows it at once.
 */
final class ProgressDialogFactory implements LazyValue.Factory {

	private final Context context;
	private final String text;

	@Override
	public final Object create() {
		AlertDialog dialog = DialogUtils.createWaitDialog(context, text);
		dialog.show();
		return dialog; 
	}

	ProgressDialogFactory(Context context, String text) {
		this.context = context;
		this.text = text;
	}
}
