package kankan.wheel.widget.a;

import android.content.Context;

/**
 * Numeric Wheel adapter.
 *
 */
public final class d extends b
{
    // Values: min and max
    private int f;
    private int g;

    // format
    private String h;

    /** Constructor */
    public d(Context context) {
        // Ten items, 0 through 9.
        this(context, 0, 9);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    private d(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    private d(Context context, int minValue, int maxValue, String format) {
        super(context);

        this.f = minValue;
        this.g = maxValue;
        this.h = format;
    }

    @Override
    public final CharSequence a(int index) {
        final CharSequence result;
        if (index >= 0 && index < b()) {
            // Item index i shows min + i, e.g. min 5 and index 2 show 7. A format such as "%02d"
            // turns 7 into "07".
            final int value = f + index;
            result = (h != null) ? String.format(h, value) : Integer.toString(value);
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public final int b() {
        // Inclusive range: 0..9 gives 10 items.
        return g - f + 1;
    }
}
