/*
 * Handles both buttons of the confirm dialog DialogUtils builds: the positive button runs the
 * optional positive action, and the negative button shows a cancelled toast and then runs the
 * optional cancel action.
 */
package net.evvivo.lib.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import net.evvivo.daaper.R;

final class DialogClickListener 
	implements
		DialogInterface.OnClickListener 
{
	final private Runnable positive;
	private final Context context;
	private final Resources res;
	private final Runnable cancel;

    DialogClickListener(
    		Runnable positive,
    		Context context,
    		Resources res,
    		Runnable cancel) {
    	
    	this.positive = positive;
    	this.context = context;
    	this.res = res;
    	this.cancel = cancel;
    }
    
	@Override
    public final void onClick(DialogInterface dialog, int which) {
    	final Runnable positive = this.positive;
    	final Context context = this.context;
    	final Resources res = this.res;
    	final Runnable cancel = this.cancel;
    	switch (which) {
	    	case DialogInterface.BUTTON_POSITIVE:
	    		// Either action may be null, in which case its button only closes the dialog.
	    		if (positive != null) positive.run();
	    		break;
    		case DialogInterface.BUTTON_NEGATIVE:
    			Toast.makeText(context, res.getString(R.string.action_cancelled), 
    					Toast.LENGTH_SHORT)
    					.show();
    			if (cancel != null) cancel.run();
    		// Negative falls through to here, which only breaks; any other button does nothing.
    		default:
    			break;
    	}
    }
}
