package net.evvivo.lib.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Extension of {@link android.widget.ImageButton} that cycles through various
 * states. Subclasses to override {@link #onStateChanged()}, which is called by
 * the base class each time the state is set, including on each press.
 * 
 */
public abstract class CycleImageButton 
		extends ImageButton
{

	private int state;
	
	/**
	 * The custom {@code OnClickListener} for this Button. This Listener acts
	 * as an "inner" listener, called after the button has incremented its
	 * state value and called {@link #onStateChanged()}.
	 */
	private OnClickListener clickListener;
	
	/**
	 * The count sets how many states there are, and a click moves from count - 1 back to 0.
	 */
	protected CycleImageButton(Context context, AttributeSet attrs, final int count) {
		super(context, attrs);
		// This calls the super method because the override below only stores an inner listener and
		// would drop the cycling listener.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final int oldState = state;
				// For example, with count 3 the states go 0, 1, 2, 0.
				int newState = (oldState + 1) % count;
				setState(newState);
				// The caller's listener runs after the new state is set and onStateChanged has
				// been called.
				if (clickListener != null)
					clickListener.onClick(v);
			}
		});
		// onStateChanged runs during construction, before any subclass fields are set.
		setState(0);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		this.clickListener = l;
	}
	
	/**
	 * Returns the state of this toggle button. Default value is zero.
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * Sets the state of this CycleImageButton, and calls
	 * {@link #onStateChanged()}.
	 */
	public void setState(int state) {
		this.state = state;
		this.onStateChanged();
	}

	/**
	 * Called each time the state has been set.
	 */
	protected abstract void onStateChanged();
}
