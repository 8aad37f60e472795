/*
 * Gives DialogController a factory that builds the dialog from DialogUtils' styled builder,
 * resolving the wait title and deleting-songs message from resources each time create runs.
 */
package net.evvivo.lib.util;

import android.content.Context;
import android.app.AlertDialog;

import net.evvivo.task.DialogController;
import net.evvivo.daaper.R;

/**
 * Makes a wait dialog with the deleting-songs message and shows it at once.
 */
public final class DeletingDialogFactory
	implements
		DialogController.DialogFactory<AlertDialog> 
{
	final private Context context;
	final private int messageId;
	
	public DeletingDialogFactory(Context context) {
		this.context = context;
		this.messageId = R.string.deleting_songs;
	}
	
	@Override
	public final AlertDialog create() {
		final Context context = this.context;
		final int message = this.messageId;
		// Builder.show() both creates and displays the dialog, so the returned dialog is already
		// visible.
		return DialogUtils.createDialogBuilder(context)
				.setTitle(context.getString(R.string.wait))
				.setMessage(context.getString(message))
				.show();
	}
	
}
