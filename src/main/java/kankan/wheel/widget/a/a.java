package kankan.wheel.widget.a;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the wheel adapters: the item count, the view for an item and the view for an empty
 * slot.
 *
 */
public abstract class a
{
    /**
     * Gets the number of items
     */
    public abstract int b();

    /**
     * Gets the view for the item at index, reusing convertView when it is not null
     */
    public abstract View a(int index, View convertView, ViewGroup parent);

    /**
     * Gets the view for an empty slot, reusing convertView when it is not null
     */
    public abstract View a(View convertView, ViewGroup parent);
}
