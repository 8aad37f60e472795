/*
 * View group that hosts a SurfaceView for the camera preview and starts the camera only once a
 * start was requested and the surface exists, whichever comes last. start is tried on surface
 * creation and on every layout. It clears startRequested once it runs, so later layouts do not
 * restart the camera. After starting, it tells the overlay the preview size in the screen's
 * orientation and clears the overlay's graphics.
 */
package net.evvivo.daaper.barcode.capture.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {

	private Context context;

	private SurfaceView surfaceView;

	/**
	 * Callers set camera before setting this flag, since start uses camera without a null check.
	 */
	public boolean startRequested;
	private boolean surfaceReady;

	public GraphicOverlay overlay;
	public CameraSource camera;

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.startRequested = false;
		this.surfaceReady = false;

		this.surfaceView = new SurfaceView(context);
		this.surfaceView.getHolder().addCallback(new SurfaceCallback());
		this.addView(this.surfaceView);
	}

	public final void stop() {
		if ( this.camera != null ) {
			this.camera.stop();
		}
	}

	public final void start() throws IOException {
		if ( !this.startRequested || !this.surfaceReady ) {
			return;
		}

		this.camera.start(this.surfaceView.getHolder());
		if ( this.overlay != null ) {
			android.util.Size size = this.camera.previewSize;
			// The preview size is ordered by orientation: a 1920x1080 preview gives 1080, 1920 in
			// portrait and 1920, 1080 otherwise.
			int min = Math.min(size.getWidth(), size.getHeight());
			int max = Math.max(size.getWidth(), size.getHeight());
			if ( this.isPortrait() ) {
				this.overlay.setCameraInfo(min, max, this.camera.facing);
			} else {
				this.overlay.setCameraInfo(max, min, this.camera.facing);
			}
			GraphicOverlay overlay = this.overlay;
			// Graphics are cleared under the overlay's lock, then postInvalidate asks for a redraw
			// that can be requested from any thread.
			synchronized ( overlay.lock ) {
				overlay.graphics.clear();
			}
			overlay.postInvalidate();
		}
		this.startRequested = false;
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		boolean portrait = this.isPortrait();
		int width = right - left;
		int height = bottom - top;
		for ( int i = 0; i < this.getChildCount(); ++i ) {
			View view = this.getChildAt(i);
			// Each child, here the SurfaceView, fills the whole view.
			view.layout(0, 0, width, height);
		}
		// Permission and I/O failures from start are dropped, and startRequested stays true, so a
		// later layout or surface creation tries again.
		try { this.start(); } catch ( SecurityException se ) { } catch ( IOException ioe ) { }
	}
	private boolean isPortrait() {
		int orientation = this.context.getResources().getConfiguration().orientation;
		if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			return false;
		}
		// Only ORIENTATION_PORTRAIT counts as portrait; an undefined or square orientation is
		// treated like landscape.
		return ( orientation == Configuration.ORIENTATION_PORTRAIT );
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {
		@Override public final void surfaceCreated(SurfaceHolder surfaceHolder) {
			CameraSourcePreview.this.surfaceReady = true;
			try { CameraSourcePreview.this.start(); } catch ( SecurityException se ) { } catch ( IOException ioe ) { }
		}
		@Override public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			// Clearing the flag blocks start until the surface is recreated; the camera itself is
			// not stopped here.
			CameraSourcePreview.this.surfaceReady = false;
		}
		@Override public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	}
}
