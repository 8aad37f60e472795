/*
 * Runs one backend call off the UI thread and turns every outcome into a JSON object with a status
 * field, then decides on the UI thread whether to report success, report an error or retry. Before
 * the call it may fetch a Google id token for the user account and add it as the idToken field;
 * subclasses then add their own fields and build the BackendRequest. Retries are new task
 * instances made by createRetry that inherit the retry count, because an AsyncTask can execute
 * only once.
 */
package net.evvivo.daaper.auth;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.lib.Strings;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base task for backend calls:
 * <br />- obtains an id token for the user account via {@link GoogleAuthUtil#getToken(android.content.Context, String, String)}
 * <br />- contacts the backend server and executes a BackendRequest, retrying up to {@value #MAX_RETRY_COUNT} times
 * <br />- calls {@link ResultCallback#onStart()} and {@link ResultCallback#onSuccess(org.json.JSONObject)} or {@link ResultCallback#onError(int)}
 */
abstract class BackendTask extends AsyncTask<Void, Void, JSONObject> {
	private final String tag = getClass().getSimpleName();
	private static final int MAX_RETRY_COUNT = 3;

	final DaaperApplication application;
	final HttpContext httpContext;
	final ResultCallback callback;

	private boolean skipIdToken;
	/**
	 * retryCount counts the retries already made in this chain; delayed makes fetch sleep 5 s
	 * first and is set only on retries that follow a timeout.
	 */
	private int retryCount;
	private boolean delayed;

	BackendTask(DaaperApplication application, HttpContext httpContext, ResultCallback callback) {
		this.application = application;
		this.httpContext = httpContext;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		// onStart fires only on the first attempt, so a chain of retries reports it once.
		boolean start = this.retryCount == 0 && this.callback != null;
		if ( start ) { this.callback.onStart(); }
	}
	@Override
	protected JSONObject doInBackground(Void... ignore) {
		return this.fetch();
	}

	private final JSONObject fetch() {
		if ( this.delayed ) {
			try { Thread.sleep(5000L); } catch ( InterruptedException ie ) { ie.printStackTrace(); }
		}

		JSONObject result;
		try {
			List<NameValuePair> params = new ArrayList<>();
			// No token is requested when skipIdToken is set or Play services are missing; a token
			// request that yields null ends the call with 424 before the backend is contacted, and
			// 424 is not retried.
			if ( !this.skipIdToken && this.application.playServicesAvailable ) {
				String idToken = this.fetchIdToken(this.application.getUserAccount());
				Strings.format("idToken %s", idToken);
				if ( idToken == null ) {
					return errorResponse(HttpStatus.SC_FAILED_DEPENDENCY);
				}
				params.add(new BasicNameValuePair("idToken", idToken));
			}

			BackendRequest request = this.createRequest(params, this.httpContext);
			result = (JSONObject)request.execute();
			// A null parse result, an I/O error and any other throwable are all reported as 408,
			// which onPostExecute retries.
			if ( result == null ) {
				result = errorResponse(HttpStatus.SC_REQUEST_TIMEOUT);
			}
		} catch ( IOException ioe ) {
			result = errorResponse(HttpStatus.SC_REQUEST_TIMEOUT);
		} catch ( Throwable t ) {
			t.printStackTrace();
			result = errorResponse(HttpStatus.SC_REQUEST_TIMEOUT);
		}
		return result;
	}

	/**
	 * Builds {"status": sc} so that local failures reach onPostExecute in the same shape as
	 * backend replies.
	 */
	private static final JSONObject errorResponse(int sc) {
		JSONObject result;
		try { result = new JSONObject().put("status", sc); } catch ( JSONException je ) { je.printStackTrace(); result = null; }
		return result;
	}

	/**
	 * Returns null when the auth library throws a recoverable or other auth error; an IOException
	 * propagates to fetch and becomes 408.
	 */
	private final String fetchIdToken(String username) throws IOException {
		String token = null;
		try {
			token = GoogleAuthUtil.getToken(
					  this.application,
					  username,
					  "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
			);
		} catch ( UserRecoverableAuthException urae ) {
		} catch ( GoogleAuthException gae ) {
		}
		return token;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		Strings.format("result %s", result.toString());
		DaaperApplication application = (DaaperApplication)this.application.getApplicationContext();

		boolean success = false;
		boolean retry = false;
		try {
			int status = result.getInt("status");
			if ( status == HttpStatus.SC_OK ) {
				// appReady is set on success only when an id token was requested, and it is
				// cleared on 401 or 408.
				if ( !this.skipIdToken ) { application.appReady = true; }
				success = true;
			} else if ( status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_REQUEST_TIMEOUT ) {
				application.appReady = false;
				retry = true;
			} else if ( this.callback != null ) {
				this.callback.onError(status);
				return;
			}
			if ( success ) {
				if ( this.callback != null ) {
					this.callback.onSuccess(result);
				}
			} else if ( retry ) {
				// The post-increment allows three retries: counts 0, 1 and 2 pass and become 1, 2
				// and 3, and the fourth failure sees 3 and reports onError with its status.
				if ( this.retryCount++ < MAX_RETRY_COUNT ) {
					Strings.format("retrying %d", this.retryCount);
					BackendTask retryTask = this.createRetry();
					retryTask.retryCount = this.retryCount;
					// Only timeouts wait 5 s before retrying; a 401 retries at once.
					retryTask.delayed = status == HttpStatus.SC_REQUEST_TIMEOUT;
					retryTask.execute((Void)null);
				} else {
					if ( this.callback != null ) {
						this.callback.onError(status);
					}
				}
			}
		} catch ( JSONException je ) {
			// A reply with no integer status is reported as -1.
			je.printStackTrace();
			if ( this.callback != null ) {
				this.callback.onError(-1);
			}
		}

	}

	protected abstract BackendRequest createRequest(List<NameValuePair> params, HttpContext context);
	protected abstract BackendTask createRetry();
}
