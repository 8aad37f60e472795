/*
 * A text span that draws the plus-square icon resource, fetched from the context's resources
 * whenever createDrawable runs.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import net.evvivo.daaper.R;
import net.evvivo.lib.android.text.DrawableSpan;

final class PlusSquareDrawable extends DrawableSpan {
	PlusSquareDrawable(Context context) {
		super(context);
	}
	
	@Override
	public final Drawable createDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.ic_fa_plus_square);
	}
}
