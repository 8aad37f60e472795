/*
 * A bound service that owns the app's MediaPlayer and publishes its state under the AppServices
 * key playerState. A client binds through LocalBinder, stores a source with setDataSource and then
 * calls prepare. OnPreparedHandler then starts playback and ramps the volume, or holds playback
 * when paused or when the phone is busy. Below Gingerbread, StartPlaybackTask resets the player
 * and prepares again if preparation takes longer than 10 seconds.
 */
package net.evvivo.daaper.service.android;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;

public class DaapMediaPlayerService extends Service {

	public MediaPlayer mediaPlayer;
	AppServices stateStore = AppServices.getInstance();

	static final String TAG = DaapMediaPlayerService.class.getSimpleName();

	private final Binder binder = new LocalBinder();
	private final boolean initialized = true;
	public  boolean paused;
	public  Handler handler;
	public  Runnable retryRunnable;
	public  int savedVolume;
	public  AudioManager audioManager;
	public  MediaPlayer.OnPreparedListener onPreparedListener;
	public  WifiManager.WifiLock wifiLock;
	public  PowerManager.WakeLock wakeLock;
	public  Runnable volumeRestorer;
	private String dataSource;
	boolean autoPlay;

	@Override
	public void onCreate() {
		if ( ! ((DaaperApplication) getApplication()).releaseBuild)
			com.flurry.android.FlurryAgent.onStartSession(this);

		this.mediaPlayer = new MediaPlayer();
		// Created only before Gingerbread; prepare and OnPreparedHandler post and remove it under
		// the same check, so it is never used while null.
		if ( ! AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
			this.retryRunnable = new StartPlaybackTask(this);
		}

		this.stateStore.putBoolean("mediaPlayerServiceRunning", Boolean.valueOf(true));

		this.handler = new Handler();
		this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Ramps STREAM_MUSIC up one step per run until it reaches savedVolume, then sets
		// savedVolume to 0. The delay grows with the volume: at 3 the next step comes after 50 +
		// 30 = 80 ms, and at 10 after 150 ms.
		this.volumeRestorer = new Runnable() {
			@Override
			public void run() {
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if(volume >= savedVolume) {
					Strings.format("restoreVolume: reached target volume %d", new Object[]{ Integer.valueOf(savedVolume) });
					savedVolume = 0; // signals that we're done ramping the volume
				} else {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
					Strings.format("restoreVolume: volume %d", new Object[]{ Integer.valueOf(volume) });
					handler.postDelayed(this, 50 + (volume * 10));
				}
			}
		};
	}

	/**
	 * Only stores the source and the autoPlay flag; nothing is loaded until prepare is called.
	 */
	public final void setDataSource(String dataSource, boolean autoPlay) {
		this.dataSource = dataSource;
		this.autoPlay = autoPlay;
	}

	public final void setBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		this.mediaPlayer.setOnBufferingUpdateListener(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( ! ((DaaperApplication) getApplication()).releaseBuild)
			com.flurry.android.FlurryAgent.onEndSession(this);
		// The player is released and nulled, and both state keys are removed, so other readers see
		// the defaults again.
		this.mediaPlayer.release();
		this.mediaPlayer = null;

		this.stateStore.remove("playerState");
		this.stateStore.remove("mediaPlayerServiceRunning");
		this.stateStore = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the start
		// intents themselves are ignored.
		return android.app.Service.START_STICKY;
	}

	public final class LocalBinder extends Binder {
		public final DaapMediaPlayerService getService() {
			return DaapMediaPlayerService.this;
		}
	}

	public final void prepare() {
		// State 2 is published before setDataSource, which needs an idle player; this is why
		// StartPlaybackTask calls resetPlayer first.
		setPlayerState(2);
		try {
			this.mediaPlayer.setDataSource(this.dataSource);
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setOnPreparedListener(new OnPreparedHandler(this));
			if ( ! AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
				// retry if preparation has not finished within 10s
				this.handler.postDelayed(this.retryRunnable, 10000L);
			}
			this.mediaPlayer.prepareAsync();
		} catch (IllegalStateException | IllegalArgumentException | IOException e) {
			e.printStackTrace();
			// nothing is preparing: the player shows stopped and plays again when asked
			setPlayerState(0);
		}
	}

	/**
	 * Relies on savedVolume being set beforehand; OnPreparedHandler stores the current volume
	 * there before calling this method.
	 */
	public final void restoreVolume() {
		// The volume starts at 0 and the restorer raises it step by step up to the saved volume.
		this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		if (this.savedVolume > 0) {
			this.handler.post(this.volumeRestorer);
		}
	}

	public final Integer getPlayerState() {
		// Returns -1 when no state has been stored yet, or after onDestroy has removed it.
		return this.stateStore.getInteger("playerState", Integer.valueOf(-1));
	}

	public final void resetPlayer() {
		// While state 2 is set, setDataSource is tried in place of reset, and the player is reset
		// only if that throws; either way the state ends at 0.
		if (getPlayerState() == 2) {
			try {
				this.mediaPlayer.setDataSource("");
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				e.printStackTrace();
				this.mediaPlayer.reset();
				setPlayerState(0);
			}
		} else {
			this.mediaPlayer.reset();
		}
		setPlayerState(0);
	}

	public final void setPlayerState(int state) {
		this.stateStore.putInteger("playerState", Integer.valueOf(state));
		this.stateStore.notifyListeners("playerState", false);
	}

}
