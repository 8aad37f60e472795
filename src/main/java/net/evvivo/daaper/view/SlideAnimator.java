/*
 * Moves a view between a hidden and a shown position by playing a translate animation and then
 * making the final position permanent through the view's margins. The constructor builds both
 * animations, gives them one listener and an overshoot interpolator, and records the view's
 * current margins as the base. When either animation ends, the inner listener rewrites the margins
 * for the new state, clears the animation and passes the event on to the public listener.
 * `applyOffset` and `setState` change the margins directly without animating, and `updateMargins`
 * makes whatever it sets the new base.
 */
package net.evvivo.daaper.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

public class SlideAnimator {

    private static final String TAG = SlideAnimator.class.getSimpleName();
    /**
     * Distance given to the constructor; the reset methods do not update it.
     */
    public int distance;
    private int mode;
    /**
     * Distance used for the shown state; `computeMargin` reads it when the state is 1.
     */
    public int showOffset;
    /**
     * Distance used for the hidden state; `computeMargin` reads it for any state other than 1.
     */
    private int hideOffset;
    public TranslateAnimation hideAnimation;
    public TranslateAnimation showAnimation;
    private Interpolator interpolator;
    private final View view;
    private ForwardingAnimationListener forwarder;

    private int baseLeft;
    private int baseTop;
    private int baseRight;
    private int baseBottom;
    /**
     * Holds the same object the view returns, so `setMargins` on it changes the view's params in
     * place; `setLayoutParams` is still called to request a new layout.
     */
    private ViewGroup.MarginLayoutParams layoutParams;
    public Animation.AnimationListener listener;
    /**
     * Last state the margins were moved to: 1 after a show, 0 after a hide; it starts at 0.
     */
    public int state = 0;

    /**
     * Both reset methods read `forwarder` and `interpolator`, which are still null when they run
     * here, so the listener and interpolator are attached again after those fields are set.
     */
    public SlideAnimator(final View view, int dist, int durations) {
        this.view = view;
        this.mode = 1;
        this.distance = dist;

        resetHideAnimation(dist);
        resetShowAnimation(dist);

        hideAnimation.setDuration(durations);
        showAnimation.setDuration(durations);

        forwarder = new ForwardingAnimationListener();
        hideAnimation.setAnimationListener(forwarder);
        showAnimation.setAnimationListener(forwarder);
        recordMargins();
        this.interpolator = new OvershootInterpolator();
        hideAnimation.setInterpolator(this.interpolator);
        showAnimation.setInterpolator(this.interpolator);

    }

    /**
     * Builds a new animation each time, so a running one is not changed; `forwarder` and
     * `interpolator` must already be set for the new animation to report and ease.
     */
    public final void resetShowAnimation(int newDistance) {
        this.showOffset = newDistance;
        SlideAnimations.getInstance();
        showAnimation = SlideAnimations.createAnimation(this.showOffset, mode, 1);
        showAnimation.setAnimationListener(forwarder);
        showAnimation.setInterpolator(interpolator);
    }
    
    public final void resetHideAnimation(int newDistance) {
        this.hideOffset = newDistance;
        SlideAnimations.getInstance();
        hideAnimation = SlideAnimations.createAnimation(this.hideOffset, mode, 0);
        hideAnimation.setAnimationListener(forwarder);
        hideAnimation.setInterpolator(interpolator);
    }

    /**
     * Throws `ClassCastException` if the view's layout params are not `MarginLayoutParams`. The
     * margins read here become the base that every later offset is measured from.
     */
    public final void recordMargins() {
        layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        baseLeft = layoutParams.leftMargin;
        baseRight = layoutParams.rightMargin;
        baseTop = layoutParams.topMargin;
        baseBottom = layoutParams.bottomMargin;
        String.format("recordMargins %d %d %d %d", baseLeft, baseTop, baseRight, baseBottom);
    }

