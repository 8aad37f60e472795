/*
 * Holds the current song as a SongDetails that is rebuilt from a builder copy whenever a field
 * changes. It saves that song to the mediaPlayerBean shared preferences and publishes it to the
 * AppServices model under mediaPlayerBean. It also owns the platform MediaSession and keeps its
 * playback state and metadata current. It drives album art: loadArtwork submits a background job
 * to the ArtworkLoader's executor, and the loader's listener publishes the result to the model and
 * the session. setupMediaSession must run before setPlaybackState, which uses mediaSession without
 * a null check, while updateMetadata skips the session if it is still null.
 */
package net.evvivo.daaper.controller;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ExpandableListView;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.model.SongDetails;
import net.evvivo.daaper.service.ArtworkLoader;
import net.evvivo.daaper.service.ArtworkRunnable;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.network.client.http.artwork.ArtworkProviderManager;
import net.evvivo.network.client.http.artwork.ArtworkLookup;

public class MediaPlayerBeanController extends DaaperController {
	private static final String TAG = MediaPlayerBeanController.class.getSimpleName();

	/**
	 * Source of the navigator's current group and child positions when state is saved.
	 */
	final PlayQueueController playerController;
	/**
	 * Typed keys under which the bean and the cover bitmap are stored in and read from the model.
	 */
	private TypeToken<SongDetails> beanStorage;
	private TypeToken<Bitmap> artworkStorage;

	public ArtworkLoader artworkLoader;

	/**
	 * The current song. It is replaced through a builder copy on each change and starts as
	 * MediaPlayerController.defaultSong when nothing was saved.
	 */
	SongDetails mediaBean;
	/**
	 * Set once a cover has been restored or delivered directly; loadArtwork clears it when it
	 * starts a new load.
	 */
	boolean albumCoverRestored;
	MediaSession mediaSession;
	/**
	 * The pending artwork job. loadArtwork starts a new job only when this is null or done, and
	 * the loader's callbacks clear it.
	 */
	private Future<?> artworkFuture;
	/**
	 * Only play/pause and skip to previous or next are offered to media controllers.
	 */
	private static final long PLAYBACK_ACTIONS = PlaybackState.ACTION_PLAY_PAUSE
			| PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT;

