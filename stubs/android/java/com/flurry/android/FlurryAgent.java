/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry analytics, not served): there is no
 * analytics service here, so sessions and events go nowhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static class Builder {

		public Builder withLogEnabled(boolean logEnabled) {
			return this;
		}

		/**
		 * Ignores the key and starts nothing, unlike the library.
		 */
		public void build(Context context, String apiKey) {
		}
	}
}
