/*
 * Stand-in for android.support.v7.widget.SwitchCompat (appcompat-v7, not served): the framework
 * Switch.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Keeps the framework Switch look, not SwitchCompat's own track and thumb.
 */
public class SwitchCompat extends Switch {

	public SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
