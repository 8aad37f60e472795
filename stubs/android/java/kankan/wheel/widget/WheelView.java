/*
 * Stand-in for kankan.wheel.widget.WheelView (android-wheel, not served): the framework
 * NumberPicker, showing the texts of the wheel adapter's item views.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends NumberPicker {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// a wheel is turned, not typed into
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		// Texts are read once; the library redraws when its adapter changes.
		String[] texts = new String[viewAdapter.getItemsCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = String.valueOf(text(viewAdapter.getItem(i, null, this)));
		}
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(texts.length - 1);
		setDisplayedValues(texts);
		setWrapSelectorWheel(false);
	}

	/**
	 * The NumberPicker always shows three items, the count the app asks for.
	 */
	public void setVisibleItems(int count) {
	}

	public void setCurrentItem(int index) {
		setValue(index);
	}

	public int getCurrentItem() {
		return getValue();
	}

	private static CharSequence text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CharSequence text = text(group.getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
