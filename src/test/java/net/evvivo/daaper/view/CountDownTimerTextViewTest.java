/*
 * Checks how CountDownTimerTextView formats the time left before an expiration, and that the
 * shared Ticker, started by hand on Robolectric's paused main looper, rewrites the text after a
 * tick.
 */
package net.evvivo.daaper.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountDownTimerTextViewTest {

	@Test
	public void showsTheTimeLeftAndTheSharedTickerKeepsItCurrent() {
		CountDownTimerTextView view = new CountDownTimerTextView(RuntimeEnvironment.getApplication(), null);

		// 51 hours 4 minutes 5.9 seconds shows as 2 days and 03:04:05, so the part below a second
		// is dropped. The spare 900 ms keeps the clock moving before formatting from lowering the
		// seconds to 04.
		long left = ((2 * 24 + 3) * 60 + 4) * 60000L + 5000L + 900L;
		view.setExpiration(System.currentTimeMillis() + left);
		assertEquals("2d 03:04:05", view.getText().toString());

		view.setExpiration(System.currentTimeMillis() + 90 * 60000L + 900L);
		assertEquals("01:30:00", view.getText().toString());

		// An expiration in the past shows zeros rather than a negative time.
		view.setExpiration(System.currentTimeMillis() - 1000L);
		assertEquals("00:00:00", view.getText().toString());

		// The ticker refreshes every view that was given an expiration, and its timer, which runs
		// a minute at a time, starts itself again while the ticker is running.
		CountDownTimerTextView.Ticker ticker = CountDownTimerTextView.Ticker.getInstance();
		ticker.running = true;
		ticker.timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Cleared so that the check below passes only if a tick after the restart wrote the text
		// again.
		view.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("00:00:00", view.getText().toString());
		assertTrue(ticker.running);
		ticker.running = false;
		ticker.timer.cancel();
	}
}
