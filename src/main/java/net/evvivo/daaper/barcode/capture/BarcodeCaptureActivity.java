package net.evvivo.daaper.barcode.capture;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Size;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import net.evvivo.daaper.barcode.capture.ui.CameraSource;
import net.evvivo.daaper.barcode.capture.ui.CameraSourcePreview;
import net.evvivo.daaper.barcode.capture.ui.GraphicOverlay;

/**
 * Shows the camera preview and reads QR codes from its frames. The first code read is returned
 * as the parcelable extra "Barcode" with result code 0; the extra "AutoFocus" asks for
 * continuous focus.
 */
@SuppressWarnings("deprecation")
public final class BarcodeCaptureActivity extends Activity implements Camera.PreviewCallback {

	private CameraSourcePreview preview;
	private GraphicOverlay overlay;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.preview = new CameraSourcePreview(this, null);
		this.overlay = new GraphicOverlay(this, null);
		// The preview lays every child out over its whole area, so the overlay covers the picture.
		this.preview.addView(this.overlay);
		this.preview.overlay = this.overlay;
		// The AutoFocus extra is read once here; the camera keeps that choice for the life of this
		// activity.
		this.preview.camera = new CameraSource(this, this.getIntent().getBooleanExtra("AutoFocus", false));
		this.setContentView(this.preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.preview.startRequested = true;
		try {
			this.preview.start();
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			this.preview.stop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.preview.stop();
	}

	/**
	 * A frame is NV21, so its first width * height bytes are the luminance a QR reader needs. A
	 * frame without a readable code is skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Size size = this.preview.camera.previewSize;
		// Frames that arrive after finish() are dropped, so only the first code read sets the
		// result.
		if ( data == null || size == null || this.isFinishing() ) {
			return;
		}
		Result result;
		try {
			// For a 640x480 frame the first 307200 bytes are read as luminance; the crop is the
			// whole frame, unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.getWidth(), size.getHeight(), 0, 0, size.getWidth(), size.getHeight(), false);
			result = this.reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch ( ReaderException | IllegalArgumentException e ) {
			return;
		} finally {
			// The reader is reused for every frame, so it is reset after each attempt, whether it
			// succeeded or not.
			this.reader.reset();
		}

		// Points are in frame coordinates; the overlay scales them to its own size when it draws.
		synchronized ( this.overlay.lock ) {
			for ( ResultPoint point : result.getResultPoints() ) {
				this.overlay.graphics.add(new float[] { point.getX(), point.getY() });
			}
		}
		this.overlay.postInvalidate();

		Barcode barcode = new Barcode();
		barcode.rawValue = result.getText();
		barcode.displayValue = result.getText();
		Intent resultData = new Intent();
		resultData.putExtra("Barcode", barcode);
		// Result code 0 is Activity.RESULT_CANCELED, so callers must look for the extra rather
		// than test for RESULT_OK.
		this.setResult(0, resultData);
		this.finish();
	}
}
