package net.evvivo.daaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that keeps track of which of two background styles it shows, such as the open and the
 * closed style of a play queue group label: rotated is true while it shows the open style.
 */
public class RotatableBackgroundTextView extends TextView {

    public boolean rotated;

    public RotatableBackgroundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only records the state; the caller swaps the background itself, so the flag and the
     * drawable must change together.
     */
    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }
}
