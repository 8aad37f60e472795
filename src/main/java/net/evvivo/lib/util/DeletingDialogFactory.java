package net.evvivo.lib.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import net.evvivo.common.lazy.LazyValue;
import net.evvivo.daaper.R;

/**
 * Makes a wait dialog with the deleting-songs message, and the dialog is not shown here.
 */
public final class DeletingDialogFactory
	implements
		LazyValue.Factory 
{
	final private Context context;
	final private int messageId;
	
	public DeletingDialogFactory(Context context) {
		this.context = context;
		this.messageId = R.string.deleting_songs;
	}
	
	@Override
	public final Object create() {
		final Context context = this.context;
		final int message = this.messageId;
		final AlertDialog dialog = DialogUtils.createDialogBuilder(context)
				.a(context.getString(R.string.wait))
				.b(context.getString(message))
				.b();
		return dialog;
	}
	
}
