package net.evvivo.daaper;

import android.graphics.Bitmap;

import net.evvivo.lib.android.Dlass;

final class BitmapTypeKey extends Dlass<Bitmap> {
	
	final DaaperApplication application;
	
	BitmapTypeKey(DaaperApplication application) {
		this.application = application;
	}
	
}
