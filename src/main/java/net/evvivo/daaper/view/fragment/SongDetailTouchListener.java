/*
 * Turns flings on a PlayerFragment's song detail panel into cover-art actions: vertical flings
 * switch between enlarged and normal art, and horizontal flings ask the controller for other
 * artwork. The gesture listener records in gestureConsumed whether it acted, and onTouch then
 * cancels the touch. The owner's creditContainer must be set before construction, since its
 * context builds the detector.
 */
package net.evvivo.daaper.view.fragment;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.evvivo.daaper.MainActivity;
import net.evvivo.lib.android.AppUtils;

public final class SongDetailTouchListener implements View.OnTouchListener {
    /**
     * Set by onFling and cleared by onTouch once the touch has been cancelled.
     */
    private boolean gestureConsumed;
    final PlayerFragment owner;
    private final GestureDetector gestureDetector;

    public SongDetailTouchListener(PlayerFragment fragment) {
        owner = fragment;
        gestureDetector = new GestureDetector(owner.creditContainer.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                boolean handled = false;
                gestureConsumed = true;
                float x = start.getX();
                float x1 = end.getX();
                float y = start.getY();
                float y1 = end.getY();
                int minDistance = AppUtils.dpToPx(50);
                float distanceX = Math.abs(x - x1);
                float distanceY = Math.abs(y - y1);
                // Flings shorter than 50 dp on both axes are ignored and return false. Equal
                // distances, or any panel other than the cover (state 0), are swallowed without
                // action.
                if (distanceX < minDistance && distanceY < minDistance) {
                    gestureConsumed = false;
                } else if (distanceX != distanceY && owner.infoButton.getState() == 0) {
                    if (distanceY > distanceX) {
                        // Vertical flings switch between the enlarged and the normal cover art
                        if (owner.coverFillAllowed && owner.albumCoverSourceId < 4) {
                            if (owner.enlargedCoverArt) {
                                owner.enlargedCoverArt = false;
                                owner.loadBackgroundArt();
                                MainActivity activity = (MainActivity) owner.getActivity();
                                if (activity.overlay.visible) {
                                    activity.hideOverlay();
                                }
                            } else {
                                if (owner.enlargedCoverArt) {
                                    return true;
                                }
                                owner.enlargedCoverArt = true;
                            }
                            owner.updateAlbumCover(true);
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else if (owner.mediaPlayerController.isRemoteControlled()) {
                        handled = true;
                    } else {
                        // A leftward fling (start x greater than end x) loads artwork with
                        // argument 1 and a rightward one with -1; remote-controlled playback
                        // swallows the fling instead.
                        if (x > x1) {
                            owner.mediaPlayerController.loadArtwork(1);
                        } else {
                            owner.mediaPlayerController.loadArtwork(-1);
                        }
                        handled = true;
                    }
                } else {
                    handled = true;
                }
                return handled;
            }

            @Override
            public final void onLongPress(MotionEvent event) {}
        });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // cancelTouch runs once per consumed fling, and the flag is reset for the next gesture.
        boolean retVal = gestureDetector.onTouchEvent(motionEvent);
        if (gestureConsumed) {
            gestureConsumed = false;
            AppUtils.cancelTouch(view, motionEvent);
        }
        return retVal;
    }
}
