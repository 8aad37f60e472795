/*
 * A text span whose drawable is the library-group symbol resource, loaded from the given context's
 * resources each time createDrawable runs.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import net.evvivo.daaper.R;
import net.evvivo.lib.android.text.DrawableSpan;

final class LibrarySymbolDrawable extends DrawableSpan {
	LibrarySymbolDrawable(Context context) {
		super(context);
	}
	
	@Override
	public final Drawable createDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.library_symbol_group);
	}
}
