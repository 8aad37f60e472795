/*
 * Stand-in for android.support.v4.content.ContextCompat (support-v4 24+, not served): the calls go
 * to the framework Context.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	/**
	 * Context.getColor needs API 23; the library also serves older levels.
	 */
	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
