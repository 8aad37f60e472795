/*
 * A text span that shows the list-group symbol, fetched from the context's resources whenever
 * createDrawable is called.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import net.evvivo.daaper.R;
import net.evvivo.lib.android.text.DrawableSpan;

final class ListSymbolDrawable extends DrawableSpan {
	ListSymbolDrawable(Context context) {
		super(context);
	}
	
	@Override
	public final Drawable createDrawable(Context context) {
		return context.getResources()
                .getDrawable(R.drawable.list_symbol_group);
	}
}
