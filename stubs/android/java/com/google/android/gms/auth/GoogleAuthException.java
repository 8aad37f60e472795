/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth, not
 * served): the failure of a sign-in token request.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
