package net.evvivo.daaper.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.R;
import net.evvivo.daaper.UpdateProgressDialog;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.PlayQueueNavigator;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.model.SongDetails;
import net.evvivo.daaper.service.AudioProxyServer;
import net.evvivo.daaper.service.LocalSocketServer;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.daaper.service.android.DaapMediaPlayerService;
import net.evvivo.lib.Strings;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.network.client.daap.StreamPlayer;
import net.evvivo.network.client.http.Stoppable;
import net.evvivo.task.PropertyBinder;
import net.evvivo.util.KeyValue;

/**
 * Plays the play queue's current item: the song is streamed from its server through the local
 * audio proxy into the media player service, and the bean controller publishes what plays.
 */
public final class MediaPlayerController extends DaaperController implements StreamPlayer.PlaybackListener {
	/**
	 * Stands for "no song loaded"; callers compare against it by identity.
	 */
	public static final SongDetails defaultSong = MediaPlayerBeanController.newBeanBuilder().build();
	/**
	 * Set by release and cleared by initialize.
	 */
	private static boolean disabled;

	public final AppServices preferences;
	public final PlayQueueController playQueue;
	public final MediaPlayerBeanController stateTracker;
	public final AudioFileStore cacheManager;
	public DaapMediaPlayerService playerService;
	public boolean connected;
	/**
	 * Set once buffering has reached 100 for the current song.
	 */
	public boolean playbackPending;
	/**
	 * Set by playCurrent for every format that is not MP3.
	 */
	public boolean seekLocked;
	/**
	 * Set by startSeeking when the player state is below 4.
	 */
	public boolean seekBlocked;
	public int albumArtSize;
	/**
	 * Records a playCurrent asked for before the service was bound. It runs on connect and is
	 * dropped by cancelAndStop.
	 */
	private boolean startPending;
	/**
	 * The proxy's stream of the playing song; it resumes after errors until stopped.
	 */
	private Stoppable streamer;
	/**
	 * Where in the song the stream the player reads begins, in ms: a seek restarts it there.
	 */
	private int seekOffset;
	private final Handler handler = new Handler();
	private final PropertyBinder binder;
	/**
	 * Keeps the call state under "phoneState": the player service defers playback while it is not
	 * idle.
	 */
	private PhoneStateListener phoneStateListener;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			playerService = ((DaapMediaPlayerService.LocalBinder) service).getService();
			// The listeners are attached before connected is set, so the deferred playCurrent
			// below finds them in place.
			playerService.onPreparedListener = new PreparedListener(MediaPlayerController.this);
			playerService.mediaPlayer.setOnCompletionListener(new CompletionListener(MediaPlayerController.this));
			playerService.mediaPlayer.setOnInfoListener(InfoListener.INSTANCE);
			connected = true;
			// Cleared before playCurrent, which sets it again if the service is somehow not
			// connected.
			if (startPending) {
				startPending = false;
				playCurrent();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			connected = false;
			// From here playerService is null; code that reaches it must test connected first.
			playerService = null;
		}
	};

	private MediaPlayerController(DaaperApplication application) {
		super(application);
		preferences = getModel();
		playQueue = PlayQueueController.getInstance();
		stateTracker = new MediaPlayerBeanController(application, playQueue);
		cacheManager = new AudioFileStore(application, application.musicDirectory, 0);
		playQueue.navigator.restoreState();

		binder = new PropertyBinder(preferences);
		binder.bind("dbPlayqueue", preferences.longType, new QueueChangeListener(this));
		binder.bind("daaperState", preferences.intType, new DaaperStateListener(this, new UpdateProgressDialog(application, preferences, 10, false)));
	}

	public static MediaPlayerController getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The instance is built on the first getInstance, so ControllerRegistry.application must be
	 * set before that call.
	 */
	private static final class InstanceHolder {
		@SuppressLint("StaticFieldLeak")
		static final MediaPlayerController INSTANCE = new MediaPlayerController(ControllerRegistry.application);
	}

	public static boolean isDisabled() {
		return disabled;
	}

	/**
	 * Safe to call again: the bindings are attached and the media session is set up only once.
	 */
	public final void initialize() {
		disabled = false;
		if (!binder.registered) {
			// Posted, not run at once, so the bindings attach on the handler's looper after
			// initialize returns.
			handler.post(ExecuteRunnable.create(binder));
		}
		if (stateTracker.mediaSession == null) {
			stateTracker.setupMediaSession(new ComponentName(context, BluetoothMediaControlReceiver.class));
		}
		// The call state can be read once the user has granted it.
		if (phoneStateListener == null
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			phoneStateListener = new PhoneStateListener() {
				@Override
				public final void onCallStateChanged(int state, String phoneNumber) {
					preferences.putInteger("phoneState", state);
				}
			};
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	public final void release() {
		// disabled stays true until initialize runs again.
		disabled = true;
		binder.detach();
		stateTracker.saveMediaPlayerState();
		if (connected) {
			// This only unbinds; the service was also started, so it keeps running until it is
			// stopped.
			context.unbindService(connection);
			connected = false;
		}
	}

	public final void startPlayerService() {
		if (!connected) {
			Intent intent = new Intent(context, DaapMediaPlayerService.class);
			// Started as well as bound, so the service outlives the unbind in release.
			context.startService(intent);
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Streams the current item through the local proxy; without the service it is started first
	 * and playback follows once it is bound.
	 */
	public final void playCurrent() {
		if (!connected) {
			startPending = true;
			startPlayerService();
			return;
		}
		PlayQueueNavigator navigator = playQueue.navigator;
		// Nothing plays while the position is -1 or lies past the last item.
		if (!navigator.state.isValid()) {
			return;
		}
		DaaperApplication application = getApplication();
		ServerInfo server = application.dataModel.getServer(navigator.getServerId());
		// a song of a deleted server ("Server has gone away") or of a guest server whose share
		// period has ended ("Server expired") plays nothing
		if (!PlaybackPolicy.isPresent(server) || ServerRequests.isExpired(server)) {
			// 8 when the server exists but has expired, 1 when it is gone.
			preferences.putInteger("playerErrorState", PlaybackPolicy.isPresent(server) ? 8 : 1);
			preferences.notifyListeners("playerErrorState", false);
			return;
		}
		long trackId = navigator.getTrackId();
		String format = navigator.getFormat();
		Cursor item = navigator.getCurrentItem();

		SongDetails.Builder bean = MediaPlayerBeanController.newBeanBuilder();
		bean.serverId = navigator.getServerId();
		bean.songId = trackId;
		bean.songName = navigator.getSongName();
		bean.artistName = navigator.getArtistName();
		bean.albumName = navigator.getAlbumName();
		bean.format = format;
		bean.albumArtistName = item.getString(item.getColumnIndex("album_artist_name"));
		bean.compilation = item.getInt(item.getColumnIndex("compilation")) != 0;
		bean.year = item.getInt(item.getColumnIndex("year"));
		bean.discNumber = item.getInt(item.getColumnIndex("disc_number"));
		bean.trackNumber = item.getInt(item.getColumnIndex("track_number"));
		bean.size = item.getInt(item.getColumnIndex("size"));
		bean.bitrate = item.getInt(item.getColumnIndex("bitrate"));
		// The song and the queue position are saved before loading starts, so the saved state
		// names the song being loaded.
		stateTracker.mediaBean = bean.build();
		stateTracker.persistBean();
		stateTracker.saveMediaPlayerState();
		navigator.saveState();

		playbackPending = false;
		// A new song's stream starts at its beginning, so no offset is added to the player's
		// position.
		seekOffset = 0;
		// Only MP3 can be sought, so any other format locks seeking.
		seekLocked = !isSeekable(format);
		playerService.resetPlayer();
		playerService.setDataSource(getProxyUrl(application, server, trackId), true);
		playerService.prepare();

		// Position 0 and the same 3 that togglePlayPause passes when it resumes.
		stateTracker.setPlaybackState(3, 0);
		stateTracker.loadArtwork(0);
		PlaybackNotifier.InstanceHolder.INSTANCE.showNotification(bean.artistName, bean.songName, 4, stateTracker.mediaSession);
	}

	/**
	 * The proxy takes "/server/<id>" ahead of the DAAP item path and streams the item from that
	 * server; the proxy server and the server's stream player are started on first use.
	 */
	private String getProxyUrl(DaaperApplication application, ServerInfo server, long trackId) {
		AudioProxyServer proxy = application.serviceManager;
		LocalSocketServer socketServer = proxy.connectionHandler;
		boolean internal = application.matchesCurrentSession(server);
		// The server is compared by identity. Only a different object gets a new stream player;
		// otherwise the last song's player is reused.
		if (proxy.httpProxy == null || proxy.httpProxy.model != server) {
			proxy.httpProxy = new StreamPlayer(proxy.executor, server, proxy.audioStates, proxy.audioDir, internal);
			proxy.httpProxy.handler.listener = this;
		} else {
			// The device may have left or joined the server's home network since the last song.
			proxy.httpProxy.setEnabled(internal);
		}
		// The player's details show which server, at which address, the song comes from.
		KeyValue<String, Integer> address = DialogUtils.resolveTitle(server, internal);
		// Stored as "host:port".
		preferences.putString("currentServerAddress", address.getKey() + ":" + address.getValue());
		preferences.putString("currentServerName", server.displayName);
		// The local socket is created and its accept loop submitted only once; later calls reuse
		// both.
		if (socketServer.serverSocket == null) {
			socketServer.serverSocket = socketServer.createServerSocket();
			proxy.executor.submit(new LocalSocketServer.ProxyRunnable(socketServer));
		}
		String path = String.format(application.getString(R.string.daap_server_item), server.version, trackId);
		return Strings.format("http://%s:%d/server/%d%s?session-id=%d", socketServer.serverSocket.getInetAddress().getHostAddress(),
				socketServer.localPort, server.lastSeen, path, server.createdTime);
	}

	/**
	 * With refresh set the queue is reloaded first, so a changed format of the item is played.
	 */
	public final void restartWithFormat(boolean refresh) {
		// The old stream and player are stopped before the queue may be reloaded under them.
		cancelAndStop();
		if (refresh) {
			playQueue.refresh();
		}
		playCurrent();
	}

	public final void restartPlayback() {
		restartWithFormat(false);
	}

	public final void restartIfNeeded() {
		// Nothing starts while the player state is 0 or below.
		if (DaaperApplication.getPlayerState() > 0) {
			restartPlayback();
		}
	}

	/**
	 * Plays from the item just set and tells the queue's observers to scroll to it.
	 */
	public final void restartWithScroll() {
		restartPlayback();
		playQueue.navigator.listener.notifyChanged();
	}

	public final void next() {
		if (playQueue.navigator.moveToNext()) {
			restartWithFormat(false);
		}
	}

	public final void previous() {
		if (playQueue.moveToPrevious()) {
			restartWithFormat(false);
		}
	}

	/**
	 * Runs when a song ends: the next item is posted to play, or playback stops at the end of the
	 * queue.
	 */
	public final void resumePlayback() {
		if (playQueue.navigator.moveToNext()) {
			// Posted so the next song starts after the caller returns, not inside it.
			handler.post(new PlaybackRunnable(this));
		} else {
			stopPlayback();
		}
	}

	public final void cancelAndStop() {
		if (streamer != null) {
			// Stopping the streamer ends its resumes after errors; otherwise it would keep
			// streaming the old song.
			streamer.stop();
			streamer = null;
		}
		if (connected) {
			// Without a bound service there is no player to reset.
			playerService.resetPlayer();
		}
		startPending = false;
		// The media session exists only after initialize has set it up.
		if (stateTracker.mediaSession != null) {
			stateTracker.setPlaybackState(1, 0);
		}
	}

	public final void stopPlayback() {
		cancelAndStop();
		stateTracker.saveMediaPlayerState();
		PlaybackNotifier.InstanceHolder.INSTANCE.cancelNotification();
	}

	/**
	 * For a current item that was deleted while playing.
	 */
	public final void stopAndClear() {
		stopPlayback();
		stateTracker.clearState(true);
	}

	public final void resetQueue() {
		stateTracker.clearState(true);
	}

	/**
	 * 4 is playing and 5 paused; while preparing the pause is kept for OnPreparedHandler, and with
	 * no song loaded the current item is played.
	 */
	public final void togglePlayPause(boolean notify) {
		int state = DaaperApplication.getPlayerState();
		if (state == 4) {
			playerService.mediaPlayer.pause();
			playerService.setPlayerState(5);
			// The position is read after pausing, so it is where playback stopped.
			stateTracker.setPlaybackState(2, getCurrentPosition());
		} else if (state == 5) {
			playerService.mediaPlayer.start();
			playerService.setPlayerState(4);
			stateTracker.setPlaybackState(3, getCurrentPosition());
		} else if (state == 2) {
			// While preparing only the flag flips and nothing is shown, so notify goes unused.
			playerService.paused = !playerService.paused;
			return;
		} else {
			// Any other state, including no song loaded, plays the current item from its start.
			restartPlayback();
			return;
		}
		if (notify) {
			PlaybackNotifier.InstanceHolder.INSTANCE.showNotification(stateTracker.mediaBean.artistName, stateTracker.mediaBean.songName,
					DaaperApplication.getPlayerState(), stateTracker.mediaSession);
		}
	}

	/**
	 * Brings the player to playing (true) or paused (false) when it is in the other state.
	 */
	public final void applyPlayerState(boolean play) {
		// true acts only from 5 (paused), false only from 4 (playing); every other state is left
		// alone.
		if (DaaperApplication.getPlayerState() == (play ? 5 : 4)) {
			togglePlayPause(true);
		}
	}

	public final void setPosition(int groupPosition, int childPosition) {
		playQueue.navigator.setCurrent(groupPosition, childPosition, true);
	}

	public final void setPackedPosition(long packedPosition) {
		setPosition(ExpandableListView.getPackedPositionGroup(packedPosition),
				ExpandableListView.getPackedPositionChild(packedPosition));
	}

	public final int getCurrentPosition() {
		// After a seek to 60000 ms the player counts from 0 again, so 2500 ms later this returns
		// 62500. It returns 0 unless the state is 4 or above.
		return connected && DaaperApplication.getPlayerState() >= 4 ? seekOffset + playerService.mediaPlayer.getCurrentPosition() : 0;
	}

	public final boolean isFormatSupported(String format) {
		// Case is ignored, and null gives false.
		return "MP3".equalsIgnoreCase(format);
	}

	public final boolean isSeekable(String format) {
		return isFormatSupported(format);
	}

	/**
	 * True while the shown cover came with the song rather than from an artwork provider.
	 */
	public final boolean isRemoteControlled() {
		return stateTracker.albumCoverRestored;
	}

	/**
	 * 0 loads the artwork, 1 and -1 step to the next or previous artwork.
	 */
	public final void loadArtwork(int direction) {
		stateTracker.loadArtwork(direction);
	}

	public final void startPositionTracking() {
		if (connected) {
			playerService.setBufferingUpdateListener(new BufferingListener(this));
		}
	}

	public final void startSeeking() {
		seekBlocked = DaaperApplication.getPlayerState() < 4;
	}

	/**
	 * The proxy streams the song from the frame at the position (seekto) and reports through
	 * onSeek where it resumed.
	 */
	public final void seekTo(int position) {
		if (connected && DaaperApplication.getPlayerState() >= 4) {
			PlayQueueNavigator navigator = playQueue.navigator;
			DaaperApplication application = getApplication();
			// The URL is the same one playCurrent uses, with seekto appended below.
			String url = getProxyUrl(application, application.dataModel.getServer(navigator.getServerId()), navigator.getTrackId());
			// Set before the player restarts, so positions add the new start; onSeek may move it
			// to where the stream actually resumed.
			seekOffset = position;
			playerService.resetPlayer();
			playerService.setDataSource(url + "&seekto=" + position, true);
			playerService.prepare();
			stateTracker.publishSeekPosition(position);
		}
	}

	@Override
	public final void onResumed() {
	}

	@Override
	public final void onSeek(int position) {
		seekOffset = position;
		stateTracker.publishSeekPosition(position);
	}

	@Override
	public final void onDurationComputed(int durationInSeconds, boolean vbr) {
		stateTracker.saveSongDuration(durationInSeconds, vbr);
	}

	@Override
	public final void onStreamError(String message) {
	}

	@Override
	public final void onFrame(Stoppable playbackProgress) {
		// The player reads one stream at a time: a new one (after a seek) ends the one before.
		if (streamer != null && streamer != playbackProgress) {
			streamer.stop();
		}
		streamer = playbackProgress;
	}

	@Override
	public final void onArtwork(byte[] artworkDetail) {
		// Without artwork in the stream the album's art is looked up instead.
		stateTracker.onArtworkLoaded(artworkDetail == null ? null : BitmapFactory.decodeByteArray(artworkDetail, 0, artworkDetail.length));
	}

	@Override
	public final void onFinish() {
	}

	@Override
	public final void onFlagsReset(int errorType) {
	}

	@Override
	public final void onFrameWritten(Stoppable stopper) {
	}

	/**
	 * Takes media button presses and the notification's previous, play/pause and next actions.
	 */
	public static final class BluetoothMediaControlReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			MediaPlayerController controller = ((DaaperApplication) context.getApplicationContext()).mediaPlayer;
			String action = intent.getAction();
			if ("mpc_prev".equals(action)) {
				controller.previous();
			} else if ("mpc_pause".equals(action)) {
				controller.togglePlayPause(true);
			} else if ("mpc_next".equals(action)) {
				controller.next();
			} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only key down acts, so a single press is not handled twice (once on down and
				// once on up).
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							controller.previous();
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							controller.next();
							break;
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						// The headset button toggles the same way as play/pause.
						case KeyEvent.KEYCODE_HEADSETHOOK:
							controller.togglePlayPause(true);
							break;
						case KeyEvent.KEYCODE_MEDIA_STOP:
							controller.stopPlayback();
							break;
					}
				}
			}
		}
	}
}
