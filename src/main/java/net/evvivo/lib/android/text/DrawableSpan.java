/*
 * Subclasses supply a drawable at construction, and createSpan later sizes it into a square and
 * wraps it in a bottom-aligned ImageSpan, at most once per instance.
 */
package net.evvivo.lib.android.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public abstract class DrawableSpan {
	
	public ImageSpan span;
	
	private Drawable drawable;
	private boolean sized;
	
	protected DrawableSpan(final Context context) {
		// This runs before subclass field initialisers, so createDrawable can rely only on its
		// context argument.
		this.drawable = this.createDrawable(context);
	}
	
	public abstract Drawable createDrawable(final Context context);
	
	public final void createSpan(int size) {
		// The first size sticks: createSpan(24) then createSpan(48) leaves 24x24 bounds.
		if (sized)
			return;
		
		this.drawable.setBounds(0, 0, size, size);
		
		this.span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM) {
			@Override
			public final int getSize(Paint paint,
					CharSequence text,
					int start,
					int end,
					Paint.FontMetricsInt fm)
			{
				// Null font metrics keep the image from changing the line's ascent or descent;
				// only its width is reported.
				return super.getSize(paint, text, start, end, null);
			}
		};
		
		this.sized = true;
	}
}
