/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services, not
 * served): Play services are never installed here.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
