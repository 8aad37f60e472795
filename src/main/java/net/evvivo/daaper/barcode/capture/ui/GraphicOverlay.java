package net.evvivo.daaper.barcode.capture.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: marks the points, in preview coordinates, where a code was
 * found. Other threads may add points, so the list is used under lock.
 */
public class GraphicOverlay extends View {

	public final Object lock = new Object();
	public final List<float[]> graphics = new ArrayList<>();

	private final Paint paint = new Paint();
	private int previewWidth;
	private int previewHeight;
	private int facing;

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.paint.setColor(Color.GREEN);
	}

	public final void setCameraInfo(int previewWidth, int previewHeight, int facing) {
		synchronized ( this.lock ) {
			this.previewWidth = previewWidth;
			this.previewHeight = previewHeight;
			this.facing = facing;
		}
		// Called outside the lock; postInvalidate may be used from any thread.
		this.postInvalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized ( this.lock ) {
			// Nothing is drawn until setCameraInfo supplies a frame size, and this keeps the
			// divisions below from dividing by zero.
			if ( this.previewWidth == 0 || this.previewHeight == 0 ) {
				return;
			}
			// For example, a 480-wide frame on a 1080-wide view gives scaleX 2.25, so a point at x
			// 100 is drawn at 225.
			float scaleX = (float) this.getWidth() / this.previewWidth;
			float scaleY = (float) this.getHeight() / this.previewHeight;
			for ( float[] point : this.graphics ) {
				// The front camera's picture is mirrored.
				float x = this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? this.getWidth() - point[0] * scaleX : point[0] * scaleX;
				canvas.drawCircle(x, point[1] * scaleY, 12f, this.paint);
			}
		}
	}
}