	MediaPlayerBeanController(DaaperApplication context, PlayQueueController playerController) {
		super(context);
		this.playerController = playerController;

		beanStorage = TypeInterner.intern(new TypeToken<SongDetails>() {});
		artworkStorage = TypeInterner.intern(new TypeToken<Bitmap>() {});

		// Field names on the builder do not all match the preference keys; the mapping here must stay
		// the inverse of storeMediaPlayerState or restored songs get swapped fields.
		SharedPreferences prefs = context.getSharedPreferences("mediaPlayerBean", Context.MODE_PRIVATE);
		SongDetails.Builder bean;
		// restore the current playing song info if the app was in the middle of playing
		if(!prefs.contains("songName")) {
			mediaBean = MediaPlayerController.defaultSong;
		} else {
			bean = newBeanBuilder();
			bean.seekPosition = prefs.getInt("seekDuration", 0);
			bean.songDuration = prefs.getInt("songDuration", 0);
			bean.serverId = prefs.getLong("daapServerId", 0);
			bean.songId = prefs.getLong("daapSongId", 0);
			bean.songName = prefs.getString("songName", "");
			bean.artistName = prefs.getString("artistName", "");
			bean.albumName = prefs.getString("albumName", "");
			bean.albumArtistName = prefs.getString("albumArtistName", "");
			bean.compilation = prefs.getBoolean("compilation", false);
			bean.vbr = prefs.getBoolean("vbr", false);
			bean.format = prefs.getString("songFormat", "");
			bean.year = prefs.getInt("songYear", 0);
			bean.bitrate = prefs.getInt("bitRate", 0);
			bean.discNumber = prefs.getInt("discNumber", 0);
			bean.trackNumber = prefs.getInt("trackNumber", 0);
			bean.size = prefs.getInt("songSize", 0);
			bean.userRating = prefs.getInt("userRating", 0);
			mediaBean = bean.build();
		}
		String.format("restored media bean: serverId %d songId %d seekDuration %d", Long.valueOf(mediaBean.serverId), Long.valueOf(mediaBean.songId), Integer.valueOf(mediaBean.seekPosition));

		// Stores the restored bean in the model without notifying listeners; persistBean is the
		// path that also notifies.
		publishBean(getModel());

		AppServices bundle = getModel();
		// A leftover albumCoverArtRestored entry is consumed once here and turned into the
		// albumCoverRestored flag.
		if(bundle.hasKey("albumCoverArtRestored")) {
			bundle.pop("albumCoverArtRestored", bundle.voidType);
			albumCoverRestored = true;
		}

		artworkLoader = new ArtworkLoader(context);
		artworkLoader.listener = new ArtworkLoader.ArtworkListener() {

			@Override
			public final void onBitmapLoaded(Bitmap b, int padding, int sourceId) {
				// Clearing the future first lets the next loadArtwork call start a new job at
				// once.
				artworkFuture = null;
				publishAlbumCover(b, padding, sourceId);
				updateMetadata(
						mediaBean.songName,
						mediaBean.artistName,
						mediaBean.albumName,
						mediaBean.songDuration,
						b
				);
			}

			@Override
			public final void onReset() {
				// Publishes a null cover with source id -2 and removes the art from the session
				// metadata.
				publishAlbumCover(null, 0, -2);
				updateMetadata(
						mediaBean.songName,
						mediaBean.artistName,
						mediaBean.albumName,
						mediaBean.songDuration,
						null
				);
				// get blocks until the pending job finishes. A RuntimeException returned as the
				// job's result is printed, not thrown.
				if(artworkFuture != null) {
					try {
						Object result = artworkFuture.get();
						if(result instanceof RuntimeException) {
							((RuntimeException) result).printStackTrace();
						}
						// If get throws, the field keeps the finished future; loadArtwork still
						// proceeds, because isDone is then true.
						artworkFuture = null;
					} catch(InterruptedException | ExecutionException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	public final void clearState(boolean storeBean) {
		SharedPreferences prefs = context.getSharedPreferences("mediaPlayerBean", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Erases every saved key, including currentSongIndex, so the next restore falls back to
		// defaultSong. With storeBean set, the default song is then published with notification,
		// and artwork is reloaded for it.
		editor.clear();
		editor.apply();
		mediaBean = MediaPlayerController.defaultSong;
		if(storeBean) {
			persistBean();
			loadArtwork(0);
		}
	}

	final void setupMediaSession(ComponentName mediaButtonReceiver) {
		Context context = this.context;

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(mediaButtonReceiver);
		// Older API levels take this broadcast as the media button receiver; Lollipop and up
		// register a receiver intent instead.
		PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		// Both branches build the same session and differ only in which PendingIntent receives
		// media buttons.
		if(AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			mediaSession = new MediaSession(
					context,
					"DaaperMediaSession"
			);
			// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's
			// extras instead of keeping its old ones.
			PendingIntent sessionEventReceiver = PendingIntent.getBroadcast(context, 0,
					new Intent(context, MediaPlayerController.BluetoothMediaControlReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
			mediaSession.setMediaButtonReceiver(sessionEventReceiver);
		} else {
			mediaSession = new MediaSession(
					context,
					"DaaperMediaSession"
			);
			mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);
		}
		mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

		// The session starts stopped at position 0, stamped with the current elapsedRealtime,
		// until setPlaybackState is called.
		PlaybackState playbackState = new PlaybackState.Builder()
				.setActions(PLAYBACK_ACTIONS)
				.setState(
						PlaybackState.STATE_STOPPED, 0,
						1.0F,
						SystemClock.elapsedRealtime()
				)
				.build();
		mediaSession.setPlaybackState(playbackState);
	}

	final void setPlaybackState(int playbackState, long position) {
		PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
		playbackStateBuilder.setActions(PLAYBACK_ACTIONS);
		// The values map as 1 to stopped, 2 to paused and 3 to playing at speed 1. Any other value
		// leaves the builder's default state but still activates the session below.
		switch(playbackState) {
			case 1:
				playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, position,
						0.f);
				break;
			case 2:
				playbackStateBuilder.setState(PlaybackState.STATE_PAUSED, position,
						0.f);
				break;
			case 3:
				playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, position,
						1.0F);
				break;
		}
		PlaybackState pbs = playbackStateBuilder.build();
		new StringBuilder("Setting state to ").append(pbs);
		mediaSession.setPlaybackState(pbs);
		// Only state 1 deactivates the session.
		if(playbackState != 1) {
			mediaSession.setActive(true);
		} else {
			mediaSession.setActive(false);
		}
	}

	@SuppressLint("NewApi")
	final void updateMetadata(
			String songTitle, String artistName, String albumName,
			long songDuration, Bitmap albumArt) {

		// Below JELLY_BEAN_MR2 this method does nothing.
		if(AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			MediaMetadata.Builder bldr =
					new MediaMetadata.Builder();
			bldr.putString(MediaMetadata.METADATA_KEY_TITLE, songTitle)
					.putString(MediaMetadata.METADATA_KEY_ARTIST, artistName)
					.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, artistName);
			if(albumName != null) {
				bldr.putString(MediaMetadata.METADATA_KEY_ALBUM, albumName);
			}
			// A negative duration is left out, while zero is still sent.
			if(songDuration >= 0) {
				bldr.putLong(MediaMetadata.METADATA_KEY_DURATION, songDuration);
			}

			if(albumArt != null) {
				Bitmap.Config config = albumArt.getConfig();
				if(config == null) {
					config = Bitmap.Config.ARGB_8888;
				}
				// The session gets an immutable copy rather than the caller's bitmap. A bitmap
				// whose getConfig returns null is copied as ARGB_8888.
				Bitmap bitmap = albumArt.copy(config, false);
				bldr.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
			}
			// The built metadata is dropped if setupMediaSession has not run yet.
			if(mediaSession != null) {
				MediaMetadata md = bldr.build();
				mediaSession.setMetadata(md);
			}
		}
	}

	final void refreshAlbumCover() {
		AppServices bundle = getModel();
		// Re-sends the cover already held in the model with the current song's fields; nothing
		// happens if the key was never written.
		if(bundle.hasKey("albumCoverArt")) {
			Bitmap bitmap = bundle.get("albumCoverArt", artworkStorage);
			updateMetadata(
					mediaBean.songName,
					mediaBean.artistName,
					mediaBean.albumName,
					mediaBean.songDuration,
					bitmap
			);
		}
	}

	public final long getCurrentSongIndex() {
		// Returns the packed position saved by storeMediaPlayerState, or -1 when none was saved.
		return context.getSharedPreferences("mediaPlayerBean", Context.MODE_PRIVATE).getLong("currentSongIndex", -1);
	}

	public final void saveMediaPlayerState() {
		int groupPosition = playerController.navigator.state.getGroupPosition();
		int childPosition = playerController.navigator.state.getChildPosition();
		String.format("storeMediaPlayerState group %d child %d", Integer.valueOf(groupPosition), Integer.valueOf(childPosition));

		// Packs group and child into one long using ExpandableListView's encoding, which
		// ExpandableListView.getPackedPositionGroup and ExpandableListView.getPackedPositionChild
		// can split again.
		long currentIndex = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
		storeMediaPlayerState(mediaBean, currentIndex);
	}

	/**
	 * Some keys are written from differently named bean fields; keep in step with the constructor's
	 * restore mapping.
	 */
	private void storeMediaPlayerState(SongDetails bean, long currentIndex) {
		SharedPreferences.Editor editor = context.getSharedPreferences("mediaPlayerBean", Context.MODE_PRIVATE).edit();
		editor.putInt("seekDuration", bean.seekPosition);
		editor.putInt("songDuration", bean.songDuration);
		editor.putInt("discNumber", bean.discNumber);
		editor.putInt("trackNumber", bean.trackNumber);
		editor.putInt("songYear", bean.year);
		editor.putInt("bitRate", bean.bitrate);
		editor.putInt("userRating", bean.userRating);
		editor.putInt("songSize", bean.size);
		editor.putLong("daapServerId", bean.serverId);
		editor.putLong("daapSongId", bean.songId);
		editor.putString("songName", bean.songName);
		editor.putString("artistName", bean.artistName);
		editor.putString("albumName", bean.albumName);
		editor.putString("songFormat", bean.format);
		editor.putString("albumArtistName", bean.albumArtistName);
		editor.putBoolean("compilation", bean.compilation);
		editor.putBoolean("vbr", bean.vbr);
		// The index lives in the same file as the song, so clearState erases both together.
		editor.putLong("currentSongIndex", currentIndex);
		// apply writes to disk in the background, but the in-memory preferences already hold the
		// new values when it returns.
		editor.apply();
	}

	final void persistBean() {
		AppServices bundle = getModel();
		publishBean(bundle);
		// Notifying after the put means listeners read the bean just stored.
		bundle.notifyListeners("mediaPlayerBean", false);
	}

	private void publishBean(AppServices bundle) {
		Strings.format("publishMediaPlayerBean %d", new Object[] {Integer.valueOf(mediaBean.hashCode())});
		bundle.put("mediaPlayerBean", beanStorage, mediaBean);
	}

	/**
	 * Sets the seek position and tags count 3, then publishes the bean.
	 */
	final void publishSeekPosition(int position) {
		updateSeekPosition(position, 3);
		persistBean();
	}

	/**
	 * Only rebuilds the bean and does not publish it; callers that need listeners to see the
	 * change follow with persistBean, as publishSeekPosition does.
	 */
	final void updateSeekPosition(int progressDuration, int count) {
		SongDetails.Builder bean = copyBeanBuilder();
		bean.seekPosition = progressDuration;
		bean.count = count;
		mediaBean = bean.build();
	}

	final void loadArtwork(int direction) {
		// While a job is still running the call does nothing, so the direction of a request made
		// during a load is dropped.
		if(artworkFuture == null || artworkFuture.isDone()) {
			albumCoverRestored = false;
			AppServices bundle = getModel();
			// Turns the progress wheel on; publishAlbumCover later sets it to -1.
			bundle.putInteger("onProgressWheel", Integer.valueOf(1));
			bundle.notifyListeners("onProgressWheel", false);

			ArtworkLookup request = buildArtworkRequest();
			ArtworkLoader loader = this.artworkLoader;
			// An existing provider manager is reused when it matches the request, so its state
			// carries over when the same album is reloaded.
			if(loader.provider == null || !loader.provider.matchesRequest(request)) {
				loader.provider = new ArtworkProviderManager(request);
			}
			File cacheDir;
			DaaperApplication context = (DaaperApplication) loader.context.getApplicationContext();
			// With useExternalStorage set the cache goes in the loader's music directory;
			// otherwise it goes in the app's external cache directory.
			if(context.useExternalStorage) {
				cacheDir = loader.musicDirectory.getDirectory();
			} else {
				cacheDir = loader.musicDirectory.context.getExternalCacheDir();
			}
			artworkFuture = loader.executor.submit(new ArtworkRunnable(loader, cacheDir, direction));
		}
	}

	private ArtworkLookup buildArtworkRequest() {
		DaaperApplication context = (DaaperApplication) this.context;
		long serverId = mediaBean.serverId;
		// A serverId of 0 skips the server lookup, and the session-match argument is then false.
		ServerInfo server = serverId != 0? context.dataModel.getServer(serverId) : null;
		return new ArtworkLookup(
				server,
				context.getFilesDir(),
				getArtistName(),
				mediaBean.albumName,
				mediaBean.year,
				mediaBean.songId,
				server != null && context.matchesCurrentSession(server)
		);
	}

	public final String getArtistName() {
		String artistName = mediaBean.albumArtistName;
		Strings.format("Artist Name: %s", new Object[] {artistName});
		// A null or empty album artist falls back to Various Artists for compilations and to the
		// track artist otherwise. For example, a compilation with an empty album artist returns
		// Various Artists.
		if(artistName == null || artistName.length() == 0) {
			if(mediaBean.compilation) {
				artistName = "Various Artists";
			} else {
				artistName = mediaBean.artistName;
			}
		}
		return artistName;
	}

	/** @param bitmap the loaded artwork, or null to reuse or load the current album's art */
	final void onArtworkLoaded(Bitmap bitmap) {
		if(bitmap != null) {
			albumCoverRestored = true;
			ArtworkLoader art = artworkLoader;
			// A provider with a root node is dropped, so the next loadArtwork builds a new
			// ArtworkProviderManager.
			boolean needCacheReset = (art.provider == null? false : art.provider.hasRootNode());
			if(needCacheReset) {
				artworkLoader.provider = null;
			}
			// A cover passed in directly is published with padding 0 and source id -1.
			publishAlbumCover(bitmap, 0, -1);
			updateMetadata(
				mediaBean.songName,
				mediaBean.artistName,
				mediaBean.albumName,
				mediaBean.songDuration,
				bitmap
			);
		} else {
			ArtworkLookup request = buildArtworkRequest();
			// With no provider, the album counts as new and artwork is loaded. With one whose
			// request matches, the stored cover is only re-sent.
			boolean isNewAlbum = true;
			if(mediaBean != null) {
				ArtworkLoader artwork = artworkLoader;
				if(artwork.provider != null) {
					isNewAlbum = !artwork.provider.matchesRequest(request);
					String.format("isCurrentAlbum %s %s %s %s %d %d",
									artwork.provider.artist, request.artist,
									artwork.provider.album, request.album,
									Integer.valueOf(artwork.provider.request.providerIndex), Integer.valueOf(request.providerIndex)
							);
				}
			}
			if(!isNewAlbum) {
				refreshAlbumCover();
			} else {
				loadArtwork(0);
			}
		}
	}

	private void publishAlbumCover(Bitmap bitmap, int padding, int source) {
		AppServices bundle = getModel();
		// All cover fields are written before the single notify, so a listener on albumCoverArt
		// sees them together. Setting onProgressWheel to -1 undoes the 1 set in loadArtwork.
		bundle.put("albumCoverArt", artworkStorage, bitmap);
		bundle.putNull("albumCoverArtFlag");
		bundle.putInteger("albumCoverArtSourceId", Integer.valueOf(source));
		bundle.putInteger("albumCoverArtPadding", Integer.valueOf(padding));
		bundle.putInteger("onProgressWheel", Integer.valueOf(-1));
		bundle.notifyListeners("albumCoverArt", false);
	}

	/**
	 * Stores the duration in songDuration and tags count 2, then flags that duration is ready
	 * before publishing.
	 */
	final void saveSongDuration(int duration, boolean vbr) {
		String.format("saveState songDuration %d", Integer.valueOf(duration));
		SongDetails.Builder bean = copyBeanBuilder();
		bean.songDuration = duration;
		bean.vbr = vbr;
		bean.count = 2;
		mediaBean = bean.build();
		// The flag is set before persistBean notifies, so listeners woken by that notify can
		// already see it.
		getModel().putNull("songDurationReadyFlag");
		persistBean();
	}

	static SongDetails.Builder newBeanBuilder() {
		return new SongDetails.Builder();
	}

	/** @return a builder copied from the current bean */
	private SongDetails.Builder copyBeanBuilder() {
		return new SongDetails.Builder(mediaBean);
	}
}
