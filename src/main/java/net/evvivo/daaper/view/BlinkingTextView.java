package net.evvivo.daaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * TextView that fades its text out and in while blinking. clearAnimation() stops the blinking.
 */
public class BlinkingTextView extends TextView {

    private final Animation blink;

    public BlinkingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With REVERSE, one pass fades out in 500 ms and the next fades back in, so a full blink
        // takes one second.
        blink = new AlphaAnimation(1.0F, 0.0F);
        blink.setDuration(500L);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Starts blinking; a view that already blinks keeps its rhythm.
     */
    public void startBlinking() {
        // After clearAnimation getAnimation is null again, which lets reset restart the same
        // animation object.
        if (getAnimation() == null) {
            startAnimation(blink);
        }
    }

    /**
     * Starts the blinking over, from the fully shown text.
     */
    public void reset() {
        clearAnimation();
        startBlinking();
    }
}
