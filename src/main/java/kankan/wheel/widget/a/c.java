package kankan.wheel.widget.a;

import android.content.Context;

public final class c<T> extends b
{
    // The items
    private T[] f;

    /**
     * Constructor
     * @param context The current context
     * @param items the items
     */
    public c(Context context, T items[]) {
        super(context);

        this.f = items;
    }

    @Override
    public final CharSequence a(int index) {
        final CharSequence result;
        // Out-of-range indexes give null; the base adapter never asks for them.
        if (index >= 0 && index < f.length) {
            T item = f[index];
            if (item instanceof CharSequence) {
                result = (CharSequence) item;
            } else {
                // Non-text items are shown via toString, so a null element throws
                // NullPointerException.
                result = item.toString();
            }
        } else{
            result = null;
        }

        return result;
    }

    @Override
    public final int b() {
        return f.length;
    }
}
