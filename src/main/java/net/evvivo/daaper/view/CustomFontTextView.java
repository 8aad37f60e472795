package net.evvivo.daaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.evvivo.lib.util.TypefaceCache;

/**
 * TextView for song titles. It starts with the bold face from the app's fonts, the face the player
 * gives a song title; callers may still set another typeface.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so this face replaces any typeface from the XML attributes; only a
        // later setTypeface changes it.
        setTypeface(TypefaceCache.getInstance().getTypeface(context, "fonts/Lato-Bold.ttf"));
    }
}
