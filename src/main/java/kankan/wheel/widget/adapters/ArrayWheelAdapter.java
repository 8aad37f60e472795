/*
 * Wheel adapter over an array: the item count is the array length, and each item's text is the
 * element itself when it is a CharSequence, otherwise its toString().
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public final class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter
{
    // The items
    private T[] items;

    /**
     * Constructor
     * @param context The current context
     * @param items the items
     */
    public ArrayWheelAdapter(Context context, T items[]) {
        super(context);

        this.items = items;
    }

    @Override
    public final CharSequence getItemText(int index) {
        final CharSequence result;
        // Out-of-range indexes give null, which getItem turns into an empty string.
        if (index >= 0 && index < items.length) {
            T item = items[index];
            if (item instanceof CharSequence) {
                result = (CharSequence) item;
            } else {
                // A null element throws here, since toString is called on it.
                result = item.toString();
            }
        } else{
            result = null;
        }

        return result;
    }

    @Override
    public final int getItemsCount() {
        return items.length;
    }
}
