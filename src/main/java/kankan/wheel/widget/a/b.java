package kankan.wheel.widget.a;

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
public abstract class b extends a
{
    // Layout inflater
    protected LayoutInflater b;

    // Text settings
    private int f = 0xFF101010;
    private int g = 24;

    protected Context a;
    // Items resources: item layout (-1 for a plain TextView), text view id inside it, empty item layout
    protected int c;
    protected int d;
    protected int e;

    /**
     * Constructor
     */
    protected b(Context context) {
        this.a = context;
        c = -1;
        d = 0;
        b = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Uses the default text item layout
     */
    public final void a() {
        c = R.layout.wheel_text_item;
    }

    @Override
    public final View a(int index, View convertView, ViewGroup parent) {
        View result = null;
        if (index >= 0 && index < b()) {
            if (convertView == null) {
                convertView = a(c, parent);
            }
            TextView textView = a(convertView, d);
            if (textView != null) {
                CharSequence text = a(index);
                if (text == null) {
                    text = "";
                }
                textView.setText(text);
                // Only views built in code get the default style; inflated layouts keep their own.
                if (c == -1) {
                    a(textView);
                }
            }
            result = convertView;
        }
        return result;
    }

    @Override
    public final View a(View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = a(e, parent);
        } else {
            view = convertView;
        }
        // The default style is applied only when the view was built in code.
        if (e == -1 && view instanceof TextView) {
            a((TextView) view);
        }

        return view;
    }

    private void a(TextView view) {
        view.setTextColor(f);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(g);
        view.setLines(1);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }


    /**
     * Casts the View to TextView, if possible, otherwise
     * tries to find a TextView within the View using the id.
     *
     */
    private static TextView a(View view, int textViewID) {
        TextView textView;
        try {
            // With id 0, a view that is not a TextView yields null and the text is left unset.
            if (textViewID == 0 && view instanceof TextView){
                textView = (TextView) view;
            } else if (textViewID != 0){
                textView = (TextView) view.findViewById(textViewID);
            } else {
                textView = null;
            }

        } catch (ClassCastException e) {
            final String msg = "AbstractWheelAdapter requires the resource ID to be a TextView";

            throw new IllegalStateException(msg, e);
        }

        return textView;
    }


    private View a(int itemResource, ViewGroup parent) {
        final View result;
        switch (itemResource) {
            case -1:
                result = new TextView(a);
                break;
            case 0:
                result = null;
                break;
            default:
                // attachToRoot is false, so parent only supplies layout params and the caller adds
                // the view.
                result = b.inflate(itemResource, parent, false);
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
    protected abstract CharSequence a(int index);
}
