package net.evvivo.daaper.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows the time left until an expiration, as "2d 03:04:05" or "03:04:05". One shared Ticker
 * refreshes every such view once a second.
 */
public class CountDownTimerTextView extends TextView {

    private long expiration;

    public CountDownTimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The expiration is a time in milliseconds since the epoch. The view joins the ticker.
     */
    public void setExpiration(long expiration) {
        this.expiration = expiration;
        // The weak map holds each view once, so setting a new expiration again does not add a
        // second entry.
        Ticker.getInstance().views.put(this, Boolean.TRUE);
        refresh();
    }

    /**
     * Shows the time left now; a past expiration shows zero.
     */
    public void refresh() {
        // Example: 90,061,500 ms left gives 90,061 s, which is 1 day and 3,661 s, shown as "1d
        // 01:01:01".
        long seconds = Math.max(0L, expiration - System.currentTimeMillis()) / 1000L;
        long days = seconds / 86400L;
        // Hours wrap at 24 because whole days are shown apart. String.format uses the default
        // locale, so the digits follow it.
        String time = String.format("%02d:%02d:%02d", seconds / 3600L % 24L, seconds / 60L % 60L, seconds % 60L);
        setText(days > 0 ? days + "d " + time : time);
    }

    /**
     * The one timer behind all countdown views. A CountDownTimer runs for a fixed time, so it starts
     * itself again while running until the deadline has passed.
     */
    public static final class Ticker {

        private static final class SingletonHolder {
            private static final Ticker INSTANCE = new Ticker();
        }

        /**
         * The countdown views; their keys are weak, so rows that are gone drop out.
         */
        public final Map<CountDownTimerTextView, Boolean> views = new WeakHashMap<CountDownTimerTextView, Boolean>();
        /**
         * Milliseconds since the epoch, compared with System.currentTimeMillis; Long.MAX_VALUE
         * means no end.
         */
        public long deadline = Long.MAX_VALUE;
        public boolean running;
        /**
         * Each 1000 ms tick refreshes every registered view; after 60 s the timer finishes and
         * onFinish decides whether it goes on.
         */
        public final CountDownTimer timer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                for (CountDownTimerTextView view : views.keySet()) {
                    view.refresh();
                }
            }

            @Override
            public void onFinish() {
                // It restarts only while running is true and the deadline is still ahead; with the
                // default deadline only running stops it.
                if (running && System.currentTimeMillis() < deadline) {
                    start();
                } else {
                    running = false;
                }
            }
        };

        private Ticker() {}

        public static Ticker getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }
}
