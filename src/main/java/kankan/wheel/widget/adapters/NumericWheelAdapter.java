package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Numeric Wheel adapter.
 *
 */
public final class NumericWheelAdapter extends AbstractWheelTextAdapter
{
    // Values: min and max
    private int minValue;
    private int maxValue;

    // format
    private String format;

    /** Constructor */
    public NumericWheelAdapter(Context context) {
        // Ten items, 0 through 9.
        this(context, 0, 9);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    private NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    private NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public final CharSequence getItemText(int index) {
        final CharSequence result;
        if (index >= 0 && index < getItemsCount()) {
            // Item index i shows min + i, e.g. min 5 and index 2 show 7. A format such as "%02d"
            // turns 7 into "07".
            final int value = minValue + index;
            // String.format uses the default locale, so in some locales the digits may not be
            // ASCII.
            result = (format != null) ? String.format(format, value) : Integer.toString(value);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * A max below min gives a count of zero or less, so no index is valid. Ranges near the int
     * limits overflow; for example, 0..Integer.MAX_VALUE gives Integer.MIN_VALUE.
     */
    @Override
    public final int getItemsCount() {
        // Inclusive range: 0..9 gives 10 items.
        return maxValue - minValue + 1;
    }
}
