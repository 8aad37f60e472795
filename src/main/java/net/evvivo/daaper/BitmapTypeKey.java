/*
 * A Bitmap type token that also keeps a reference to the owning application instance.
 */
package net.evvivo.daaper;

import android.graphics.Bitmap;

import net.evvivo.lib.android.TypeToken;

final class BitmapTypeKey extends TypeToken<Bitmap> {
	
	final DaaperApplication application;
	
	BitmapTypeKey(DaaperApplication application) {
		this.application = application;
	}
	
}
