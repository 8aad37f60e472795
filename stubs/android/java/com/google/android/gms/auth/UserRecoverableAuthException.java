/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services auth,
 * not served): a token request failure the user could resolve.
 */
package com.google.android.gms.auth;

/**
 * Carries no Intent, unlike the library's, which has getIntent.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
