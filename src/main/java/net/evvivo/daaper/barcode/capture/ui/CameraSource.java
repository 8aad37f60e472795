package net.evvivo.daaper.barcode.capture.ui;

import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Runs the back camera's preview on a surface and hands every preview frame (NV21) to the
 * callback; previewSize holds the frame size once started.
 */
@SuppressWarnings("deprecation")
public final class CameraSource {

	public int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	public Size previewSize;

	private final Camera.PreviewCallback callback;
	private final boolean autoFocus;
	private Camera camera;

	public CameraSource(Camera.PreviewCallback callback, boolean autoFocus) {
		this.callback = callback;
		this.autoFocus = autoFocus;
	}

	public final void start(SurfaceHolder holder) throws IOException {
		// Starting again while running does nothing; call stop first to restart.
		if ( this.camera != null ) {
			return;
		}
		// With no id, Camera.open opens the first back-facing camera and returns null when there
		// is none.
		Camera camera = Camera.open();
		if ( camera == null ) {
			throw new IOException("no back-facing camera");
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus only when asked for and offered; other cameras keep their default.
		if ( this.autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		Camera.Size size = parameters.getPreviewSize();
		this.previewSize = new Size(size.width, size.height);
		// Kept before setPreviewDisplay, so that stop() on failure releases the opened camera.
		this.camera = camera;
		try {
			camera.setPreviewDisplay(holder);
		} catch ( IOException ioe ) {
			stop();
			throw ioe;
		}
		camera.setPreviewCallback(this.callback);
		camera.startPreview();
	}

	public final void stop() {
		if ( this.camera != null ) {
			// The callback is cleared first, so no frame reaches it once the camera is released.
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
	}
}
