/*
 * A DrawableSpan that draws the disc_symbol_group drawable, loaded from the resources of the
 * context passed to createDrawable.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import net.evvivo.daaper.R;
import net.evvivo.lib.android.text.DrawableSpan;

final class DiscSymbolIcon extends DrawableSpan {

  DiscSymbolIcon(Context context) {
    super(context);
  }

  @Override
  public final Drawable createDrawable(Context context) {
    return context.getResources().getDrawable(R.drawable.disc_symbol_group);
  }

}
