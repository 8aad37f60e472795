package net.evvivo.daaper.view;

import android.content.Context;
import android.util.AttributeSet;

import net.evvivo.lib.android.widget.CycleImageButton;

/**
 * Button that cycles the player's info panel through its 3 states: 0 the cover, 1 the song details
 * and 2 the lyrics. The state is shown as the image level, so a level-list image shows each state.
 */
public class InfoPanelControlImageButton extends CycleImageButton {

    public InfoPanelControlImageButton(Context context, AttributeSet attrs) {
        // 3 is the number of states, numbered 0 to 2.
        super(context, attrs, 3);
    }

    @Override
    protected void onStateChanged() {
        // The image needs a level-list item for each level 0 to 2, so that every state has its
        // picture.
        setImageLevel(getState());
    }
}
