/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services sign-in, not
 * served): there are no Play services here, so no token can be had.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		throw new GoogleAuthException("Google Play services are not available");
	}
}
