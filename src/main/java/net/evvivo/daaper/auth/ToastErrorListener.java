/*
 * Callback base that shows a long toast for backend errors and leaves onStart and onSuccess to
 * subclasses.
 */
package net.evvivo.daaper.auth;

import android.content.Context;
import android.widget.Toast;

import org.apache.http.HttpStatus;

/**
 * Show toast message on backend error
 *
 */
public abstract class ToastErrorListener extends ResultCallback {

	private final ContextHolder contextHolder;

	public ToastErrorListener(Context context) {
		this.contextHolder = new ContextHolder(context);
	}

	@Override public void onError(int sc) {
		ContextHolder ch = this.contextHolder;
		String message;
		// Only 424, 400, 408, 500 and 503 have messages. Any other code, such as 401 after the
		// retries run out or -1 for a reply without a status, shows nothing.
		switch ( sc ) {
			case HttpStatus.SC_FAILED_DEPENDENCY:
				message = "Google security server not available. Please try later.";
				break;
			case HttpStatus.SC_BAD_REQUEST:
				message = "Client error. Please notify developers.";
				break;
			case HttpStatus.SC_REQUEST_TIMEOUT:
				message = "Server not responding. Please try later.";
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				message = "Server is experiencing difficulties. Please try later.";
				break;
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				message = "Database is not available. Please try later";
				break;
			default:
				return;
		}
		Toast.makeText(ch.context, message, Toast.LENGTH_LONG).show();
	}

}