    /**
     * Shifts top and bottom in opposite directions so the view's height is kept: base top 10, base
     * bottom 0 and offset 30 give top 40 and bottom -30. The view is re-laid out only when the top
     * margin differs from the target, unless `recompute` forces it.
     */
    public final void applyOffset(int offset, boolean recompute) {
        if(layoutParams.topMargin != baseTop + offset || recompute) {
            String.format("calling setMargins %d %d %d %d", layoutParams.leftMargin, baseTop + offset, layoutParams.rightMargin, baseBottom-offset);
            layoutParams.setMargins(layoutParams.leftMargin, baseTop + offset, layoutParams.rightMargin, baseBottom-offset);
            this.view.setLayoutParams(layoutParams);
        }
    }

    /**
     * After `updateMargins` the base is recorded again, so this returns 0 until `applyOffset`
     * moves the view.
     */
    public final int getSlideOffset() {
        return this.layoutParams.topMargin - this.baseTop;
    }

    /**
     * Changes only the stored base; the view picks it up at the next `applyOffset` or
     * `updateMargins`.
     */
    public final void adjustBottomMargin(int adjustment) {
        this.baseBottom += adjustment;
    }

    public final void startHideAnimation() {
        this.view.startAnimation(hideAnimation);
    }

    public final void startShowAnimation() {
        this.view.startAnimation(showAnimation);
    }

    /**
     * Jumps to the given state without animating.
     */
    public final void setState(int state) {
        updateMargins(state);
        this.view.setLayoutParams(layoutParams);
    }

    private final class ForwardingAnimationListener implements Animation.AnimationListener {

        @Override
        public final void onAnimationStart(Animation animation) {
            if(listener != null) {
                listener.onAnimationStart(animation);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            if(listener != null) {
                listener.onAnimationRepeat(animation);
            }
        }

        /**
         * The finished animation decides the state: the show animation gives 1 and the hide
         * animation, or any other, gives 0. The animation is cleared after the margins are set, so
         * the view is drawn at its new layout position and not also translated.
         */
        @Override
        public final void onAnimationEnd(Animation animation) {
            updateMargins(animation == showAnimation ? 1 : 0);
            view.clearAnimation();
            view.setLayoutParams(layoutParams);
            if(listener != null) {
                listener.onAnimationEnd(animation);
            }
        }

    }

    /**
     * Vertical mode: base top 0, base bottom 0, `showOffset` 50, not reversed; moving to state 1
     * gives top 50 and bottom -50. If the state already matches, the margins go back to the base,
     * which drops any `applyOffset` shift and applies any `adjustBottomMargin` change. In both
     * cases the result is recorded as the new base.
     */
    private void updateMargins(int state) {
        int mod = 1;
        if(SlideAnimations.isReversed(this.mode, state)) {
            mod = -1;
        }
        if(SlideAnimations.isVertical(this.mode)) {
            if(this.state != state) {
                int newTop = computeMargin(baseTop, state, mod);
                int newBottom = computeMargin(baseBottom, state, -mod);
                layoutParams.setMargins(layoutParams.leftMargin, newTop, layoutParams.rightMargin, newBottom);
                this.state = state;
            }
            else {
                layoutParams.setMargins(layoutParams.leftMargin, baseTop, layoutParams.rightMargin, baseBottom);
            }
            String.format("slide margins l %d t %d r %d b %d",
                    layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        else {
            if(this.state != state) {
                int newLeft = computeMargin(baseLeft, state, mod);
                int newRight = computeMargin(baseRight, state, -mod);
                layoutParams.setMargins(newLeft, layoutParams.topMargin, newRight, layoutParams.bottomMargin);
                this.state = state;
            }
            else {
                layoutParams.setMargins(baseLeft, layoutParams.topMargin, baseRight, layoutParams.bottomMargin);
            }
        }
        recordMargins();
    }

    /**
     * `multiplier` carries the direction: +1 or -1 from `updateMargins`, negated for the opposite
     * edge.
     */
    private int computeMargin(int baseMarginVal, int state, int multiplier) {
        if(state == 1) {
            return baseMarginVal + multiplier * this.showOffset;
        }
        else {
            return baseMarginVal + multiplier * this.hideOffset;
        }
    }

}
