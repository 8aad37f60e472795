package net.evvivo.daaper.view;

import android.view.animation.TranslateAnimation;

/**
 * The slide moves of SlideAnimator. Mode 1 slides up and down, any other mode sideways. State 1,
 * the shown position, moves the view up (or left) by its offset; state 0 moves it back.
 */
final class SlideAnimations {

    private static final SlideAnimations INSTANCE = new SlideAnimations();

    private SlideAnimations() {}

    static SlideAnimations getInstance() {
        return INSTANCE;
    }

    static boolean isVertical(int mode) {
        return mode == 1;
    }

    /**
     * True when the move into the state goes towards smaller margins.
     */
    static boolean isReversed(int mode, int state) {
        // The mode is not used: in both directions only state 1 moves towards smaller margins.
        return state == 1;
    }

    /**
     * A translation by the same distance the margins move at the end of the slide.
     */
    static TranslateAnimation createAnimation(int offset, int mode, int state) {
        // Example: offset 40 into state 1 gives -40 px, up or left; into state 0 it gives +40 px
        // back.
        int delta = isReversed(mode, state) ? -offset : offset;
        // A TranslateAnimation moves only the drawing, so the margins must be set when it ends for
        // the view to stay there.
        return isVertical(mode) ? new TranslateAnimation(0, 0, 0, delta) : new TranslateAnimation(0, delta, 0, 0);
    }
}
