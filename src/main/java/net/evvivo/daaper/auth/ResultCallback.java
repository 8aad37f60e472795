/*
 * Callbacks that BackendTask calls on the UI thread: onStart once per chain, then onSuccess or
 * onError.
 */
package net.evvivo.daaper.auth;

import org.json.JSONObject;

public abstract class ResultCallback {
	public abstract void onStart();
	public abstract void onError(int sc);
	public abstract void onSuccess(JSONObject result);
}
