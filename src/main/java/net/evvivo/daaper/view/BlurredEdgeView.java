package net.evvivo.daaper.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shadow that falls from the top edge of the view and fades out towards its bottom. The blur needs
 * a software layer.
 */
public class BlurredEdgeView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BlurredEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0xA0 is 160 of 255, about 63% opaque black before the blur.
        paint.setColor(0xA0000000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            // The blur radius equals the view height, so the shadow fades over the whole view.
            // BlurMaskFilter rejects a radius of zero, so a zero height keeps the old filter.
            paint.setMaskFilter(new BlurMaskFilter(h, BlurMaskFilter.Blur.NORMAL));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A dark band just above the view: its blur is what shows inside the view.
        int height = getHeight();
        // For a view 20 px high and 300 px wide the band runs from (-20, -40) to (320, 0); the
        // overhang keeps the blurred side ends out of sight.
        canvas.drawRect(-height, -2 * height, getWidth() + height, 0, paint);
    }
}
