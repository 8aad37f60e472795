/*
 * Stand-in for android.support.v4.content.res.ResourcesCompat (support-v4 24+, not served): the
 * call goes to the framework Resources.
 */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

	public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
		// This Resources.getDrawable needs API 21; the library also serves older levels.
		return res.getDrawable(id, theme);
	}
}
