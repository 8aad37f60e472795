package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the wheel adapters: the item count, the view for an item and the view for an empty
 * slot.
 *
 */
public abstract class WheelViewAdapter
{
    /**
     * Gets the number of items
     */
    public abstract int getItemsCount();

    /**
     * Gets the view for the item at index, reusing convertView when it is not null
     */
    public abstract View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Gets the view for an empty slot, reusing convertView when it is not null
     */
    public abstract View getEmptyItem(View convertView, ViewGroup parent);
}
