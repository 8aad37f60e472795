/*
 * Handles the prepared callback for DaapMediaPlayerService. It cancels the pre-Gingerbread retry,
 * sets state 5 if the service was paused or the phone state is non-zero, and otherwise ramps the
 * volume when auto-playing, starts playback and sets state 4. Finally it forwards the callback to
 * the service's own listener.
 */
package net.evvivo.daaper.service.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import net.evvivo.lib.android.AppUtils;

final class OnPreparedHandler implements MediaPlayer.OnPreparedListener {
	private final DaapMediaPlayerService service;

	@Override
	public final void onPrepared(final MediaPlayer player) {
		final DaapMediaPlayerService service = this.service;
		if ( ! AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
			service.handler.removeCallbacks(service.retryRunnable);
		}

		service.getPlayerState().intValue();

		if (service.paused) {
			service.paused = false;
			service.setPlayerState(5);
		} else {
			Integer phoneState = service.stateStore.getInteger("phoneState", Integer.valueOf(0));
			if (phoneState == 0) {

				if (service.autoPlay) {
					// A savedVolume of 0 means no ramp is pending, so the current volume becomes
					// the target; a nonzero value keeps an unfinished ramp's target.
					if (service.savedVolume == 0)
						service.savedVolume = service.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					service.restoreVolume();
				}

				player.start();
				service.setPlayerState(4);
			} else {
				// phone not idle, defer playback
				service.setPlayerState(5);
			}
		}
		if (service.onPreparedListener != null)
			service.onPreparedListener.onPrepared(player);
	}

	OnPreparedHandler(final DaapMediaPlayerService service) {
		this.service = service;
	}
}
