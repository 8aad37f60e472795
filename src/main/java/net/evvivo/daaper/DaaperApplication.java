/*
 * Application subclass that builds the app's shared objects at startup and exposes them to the
 * rest of the program through public fields. onCreate creates the server store, the audio proxy
 * and an HTTP context with a shared cookie store. It then obtains the playback controllers by
 * briefly filling the static ControllerRegistry slots and clearing them again. Network state is
 * cached in the AppServices store under one key, read back with connectivityKey and rebuilt on
 * reset. It also offers a per-id title cache, a crash notification that opens a send intent, and
 * copying of the database folder to and from a Downloads subfolder.
 */
package net.evvivo.daaper;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvivo.daaper.controller.ControllerRegistry;
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.controller.PlayQueueController;
import net.evvivo.daaper.controller.PlaybackNotifier;
import net.evvivo.daaper.controller.SongQueueController;
import net.evvivo.daaper.crash.CrashHandler;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.AudioProxyServer;
import net.evvivo.daaper.service.ConnectivityReceiver;
import net.evvivo.daaper.service.ConnectivityReceiver.NetworkState;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.signing.AlgorithmSelector;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class DaaperApplication extends Application {
	/**
	 * Entries are reached by position, so reordering or inserting texts shifts the meaning of
	 * every index after the change.
	 */
	public static final String[] errorMessages = {
		 "No usable connection. Check Settings to enable mobile connection.",
	    "Server has gone away",
	    "Media play onServiceFinished gone",
	    "Media player is null",
	    "Server is down",
	    "Audio format not supported",
	    "Unauthorized",
	    "No metadata found",
	    "Server expired",
	    "Audio Access Denied",
	    "Invalid Host Name",
	    "No session id"
	 };
	
	/**
	 * Token passed by both the read and the write of the connectivityStatus entry, so the stored
	 * value comes back typed as NetworkState.
	 */
	public final TypeToken<NetworkState> connectivityKey = TypeInterner.intern(new TypeToken<NetworkState>() {});
	
	/**
	 * Bound to httpContext in onCreate, so cookies set by one response are sent on later requests
	 * that use that context.
	 */
	private CookieStore cookieStore;
	
	public HttpContext httpContext;
	
	
	/** Lazily computed best available algorithm */
	private String bestAlgorithm;
	
	public DaapServerStore dataModel;
	/**
	 * These controller references are set only when the storage check in onCreate takes its else
	 * branch; otherwise they stay null.
	 */
	public SongQueueController playlistController;
	public PlayQueueController playerController;
	PlaybackNotifier playbackNotifier;
	public MediaPlayerController mediaPlayer;
	public AudioProxyServer serviceManager;
	/**
	 * When false, onCreate starts the analytics agent; when true, it installs the crash handler
	 * instead.
	 */
	public boolean releaseBuild;
	public boolean appReady;
	public boolean mediaReady;
	boolean storageChecked;
	
	/** Whether the external storage preference is enabled */
	public boolean useExternalStorage;
	public ExternalFilesLocator musicDirectory;
	
	
	/** Titles cached by id */
	private Map<Long, String> titleCache;

    /**
     * Only the stored preference changes; the useExternalStorage field is read once in onCreate,
     * so it keeps its old value until the next process start.
     */
    public final void setUseExternalStorage(boolean newValue) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	final SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("external_storage_checkbox", newValue);
    	editor.apply();
    }
    
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
    
	static final String TAG = DaaperApplication.class.getSimpleName();
	@Override
	@SuppressLint("NewApi")
	public void onCreate() {
		super.onCreate();
		if (!releaseBuild) {
			new FlurryAgent.Builder().withLogEnabled(false).build(this, "YOUR_FLURRY_API_KEY");
		}
		
		
		musicDirectory = new ExternalFilesLocator(this, Environment.DIRECTORY_MUSIC);	
		
		// Reads the same key that setUseExternalStorage writes, with false when the key is unset.
		useExternalStorage = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean("external_storage_checkbox", false);
		
		dataModel = new DaapServerStore(this, (byte) 0);
		serviceManager = new AudioProxyServer(this);
		serviceManager.loadAudioStates();
		AudioProxyServer.initialize();
		
		cookieStore = new BasicCookieStore();
		httpContext = new BasicHttpContext();
		// Registers the cookie store under the client cookie-store attribute, so any request
		// executed with httpContext shares it.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		{
			// The mask keeps only the size bits of screenLayout; for example,
			// SCREENLAYOUT_SIZE_NORMAL in those bits maps to "normal", and a value not listed
			// leaves the name null.
			final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			String screenSizeName = null;
			switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSizeName = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSizeName = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSizeName = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				screenSizeName = "undefined";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSizeName = "x-large";
				break;

			default:
				break;
			}
			
			DisplayMetrics metrics =getResources().getDisplayMetrics();
			final int densityDpi = metrics.densityDpi;
			String density = null;
			// Only the listed density constants get a name; any other dpi value leaves density
			// null.
			switch (densityDpi) {
				case DisplayMetrics.DENSITY_HIGH:
					density = "hdpi";
					break;
				case DisplayMetrics.DENSITY_LOW:
					density = "ldpi";
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					density = "mdpi";
					break;
				case DisplayMetrics.DENSITY_TV:
					density = "tvhdpi";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					density = "xhdpi";
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					density = "xxhdpi";
					break;	
			}

			String.format("screen size: %s dpi: %s %d width: %d height: %d", 
					screenSizeName, density,  metrics.densityDpi, metrics.widthPixels, metrics.heightPixels);
		}
		
		
		
		// A message sent to this handler shows the crash notification on the thread that created
		// it, here the one running onCreate, with the report string taken from msg.obj.
		if (releaseBuild) {
			Handler handler = new Handler() {
				@Override
				public final void handleMessage(Message msg) {
					super.handleMessage(msg);
					showCrashNotification((String)msg.obj);
				}
			};
			
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(handler, this));
		}
		
		// Controllers are built when the API level is at least Honeycomb or external storage is
		// mounted; otherwise nothing below runs and the controller fields and titleCache remain
		// null.
		if (!AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB) && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			 
		} else {
			// All registry slots are filled before the fields below copy them.
			ControllerRegistry.application = this;
			ControllerRegistry.playQueueController = PlayQueueController.getInstance();
			ControllerRegistry.playbackNotifier = PlaybackNotifier.InstanceHolder.INSTANCE;
			ControllerRegistry.mediaPlayerController = MediaPlayerController.getInstance();
			ControllerRegistry.songQueueController = SongQueueController.getInstance();
			
			
			playerController = ControllerRegistry.playQueueController;
			playbackNotifier =ControllerRegistry.playbackNotifier;
			mediaPlayer = ControllerRegistry.mediaPlayerController;
			// The media player is initialized once, while the registry slots are still set and
			// before they are cleared.
			mediaPlayer.initialize();
			playlistController = ControllerRegistry.songQueueController;
			
			// After clearing, the static slots hold none of these objects; the fields of this
			// application keep the only references set here.
			ControllerRegistry.application = null;
			ControllerRegistry.playQueueController = null;
			ControllerRegistry.playbackNotifier = null;
			ControllerRegistry.mediaPlayerController = null;
			ControllerRegistry.songQueueController = null;

			titleCache = new HashMap<Long, String>();
			
			// Availability is checked only on Gingerbread and later; on older levels
			// playServicesAvailable stays false.
			if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
				playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
			}
		}
	}
	
	public boolean playServicesAvailable;
	
	/**
	 * Computed on the first call and cached in bestAlgorithm; the value is the entry of the
	 * selector's algorithms list at its algorithmIndex.
	 */
	public final String getBestAlgorithm() { 
		if (bestAlgorithm == null) {
			AlgorithmSelector selector = new AlgorithmSelector();
			bestAlgorithm = selector.algorithms.get(selector.algorithmIndex);
			String.format("bestAvailableAlgorithm %s", bestAlgorithm);
		}
		return bestAlgorithm;
	}

	
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Releases the media player when the application terminates.
		mediaPlayer.release();
	}
	
	public final void showCrashNotification(String report)  {
        final String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
        // Any earlier notification with id 1 is cancelled, and the new one is posted under the
        // same id, so at most one crash notification is shown.
        notificationManager.cancel(1);
        
        final long when = System.currentTimeMillis();

        Notification.Builder builder = new Notification.Builder(this);
        builder
        .setSmallIcon(R.drawable.stat_notify_error)
        .setContentText("Press to send report")
        .setContentTitle("Crash Report!")
        .setAutoCancel(true);
        
        // Send intent filled with a fixed recipient, a subject stamped with the crash time, and
        // the report as body text.
        Intent intent = new  Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "crash-reports@mail.example" });
        // The %tc conversion renders the millisecond timestamp as a full date and time.
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("Daaper crashed on %tc", when));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, report);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0, so the latest report text is the one sent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notificationManager.notify(1, notification);
	}
	
	
	public static final AppServices getAppState() {
		return AppServices.getInstance();
	}
	
	public static boolean isEmulator() {
		// True when the build product name contains "sdk".
		return android.os.Build.PRODUCT.contains("sdk");
	}

	
	/**
	 * Returns the stored player state, or -1 if none is set.
	 */
	public static final int getPlayerState() {
		// Reads playerState from the shared AppServices store, returning -1 when nothing has been
		// stored yet.
		return getAppState().getInteger("playerState", -1);
	}
	
	public final boolean matchesCurrentSession(ServerInfo serverInfo) {
		final NetworkState connectivityStatus = getConnectivityStatus(getAppState());
		return matchesSessionOrEmulator(serverInfo, connectivityStatus);
	}
	
	/**
	 * On an emulator every server matches; otherwise wifi must be connected and the current bssid
	 * must equal serverInfo.serverId, so a null bssid gives false.
	 */
	public static boolean matchesSession(ServerInfo serverInfo, NetworkState status, boolean emulator) {
		String bssid = status.bssid;
		return emulator || status.wifiConnected && bssid != null && bssid.equals(serverInfo.serverId);
	}
	
	public static boolean matchesSessionOrEmulator(ServerInfo serverInfo, NetworkState status) {
		return matchesSession(serverInfo, status, isEmulator());
	}
	
	public final boolean isConnected() {
		// Uses the cached network state, reading it from the system on first use.
		final NetworkState connectivityStatus = getConnectivityStatus(getAppState());
		return connectivityStatus.wifiConnected;
	}
	
	public final NetworkState getConnectivityStatus(AppServices appState) {
		// A present entry is returned as is, so callers see the same snapshot until
		// resetConnectivityStatus replaces it.
		return appState.hasKey("connectivityStatus") ? 
				appState.get("connectivityStatus", connectivityKey) : createConnectivityStatus(appState);
	}
	
	private NetworkState createConnectivityStatus(AppServices appState) {
		final NetworkState connectivityStatus = ConnectivityReceiver.readNetworkState(this);
		appState.put("connectivityStatus", connectivityKey, connectivityStatus);
		return connectivityStatus;
	}
	
	/**
	 * Removes the cached entry, stores a fresh reading and then calls notifyKeep on the
	 * connectivityStatus key.
	 */
	public final void resetConnectivityStatus() {
		final AppServices appState = getAppState();
		if (appState.hasKey("connectivityStatus")) {
			appState.remove("connectivityStatus");
		}
		
		createConnectivityStatus(appState);
		appState.notifyKeep("connectivityStatus");
	}
	
	
	public final void cacheTitle(long id, String title) {
		// A later put for the same id overwrites the earlier title; a null title can be stored, so
		// a null from getCachedTitle alone does not show the id is absent, and hasCachedTitle
		// tells the two apart.
		titleCache.put(id, title);
	}
	
	public final String getCachedTitle(long id) {
		return titleCache.get(id);
	}
	
	public final boolean hasCachedTitle(long id) {
		return titleCache.containsKey(id);
	}
	
	public final String getUserAccount() {
		// Reads from a private preference file separate from the default preferences, returning an
		// empty string when no account is stored.
		final SharedPreferences pref = getSharedPreferences("userAccountPreference", Context.MODE_PRIVATE);
		return pref.getString("userAccount", "");
	}
	
	/**
	 * Copies the database files to the public Downloads directory
	 */
	
	final void dumpDatabase() {
		File dumpDirectory = new File(Environment
		    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 
		    "daaper_dump");
		dumpDirectory.mkdirs();
		File dbFile = getDatabasePath("daaper");
		File dbFolder = dbFile.getParentFile();
		// Every file in the database folder is copied, not only the daaper database, so files
		// stored beside it are included.
		File[] dbFiles = dbFolder.listFiles();
		// Target paths are collected so that the media scanner is given all copies in one call
		// after the loop.
		List<String> dumpedPaths = new ArrayList<String>();
		for (File file : dbFiles) {
			File target =  new File(dumpDirectory, file.getName());
			dumpedPaths.add(target.getAbsolutePath());
			Strings.format("dumpDB copying %s to %s", file.getName(), target.getAbsoluteFile());
			// An IOException on one file is printed and the loop goes on with the next file.
			try {

				if (!target.exists()) target.delete();
				target.createNewFile();
				AppUtils.copyFile(file, target);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String[] paths = new String[dumpedPaths.size()];
		dumpedPaths.toArray(paths);
		MediaScannerConnection.scanFile(this, paths, null, null);	
	}
	
	/**
	 * Copies previously dumped database files from the Downloads directory back into the
	 * database directory.
	 */
	final void restoreDatabase() {
		// Same folder that dumpDatabase writes to.
		File dumpDirectory = new File(Environment
			    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 
			    "daaper_dump");
		// Returns without any changes when no dump folder exists.
		if (!dumpDirectory.exists()) return;
		File dbFile = getDatabasePath("daaper");
		File dbFolder = dbFile.getParentFile();
		File[] dbFiles = dumpDirectory.listFiles();
		// Each dumped file is copied back under its own name into the folder holding the daaper
		// database; an IOException on one file is printed and the loop continues.
		for (File file : dbFiles) {
			File target = new File(dbFolder, file.getName());
			if (!target.exists())
				target.delete();
			try {
				target.createNewFile();
				AppUtils.copyFile(file, target);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
}
