/*
 * Builds text rows for a wheel view: getItem checks the index against getItemsCount, reuses the
 * given view or creates one from itemResourceId, finds its TextView and fills it with the text
 * that subclasses supply through getItemText. A resource id of -1 means a plain TextView built in
 * code and styled by configureTextView with the stored color and size. An id of 0 means no view,
 * and any other id is inflated from a layout. getEmptyItem follows the same path for the empty
 * slot, using emptyItemResourceId.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.evvivo.daaper.R;

/**
 * Abstract adapter implementation for wheel.
 *
 */
public abstract class AbstractWheelTextAdapter extends WheelViewAdapter
{
    // Layout inflater
    protected LayoutInflater inflater;

    // Text settings
    private int textColor = 0xFF101010;
    /**
     * Passed to setTextView's setTextSize(float), which Android reads as scaled pixels.
     */
    private int textSize = 24;

    protected Context context;
    // Items resources: item layout (-1 for a plain TextView), text view id inside it, empty item layout
    protected int itemResourceId;
    protected int itemTextResourceId;
    /**
     * Left at the int default of 0, so getEmptyItem with no convertView returns null until a
     * subclass sets it.
     */
    protected int emptyItemResourceId;

    /**
     * Constructor
     */
    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        // -1 makes getItem build a TextView in code and style it, and itemTextResourceId 0 makes
        // that view itself the text target.
        itemResourceId = -1;
        itemTextResourceId = 0;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Uses the default text item layout
     */
    public final void setTextItemResource() {
        // Once an inflated layout is used, configureTextView is no longer applied, so color, size
        // and gravity come from the layout.
        itemResourceId = R.layout.wheel_text_item;
    }

    @Override
    public final View getItem(int index, View convertView, ViewGroup parent) {
        View result = null;
        // An index outside 0..count-1 yields null rather than a view.
        if (index >= 0 && index < getItemsCount()) {
            if (convertView == null) {
                convertView = getView(itemResourceId, parent);
            }
            TextView textView = getTextView(convertView, itemTextResourceId);
            if (textView != null) {
                CharSequence text = getItemText(index);
                if (text == null) {
                    text = "";
                }
                textView.setText(text);
                // Only code-built TextViews are styled here; inflated items keep the look set in
                // their layout.
                if (itemResourceId == -1) {
                    configureTextView(textView);
                }
            }
            result = convertView;
        }
        return result;
    }

    @Override
    public final View getEmptyItem(View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = getView(emptyItemResourceId, parent);
        } else {
            view = convertView;
        }
        // Styling needs both the -1 id and an actual TextView, so a reused non-text view is
        // returned unchanged.
        if (emptyItemResourceId == -1 && view instanceof TextView) {
            configureTextView((TextView) view);
        }

        return view;
    }

    private void configureTextView(TextView view) {
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(textSize);
        view.setLines(1);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }


    /**
     * Casts the View to TextView, if possible, otherwise
     * tries to find a TextView within the View using the id.
     *
     */
    private static TextView getTextView(View view, int textViewID) {
        TextView textView;
        try {
            // With id 0 the view must itself be a TextView; otherwise null is returned and getItem
            // leaves the text unset.
            if (textViewID == 0 && view instanceof TextView){
                textView = (TextView) view;
            } else if (textViewID != 0){
                textView = (TextView) view.findViewById(textViewID);
            } else {
                textView = null;
            }

        } catch (ClassCastException e) {
            // Reached when the view found under the id is not a TextView, so the cast fails.
            final String msg = "AbstractWheelAdapter requires the resource ID to be a TextView";

            throw new IllegalStateException(msg, e);
        }

        return textView;
    }


    private View getView(int itemResource, ViewGroup parent) {
        final View result;
        switch (itemResource) {
            case -1:
                result = new TextView(context);
                break;
            // A null view here makes getTextView return null, so getItem returns null for that
            // index.
            case 0:
                result = null;
                break;
            default:
                result = inflater.inflate(itemResource, parent, false);
                break;
        }

        return result;
    }

    /**
     * Gets text for item by index
     *
     * @param index the item index
     * @return the item text
     */
    protected abstract CharSequence getItemText(int index);
}
