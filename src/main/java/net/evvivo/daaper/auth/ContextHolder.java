/*
 * Wraps an Android context so that ToastErrorListener can show toasts with it.
 */
package net.evvivo.daaper.auth;

import android.content.Context;

public final class ContextHolder {
	Context context;
	public ContextHolder(Context context) {
		this.context = context;
	}
}
