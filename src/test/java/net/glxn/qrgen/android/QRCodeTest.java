package net.glxn.qrgen.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRCodeTest {

	@Test
	public void bitmapOfRequestedSizeDecodesBackToTheText() throws Exception {
		String text = "Shared Music|3689|a1b2c3d4e5f6";
		Bitmap bitmap = QRCode.from(text).withSize(240, 240).bitmap();
		assertEquals(240, bitmap.getWidth());
		assertEquals(240, bitmap.getHeight());

		int[] pixels = new int[240 * 240];
		bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
		assertEquals(text, new QRCodeReader().decode(image).getText());
	}
}
