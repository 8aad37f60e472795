/*
 * Lists the DAAP servers saved in the local database and runs every per-server action: login,
 * sharing, updates, deletion and QR import or export. onCreate clears sessions on expiring rows
 * and fills servers through loadServersFromDb. setupAdapter then binds the RecyclerView to that
 * list, and updateServers checks each entry. Row menus and buttons call startServerUpdate, which
 * drives a LibrarySync through numbered status codes. updateQueue and pendingUpdate chain queued
 * servers one after another. QR export encrypts a JSON description under the newest server key;
 * import sends the scanned block to SecretDecryptTask and adds or replaces a server. Leaving
 * always goes through showExitDialog, which rebuilds tables on a thread before finish.
 */
package net.evvivo.daaper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import net.evvivo.android.storage.DebugCursorFactory;
import net.evvivo.daaper.auth.ResultCallback;
import net.evvivo.daaper.auth.SecretDecryptTask;
import net.evvivo.daaper.barcode.capture.BarcodeCaptureActivity;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.database.LibraryHelper;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.model.ServerListAdapter;
import net.evvivo.daaper.model.ServerToggleHelper;
import net.evvivo.daaper.model.ToggleCallback;
import net.evvivo.daaper.service.AudioProxyServer;
import net.evvivo.daaper.service.BackgroundTask;
import net.evvivo.daaper.service.DatabaseUpdater;
import net.evvivo.daaper.service.FutureCanceller;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.daaper.view.CountDownTimerTextView;
import net.evvivo.daaper.view.SmartplaylistExclusionDialogPreference;
import net.evvivo.daaper.view.fragment.PortMapperDialogFragment;
import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment;
import net.evvivo.lib.Strings;
import net.evvivo.lib.TimeUnitRemainder;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.network.client.requests.ContainersRequest;
import net.evvivo.network.client.requests.DaapRequest;
import net.evvivo.network.client.daap.DaapConnection;
import net.evvivo.network.client.daap.InterruptedListener;
import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.task.DialogController;
import net.evvivo.task.EventTracker;
import net.evvivo.task.LockedTask;
import net.evvivo.task.PropertyBinder;

import net.glxn.qrgen.android.QRCode;

import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are package-visible because helper classes and inner listeners read and write them
 * alongside this activity's methods.
 */
public class DaapServerListActivity extends DaaperActivity {

	/**
	 * unitCodes and unitLabels are parallel arrays indexed by the stored shareTimeUnit value:
	 * toMillis switches on the code and updateShareDurationLabel prints the label, so both arrays
	 * must stay the same length and order.
	 */
	protected static final String[] unitCodes = { "h", "d", "w", "m" };
	protected static final String[] unitLabels = { "hour", "day", "week", "month" };
	
	/**
	 * Servers with a nonzero size must wait this long after their last recorded update before
	 * showUpdateCountdown lets another update start.
	 */
	private static final long updateInterval = TimeUnit.HOURS.toMillis(3);
	
	private RecyclerView serverList;
	/**
	 * Filled once from the asset "keys/serverKeys"; both QR export and import always use the entry
	 * with the largest id (lastKey), and that id is written into the encrypted payloads.
	 */
	protected SortedMap<Long, PublicKey> serverKeys;
	/**
	 * Backing list for the adapter; view tags hold adapter positions that index straight into this
	 * list, so it must be reassigned only together with setupAdapter.
	 */
	protected List<ServerInfo> servers;
	// guests whose passwords the backend opens as the list loads; only the NFC list fills it
	protected Map<ServerInfo, String> serverPasswords = new HashMap<>();
	/**
	 * Keyed by "externalHost|externalPort" text; when null, QR import skips the external match and
	 * counts no existing servers.
	 */
	protected Map<String, ServerInfo> serversByExternalAddress;
	/**
	 * Keyed by "homeNetwork|internalHost|internalPort" text, checked only after the external
	 * lookup finds nothing.
	 */
	protected Map<String, ServerInfo> serversByInternalAddress;
	private ServerRequests serverUpdater;
	protected ServerListAdapter serverAdapter;
	/**
	 * Server ids (the lastSeen values) queued when a check reports state 6; the update menu item
	 * is visible only while this is non-empty.
	 */
	Queue<Long> updateQueue;
	private AlertDialog progressDialog;
	AudioProxyServer daapClient;
	/**
	 * Read when the update chain ends: if set, the exit dialog opens instead of refreshing the
	 * menu.
	 */
	boolean exitAfterUpdate;
	private boolean launchQrScan;
	private TextView shareDurationLabel;
	/**
	 * Polls one queued id and updates that server; it is posted again from the final update status
	 * while the queue still has entries, so queued servers update one at a time.
	 */
	private Runnable pendingUpdate;
	private Handler handler;
	/**
	 * Guards runAuthenticated so a second license check does not start while one runs; it stays
	 * set until the refresh task clears it.
	 */
	boolean loading;
	/**
	 * Until this is set, adding or browsing servers is refused with a toast; licensed lifts the
	 * two-server limit.
	 */
	private boolean licenseLoaded;
	boolean licensed;
	protected boolean analyticsOptOut;
	TypeToken<ServerInfo> serverTracker;
	AlertDialog waitDialog;
	DialogController<AlertDialog> dialogHolder;
	/**
	 * Initial result handed to showExitDialog; the rebuild listener replaces it with 2 once a
	 * rebuild starts.
	 */
	int resultCode;
	/**
	 * Binds state-store keys to callbacks; attached in onResume and detached in onPause, so values
	 * only reach this activity while it is in the foreground.
	 */
	private PropertyBinder productStatusMonitor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The interned token is the one passed with the delete result callback, so repeated
		// creations share one key instance.
		serverTracker = TypeInterner.intern(new TypeToken<ServerInfo>() {});
		
		Intent launchIntent = getIntent();
		// The extra is only read when present, leaving launchQrScan false otherwise;
		// createRefreshTask consumes it once.
		if (launchIntent.hasExtra("launchQRScan")) {
			launchQrScan = launchIntent.getBooleanExtra("launchQRScan", false);
		}

		final DaapServerStore store = getModel();
		store.dbHelper.open();
		// Rows with a nonzero expiration lose their session id and authenticated flag each time
		// the activity is created, so shared servers must log in again.
		store.dbHelper.getDatabase().execSQL(Strings.format("update %s set session_id = 0, authenticated = 0 where expiration != 0", "daap_server"));
		store.dbHelper.close();
		
		updateQueue = new LinkedList<>();
		handler = new Handler();

		setContentView(R.layout.server_list_layout);
		serverList = (RecyclerView)findViewById(android.R.id.list);
		
		shareDurationLabel = (TextView) findViewById(R.id.shareDurationLabel);

		AppServices stateStore = getStateStore();
		
		productStatusMonitor = new PropertyBinder(stateStore);
		// productOwned feeds setLicensed, which also marks the license as loaded and unlocks the
		// add and browse items.
		productStatusMonitor.bind("productOwned", stateStore.booleanType, (EventTracker.ValueListener<Boolean>) this::setLicensed);
		productStatusMonitor.bind("sessionId", stateStore.longType, new SessionIdCallback(this, stateStore));
		productStatusMonitor.bind("statusUpdateProgress", stateStore.intType, new ServerStatusCallback(this));
		
		final TypeToken<ServerEntryDialogFragment.ServerState> serverStateKey = ServerEntryDialogFragment.getServerKey();
		// When the entry dialog stores a ServerState while this activity is attached, it is
		// handled and then removed so onRestart does not apply it a second time.
		productStatusMonitor.bind(ServerEntryDialogFragment.getServerKey().toString(), serverStateKey, serverState -> {
			if (serverState != null) {
				onServerResult(serverState);
				stateStore.remove(serverStateKey.toString());
			}
		});

		daapClient = getDaaperApplication().serviceManager;
		serverUpdater = new ServerRequests(this, daapClient);

		// The adapter and the first status check are set up only when the load reports success.
		if (loadServersFromDb(store)) {
			setupAdapter();
			updateServers(servers);
		}
		
		new StringBuilder("onCreate: deleteDaapServer: ").append(getStateStore().hasValue(LockedTask.lockKey("deleteDaapServer")));
		// A held deleteDaapServer lock means a delete task was running before recreation; a
		// negative id makes deleteServer mark the task executed and pass no server instead of
		// starting a new delete.
		if (getStateStore().hasValue(LockedTask.lockKey("deleteDaapServer"))) {
			deleteServer(-1L);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions are opened and closed only when the application is not a release
		// build, paired across onStart and onStop.
		if (!getDaaperApplication().releaseBuild) {
			FlurryAgent.onStartSession(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (!getDaaperApplication().releaseBuild) {
			FlurryAgent.onEndSession(this);
		}
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		Strings.format("onMenuOpened %d %b", featureId, menu == null);
		if (menu != null) {
			// Lets the inflated items show their icons in the overflow menu as well.
			DialogUtils.enableOptionalIcons(menu);
		}
        return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.daap_server_list_menu, menu);
		DialogUtils.enableOptionalIcons(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The update item appears only while servers wait in updateQueue; onHide and the update
		// chain call invalidateOptionsMenu so this is reevaluated.
		menu.findItem(R.id.menuUpdate).setVisible(updateQueue.size() > 0);
		MenuItem qrScanItem = menu.findItem(R.id.menuQRScan);
		boolean showQrItem = getDaaperApplication().playServicesAvailable;
		// The QR item needs play services, and from Android M also a granted camera permission at
		// runtime; otherwise it is hidden.
		if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.M) && showQrItem) {
			showQrItem = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
		}
		qrScanItem.setVisible(showQrItem);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean publicServer = false;
		switch (id) {
			case android.R.id.home: {
				// Home is treated like the back key: both go through the exit dialog so the table
				// rebuild runs before finish.
				showExitDialog(resultCode);
				break;
			}

			// Falls through to the local-server case with publicServer set. A public server skips
			// the Wi-Fi-only check but still gets the license and server-limit checks.
			case R.id.menuAddPublicServer: {
				publicServer = true;
				// break statement intentionally omitted
			}
			case R.id.menuAddLocalServer: {
				if (!licenseLoaded) {
					Toast.makeText(this, R.string.awaiting_license_data, Toast.LENGTH_SHORT).show();
					return true;
				}

				// Without a license, at most two servers may exist; the third add or browse is
				// refused.
				if (!licensed && servers.size() >= 2) {
					Toast.makeText(this, R.string.server_limit_reached, Toast.LENGTH_LONG).show();
					return true;
				}

				if (!publicServer && !getDaaperApplication().getConnectivityStatus(DaaperApplication.getAppState()).wifiConnected) {
					Toast.makeText(this, R.string.this_option_is_available_on_wifi_only, Toast.LENGTH_LONG).show();
					return true;
				}
				
				// the entry dialog reads which kind of server it is adding
				getStateStore().putBoolean("publicServer", publicServer);
				showAddServerDialog();
				break;
			}

			case R.id.menuBrowse: {
				if (!licenseLoaded) {
					Toast.makeText(this, R.string.awaiting_license_data, Toast.LENGTH_SHORT).show();
					return true;
				}

				if (!licensed && servers.size() >= 2) {
					Toast.makeText(this, R.string.server_limit_reached, Toast.LENGTH_LONG).show();
					return true;
				}
				
				// Browsing needs Wi-Fi except on an emulator, which is exempt.
				if (!getDaaperApplication().getConnectivityStatus(DaaperApplication.getAppState()).wifiConnected && !DaaperApplication.isEmulator()) {
					Toast.makeText(this, R.string.this_option_is_available_on_wifi_only, Toast.LENGTH_LONG).show();
					return true;
				}
				
				Intent intent = new Intent(this, DaapServerBrowseActivity.class);
				startActivityForResult(intent, 0);
				break;
			}

			case R.id.menuQRScan: {
				scanQrCode();
				break;
			}

			case R.id.menuUpdate: {
				if (updateQueue.size() == 0) {
					break;
				}

				pendingUpdate = new Runnable() {
					private final DaapServerStore store = getModel();

					@Override
					public final void run() {
						// poll removes the head id, so each run consumes exactly one queued
						// server.
						Long queuedServerId = updateQueue.poll();
						ServerInfo queuedServer = null;
						for (ServerInfo server : servers) {
							// Matches by the id stored in lastSeen; the Long from the queue is
							// unboxed for the comparison.
							if (server.lastSeen == queuedServerId) {
								queuedServer = server;
								break;
							}
						}
						
						// showUpdateCountdown returns remaining seconds and shows a toast when
						// positive, so the update only starts once the wait is over.
						if (showUpdateCountdown(queuedServer) <= 0) {
							DaapConnection requestHandler = daapClient.newRequestHandler(queuedServer, getDaaperApplication().matchesCurrentSession(queuedServer));
							// Flags: changed false, delete false, fullUpdate true, deleteRequested
							// true; this takes the full /databases request path in
							// startServerUpdate.
							startServerUpdate(requestHandler, store, queuedServer, false, false, true, true);
						}
					}
				};

				runPendingUpdate();
				break;
			}

			case R.id.menuResetAccount: {
				// Clearing the stored account and pushing a null callback prompts for an account
				// again without continuing into a license check.
				getSharedPreferences("userAccountPreference", MODE_PRIVATE).edit().remove("userAccount").apply();
				pushState((AccountHelper.AccountCallback)null);
				break;
			}

			case R.id.menuRefresh: {
				// Clearing the queue first means only servers reported again by the new checks
				// become updatable.
				updateQueue.clear();
				updateServers(servers);
				break;
			}

			case R.id.menuSharePeriod: {
				SharedPreferences preferences = getSharedPreferences("shareDurationPreference", MODE_PRIVATE);
				// Defaults are digits 0 and 3 with unit index 1 ("d"), which parseShareDuration
				// and toMillis turn into three days.
				final int days = preferences.getInt("shareDurationDigit1", 0);
				final int hours = preferences.getInt("shareDurationDigit2", 3);
				final int timeUnit = preferences.getInt("shareTimeUnit", 1);

				final AlertDialog.Builder dialogBuilder = DialogUtils.createDialogBuilder(this);
				
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.share_period_picker_layout, null);

				final WheelView digit1Wheel = (WheelView)layout.findViewById(R.id.digit1);
				final WheelView digit2Wheel = (WheelView)layout.findViewById(R.id.digit2);
				final WheelView timeUnitWheel = (WheelView)layout.findViewById(R.id.timeUnit);
				NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(this);
				numericWheelAdapter1.setTextItemResource();
				NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(this);
				numericWheelAdapter2.setTextItemResource();
				digit1Wheel.setViewAdapter(numericWheelAdapter1);
				digit1Wheel.setVisibleItems(3);
				digit1Wheel.setCurrentItem(days);
				digit2Wheel.setViewAdapter(numericWheelAdapter2);
				digit2Wheel.setVisibleItems(3);
				digit2Wheel.setCurrentItem(hours);
				ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<>(this, unitCodes);
				arrayWheelAdapter.setTextItemResource();
				timeUnitWheel.setViewAdapter(arrayWheelAdapter);
				timeUnitWheel.setVisibleItems(3);
				timeUnitWheel.setCurrentItem(timeUnit);

				dialogBuilder
					.setView(layout)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> saveSharePeriod(preferences, timeUnitWheel, digit1Wheel, digit2Wheel))
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> { });

				dialogBuilder.show();
				break;
			}

			default:
				return false;
		}

		return true;
	}


	/**
	 * Reads the three wheels, joins the two digits into a number and rejects any period shorter
	 * than three hours.
	 */
	final void saveSharePeriod(SharedPreferences preferences, WheelView timeUnitWheel, WheelView digit1Wheel, WheelView digit2Wheel) {
		SharedPreferences.Editor editor = preferences.edit();
		final int currentTimeUnit = timeUnitWheel.getCurrentItem();
		final long durationMillis = parseShareDuration(digit1Wheel.getCurrentItem(), digit2Wheel.getCurrentItem());

		// Example: digits 0 and 2 with unit 0 ("h") give 2 hours, which is under toMillis(0, 3) =
		// 3 hours, so a toast is shown and nothing is saved; digits 0 and 3 with unit 0 pass.
		if (toMillis(0, 3) > toMillis(currentTimeUnit, durationMillis)) {
			Toast.makeText(this, "Duration cannot be less than 3 hours", Toast.LENGTH_LONG).show();
		} else {
			editor.putInt("shareDurationDigit1", digit1Wheel.getCurrentItem());
			editor.putInt("shareDurationDigit2", digit2Wheel.getCurrentItem());
			editor.putInt("shareTimeUnit", currentTimeUnit);
			// commit writes synchronously, so updateShareDurationLabel, which reads the
			// preferences back, sees the new values.
			editor.commit();
			updateShareDurationLabel();
		}
	}


	/**
	 * Builds the label from the stored digits and unit: digits 1 and 2 with unit 2 read "12
	 * weeks"; only values above 1 get the plural s.
	 */
	protected final void updateShareDurationLabel() {
		SharedPreferences preferences = getSharedPreferences("shareDurationPreference", MODE_PRIVATE);
		final int days = preferences.getInt("shareDurationDigit1", 0);
		final int hours = preferences.getInt("shareDurationDigit2", 3);
		final int timeUnit = preferences.getInt("shareTimeUnit", 1);
		final int expires = parseShareDuration(days, hours);
		shareDurationLabel.setText(Strings.format("%d %s%s", expires, unitLabels[timeUnit], expires > 1 ? "s" : ""));
	}

	protected final long getShareDurationMillis() {
		SharedPreferences preferences = getSharedPreferences("shareDurationPreference", MODE_PRIVATE);
		final int days = preferences.getInt("shareDurationDigit1", 0);
		final int hours = preferences.getInt("shareDurationDigit2", 3);
		final int timeUnit = preferences.getInt("shareTimeUnit", 1);
		final long durationMillis = parseShareDuration(days, hours);
		return toMillis(timeUnit, durationMillis);
	}

	/**
	 * timeUnit must be 0–3, or the unitCodes lookup throws; a week counts 7 days and "m" counts 28
	 * days.
	 */
	private static long toMillis(int timeUnit, long durationMillis) {
		long millis = 0;
		switch (unitCodes[timeUnit]) {
		case "h":
			millis = TimeUnit.HOURS.toMillis(durationMillis);
			break;

		case "d":
			millis = TimeUnit.DAYS.toMillis(durationMillis);
			break;

		case "w":
			millis = TimeUnit.DAYS.toMillis(durationMillis) * 7;
			break;

		case "m":
			millis = TimeUnit.DAYS.toMillis(durationMillis) * 28;
			break;
		}
		
		return millis;
	}

	private static int parseShareDuration(int days, int hours) {
		// The two wheel values are joined as decimal text and parsed: (1, 2) gives "12" and 12,
		// (0, 3) gives "03" and 3.
		return Integer.parseInt(Strings.format("%d%d", days, hours));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The shared ticker is restarted only if it is stopped: the deadline is set to the largest
		// long, each registered countdown view refreshes, then the timer starts; onPause stops it
		// again.
		CountDownTimerTextView.Ticker update = CountDownTimerTextView.Ticker.getInstance();
		
		if (!update.running) {
			update.deadline = Long.MAX_VALUE;
			update.running = true;
			for (CountDownTimerTextView textView : update.views.keySet()) {
				textView.refresh();
			}
			update.timer.start();
		}

		AppServices stateStore = getStateStore();
		// The monitor is attached before productOwned is read, so later changes to it reach
		// setLicensed.
		productStatusMonitor.attach();
		// With a cached ownership value the refresh runs at once; otherwise a license check needs
		// a non-empty account.
		if (stateStore.hasValue("productOwned")) {
			setLicensed(stateStore.getBoolean("productOwned"));
			createRefreshTask().run();
		} else {
			final String account = getDaaperApplication().getUserAccount();
			if (account.length() == 0) {
				// With no stored account the user is asked for one; the check runs only if a
				// non-empty name comes back.
				pushState(accountName -> {
					if (accountName != null && accountName.length() != 0) {
						runAuthenticated(createRefreshTask(), accountName);
					}
				});
			} else {
				runAuthenticated(createRefreshTask(), account);
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		AppServices appServices = getStateStore();
		final TypeToken<ServerEntryDialogFragment.ServerState> key = ServerEntryDialogFragment.getServerKey();
		String keyName = key.toString();
		// Picks up a ServerState that the entry dialog stored while this activity was stopped; pop
		// removes it, so it is applied only once.
		if (appServices.hasValue(keyName)) {
			ServerEntryDialogFragment.ServerState serverState = appServices.pop(keyName, key);
			onServerResult(serverState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Strings.format("onActivityResult %d", requestCode);
		// Results, including the barcode scan started with request 1001, are passed to
		// handleActivityResult.
		handleActivityResult(requestCode, resultCode, data);
	}

	protected final void setLicensed(boolean licensed) {
		this.licensed = licensed;
		this.licenseLoaded = true;
	}

	protected Runnable createRefreshTask() {
		// Runs after license data is known: it lets runAuthenticated start again and performs a QR
		// scan requested by the launch intent once.
		return () -> {
			loading = false;
			if (launchQrScan) {
				launchQrScan = false;
				scanQrCode();
			}
		};
	}

	private void runAuthenticated(Runnable callback, String accountName) {
		// Only one LicenseManager check runs at a time; createRefreshTask is the callback that
		// clears loading.
		if (!loading) {
			loading = true;
			new LicenseManager(this, getStateStore()).checkAccess(callback, accountName, false);
		}
	}
	

	/**
	 * In ServerState, isNew marks an edit of an existing row: the "modify" action passes true. The
	 * entry then replaces the list slot at serverIndex. Any other result is appended, and it is
	 * checked right away if its online flag is clear. A null state (the NFC list without an
	 * account) changes nothing.
	 */
	final void onServerResult(ServerEntryDialogFragment.ServerState serverState) {
		// A result with enabled set is dropped entirely, edits included.
		if (serverState != null && !serverState.enabled) {
			ServerInfo daapServer = serverState.entry;
			if (serverState.isNew) {
				servers.set(serverState.serverIndex, daapServer);
			} else {
				servers.add(daapServer);
				if (!daapServer.persistent) {
					// Only the new entry is checked, not the whole list.
					updateServers(Arrays.asList(daapServer));
				}
			}

			serverAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: the shared countdown ticker stops and state-store callbacks are
		// detached.
		CountDownTimerTextView.Ticker update = CountDownTimerTextView.Ticker.getInstance();
		update.running = false;
		update.timer.cancel();
		productStatusMonitor.detach();
	}

	protected boolean loadServersFromDb(final DaapServerStore store) {
		// Keys are loaded lazily and only once per activity instance.
		if (serverKeys == null) {
			serverKeys = DialogUtils.loadPublicKeys(this, "keys/serverKeys");
		}

		List<ServerInfo> list = new ArrayList<>();
		store.dbHelper.open();
		SQLiteDatabase database = store.dbHelper.getDatabase();
		// The credential attach before the query is paired with detachCredential after the cursor
		// is closed and before the helper is closed.
		DaapDatabaseHelper.attachCredential(database, store.context);
		Cursor cursor = database.query(DaapServerStore.serverJoinSql, DaapServerStore.serverColumns, null, null, null, null, null);
		// With no rows, moveToFirst leaves the cursor after the last row, so the loop never runs
		// and servers becomes an empty list.
		cursor.moveToFirst();
		
		final int serverIdx = cursor.getColumnIndex("daap_server_id");
		final int homeNetworkIdx = cursor.getColumnIndex("home_network");
		final int hostIdx = cursor.getColumnIndex("host_name");
		final int portIdx = cursor.getColumnIndex("port");
		final int externalHostIdx = cursor.getColumnIndex("external_host_name");
		final int externalPortIdx = cursor.getColumnIndex("external_port");
		final int passwordIdx = cursor.getColumnIndex("password");
		final int displayNameIdx = cursor.getColumnIndex("display_name");
		final int databaseIdIdx = cursor.getColumnIndex("database_id");
		final int authenticatedIdx = cursor.getColumnIndex("authenticated");
		final int sessionIdIdx = cursor.getColumnIndex("session_id");
		final int onlineIdx = cursor.getColumnIndex("online");
		final int hiddenIdx = cursor.getColumnIndex("in_view");
		final int foundIdx = cursor.getColumnIndex("update_found");
		final int invalidPasswordIdx = cursor.getColumnIndex("invalid_password");
		final int sharedIdx = cursor.getColumnIndex("shared");
		final int expirationIdx = cursor.getColumnIndex("expiration");
		final int lastModifiedIdx = cursor.getColumnIndex("last_modified");
		final int passwordRequiredIdx = cursor.getColumnIndex("password_required");
		
		while (!cursor.isAfterLast()) {
			// Columns map to differently named fields: daap_server_id to lastSeen, home_network to
			// serverId, external_host_name to path, external_port to dbVersion, password to
			// libraryName, database_id to version, authenticated to remote.
			ServerInfo.ServerInfoBuilder builder = ServerInfo.builder()
					.setLastSeen(cursor.getLong(serverIdx))
					.setServerId(cursor.getString(homeNetworkIdx))
					.setHost(cursor.getString(hostIdx))
					.setPort(cursor.getInt(portIdx))
					.setPath(cursor.getString(externalHostIdx))
					.setDbVersion(cursor.getInt(externalPortIdx))
					.setLibraryName(cursor.getString(passwordIdx))
					.setDisplayName(cursor.getString(displayNameIdx))
					.setVersion(cursor.getInt(databaseIdIdx))
					.setRemote(cursor.getInt(authenticatedIdx) != 0);
			
			Long sessionId = cursor.getLong(sessionIdIdx);
			if (sessionId == null) {
				sessionId = 0L;
			}
			
			// More mappings: session_id to createdTime, online to persistent, in_view to hidden,
			// update_found to visible, invalid_password to enabled, shared to secure, expiration
			// to size, last_modified to expires, password_required to local.
			list.add(builder.setCreatedTime(sessionId)
					.setPersistent(cursor.getInt(onlineIdx) != 0)
					.setHidden(cursor.getInt(hiddenIdx) != 0)
					.setVisible(cursor.getInt(foundIdx) != 0)
					.setEnabled(cursor.getInt(invalidPasswordIdx) != 0)
					.setSecure(cursor.getInt(sharedIdx) != 0)
					.setSize(cursor.getLong(expirationIdx))
					.setExpires(cursor.getLong(lastModifiedIdx))
					.setLocal(cursor.getInt(passwordRequiredIdx) != 0)
					.server);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		DaapDatabaseHelper.detachCredential(database);
		store.dbHelper.close();
		
		// Replaces the list reference, so any existing adapter still holds the old list until
		// setupAdapter runs again.
		servers = list;
		return true;
	}

	protected final void setupAdapter() {
		// A new adapter is built on every call, bound to the current servers list;
		// refreshPasswords and refreshServerList depend on this after reloading.
		serverAdapter = new ServerListAdapter(servers);
		RecyclerView.LayoutManager layoutManager;
		serverAdapter.loginSwitchListener = new OnlineToggleListener(this);
		serverAdapter.sharedSwitchListener = new ShareToggleListener(this);
		serverAdapter.menuClickListener = view -> {
			// The tag holds the row position, which indexes servers and is captured for the chosen
			// action.
			final int viewPosition = (int)view.getTag();
			AlertDialog.Builder builder = DialogUtils.createDialogBuilder(this);

			// Row 0 holds the shown labels and row 1 the matching action codes; the clicked index
			// selects from both.
			String[][] options;
			final ServerInfo daapServer = servers.get(viewPosition);
			builder.setTitle(getString(R.string.server_action));

			List<String> entries = new ArrayList<>();
			List<String> entryCodes = new ArrayList<>();

			// Only servers without an expiration (size 0) can be edited or opened to the Internet.
			// QR-shared servers carry one and cannot be changed here.
			if (daapServer.size == 0) {
				entries.add(getString(R.string.modify));
				entryCodes.add("modify");
				entries.add(getString(R.string.internet_access));
				entryCodes.add("internetAccessControl");
			}

			// Force sync appears only while the server's active flag is clear; status 15 of an
			// update sets that flag.
			if (!daapServer.active) {
				entries.add(getString(R.string.force_sync));
				entryCodes.add("forceSync");
			}

			entries.add(getString(R.string.reload));
			entryCodes.add("reload");

			entries.add(getString(R.string.update_playlist));
			entryCodes.add("updatePlaylist");

			entries.add(getString(R.string.delete));
			entryCodes.add("delete");

			// QR sharing is offered only for servers whose shared flag (secure) is on, which
			// onShareToggled flips.
			if (daapServer.secure) {
				entries.add(getString(R.string.share_by_qr_code));
				entryCodes.add("qrcode");
			}

			if (isProductTester()) {
				entries.add(getString(R.string.rebase_home_network));
				entryCodes.add("rebase");
			}

			options = new String[2][entries.size()];
			options[0] = entries.toArray(new String[entries.size()]);
			options[1] = entryCodes.toArray(new String[entryCodes.size()]);

			builder.setItems(options[0], new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, final int which) {
					dialog.dismiss();
					
					boolean matchesCurrentSession = getDaaperApplication().matchesCurrentSession(daapServer); 
					final DaapServerStore store = getModel();
					switch (options[1][which]) {
					case "modify": {
						TypeToken<ServerEntryDialogFragment.ServerState> key = ServerEntryDialogFragment.getServerKey();
						// The ServerState carries the row index and true, so onServerResult later
						// replaces that slot instead of appending.
						ServerEntryDialogFragment.ServerState serverState = new ServerEntryDialogFragment.ServerState(daapServer, viewPosition, true);
						getStateStore().put(key.toString(), key, serverState);
						showAddServerDialog();
						break;
					}

					case "forceSync":
						if (!isLoggedIn(daapServer)) {
							break;
						}

						if (showUpdateCountdown(daapServer) <= 0) {
							DaapConnection requestHandler = daapClient.newRequestHandler(daapServer, matchesCurrentSession);
							// Flags: changed and delete true with a full update; status 2 then
							// calls syncLibrary(true).
							DaapServerListActivity.this.startServerUpdate(requestHandler, store, daapServer, true, true, true, false);
						}
						break;

					case "reload":
						if (!isLoggedIn(daapServer)) {
							break;
						}

						if (showUpdateCountdown(daapServer) <= 0) {
							DaapConnection requestHandler = daapClient.newRequestHandler(daapServer, matchesCurrentSession);
							// Like force sync but with delete false, so status 2 starts a
							// LibraryDeleter thread instead.
							DaapServerListActivity.this.startServerUpdate(requestHandler, store, daapServer, true, false, true, false);
						}
						break;

					case "updatePlaylist":
						if (!isLoggedIn(daapServer)) {
							break;
						}

						if (showUpdateCountdown(daapServer) <= 0) {
							DaapConnection requestHandler = daapClient.newRequestHandler(daapServer, matchesCurrentSession);
							// fullUpdate false with deleteRequested true takes the short path in
							// startServerUpdate: open the database and delete playlists without a
							// /databases request.
							startServerUpdate(requestHandler, store, daapServer, false, false, false, true);
						}
						break;

					case "delete": {
						ServerDeleteRunnable deleteRunnable = new ServerDeleteRunnable(DaapServerListActivity.this, daapServer);
						DialogUtils.showConfirmDialog(DaapServerListActivity.this, getString(R.string.server_delete), deleteRunnable, null);
						break;
					}

					case "internetAccessControl": {
						PortMapperDialogFragment fragment = new PortMapperDialogFragment();
						Bundle args = new Bundle();
						// The port mapper gets the external address from path and dbVersion and
						// the internal one from host and port.
						args.putInt("extPort", daapServer.dbVersion);
						args.putString("extHost", daapServer.path);
						args.putInt("intPort", daapServer.port);
						args.putString("intHost", daapServer.host);
						fragment.setArguments(args);
						fragment.show(getSupportFragmentManager(), "portMappingDialogFragment");
						break;
					}

					case "rebase":
						// Ties the server to the Wi-Fi network now connected by storing its BSSID
						// as the home network, then writes only that column.
						daapServer.serverId = getDaaperApplication().getConnectivityStatus(DaaperApplication.getAppState()).bssid;

						store.dbHelper.open();
						store.dbHelper.getWritableDatabase().update("daap_server", DaapServerStore.homeNetworkValues(daapServer), "daap_server_id = ?", DaapServerStore.idArgs(daapServer));
						store.dbHelper.close();
						break;

					case "qrcode": {
						final long durationMillis = getShareDurationMillis();
						// Flag p is 1 when the server has no internal host, so the importer gets
						// no local address.
						int useLocalServer = (daapServer.host != null && daapServer.host.length() != 0) ? 0 : 1;
						JSONObject json = new JSONObject();
						try {
							json.put("v", 1);
							json.put("p", (useLocalServer != 0) ? 1 : 0);
							// d is an absolute expiry time, now plus the chosen share period; the
							// importer stores it as the server's size.
							json.put("d", System.currentTimeMillis() + durationMillis);
							json.put("ih", daapServer.host);
							json.put("ip", daapServer.port);
							json.put("eh", daapServer.path);
							json.put("ep", daapServer.dbVersion);
							json.put("hn", daapServer.serverId);
							json.put("pw", daapServer.libraryName);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						String qrString = json.toString();
						Strings.format("QRString %s", qrString);
						Strings.format("QRString length %d %d", qrString.length(), qrString.getBytes().length);

						// the RSA block leaves room for 245 bytes of plain text
						if (qrString.getBytes().length > 245) {
							// This is how long, in bytes, the password could be for the payload to
							// fit. For example, 260 bytes with a 30-byte password gives 245 - 230
							// = 15. A value of 0 or less means the payload is too big even with no
							// password.
							int excessPasswordLength = 245 - (qrString.getBytes().length - daapServer.libraryName.getBytes().length);
							if (excessPasswordLength <= 0) {
								Toast.makeText(DaapServerListActivity.this, "Server information is too big to display", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(DaapServerListActivity.this,
									Strings.format("Max password size for this server is %d", excessPasswordLength), Toast.LENGTH_LONG).show();
							}
							Strings.format("QRString length %d %d %d", qrString.length(), qrString.getBytes().length, excessPasswordLength);
							break;
						}

						// The newest key encrypts, and its id is written after the marker so the
						// payload names the key it used.
						long serverKeyId = serverKeys.lastKey();
						PublicKey publicKey = serverKeys.get(serverKeyId);

						byte[] bytes; 
						try {
							Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
							cipher.init(Cipher.ENCRYPT_MODE, publicKey);
							bytes = cipher.doFinal(qrString.getBytes());
						} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
							e.printStackTrace();
							throw new IllegalStateException("cipher error");
						}

						// Layout: a 4-byte marker int, the 8-byte key id, then the RSA block; 12
						// is those two headers. scanQrCode checks the same marker at offset 0.
						byte[] qrStringBytes = ByteBuffer.allocate(bytes.length + 12)
								.putInt(-889274713)
								.putLong(serverKeyId)
								.put(bytes)
								.array();

						String encodedQrString = Base64.encodeToString(qrStringBytes, Base64.DEFAULT);
						Strings.format("server encoded: %s", encodedQrString);
						// The QR bitmap is square, two thirds of the screen width.
						int qrSize = AppUtils.getScreenWidth(DaapServerListActivity.this) * 2 / 3;
						Bitmap myBitmap = QRCode.from(encodedQrString).withSize(qrSize, qrSize).bitmap();
						ImageView myImage = new ImageView(DaapServerListActivity.this);
						myImage.setImageBitmap(myBitmap);
						myImage.setPadding(0, AppUtils.dpToPx(35), 0, AppUtils.dpToPx(20));
						DialogUtils.createDialogBuilder(DaapServerListActivity.this)
							.setView(myImage)
							.setPositiveButton(R.string.dismiss, null)
							.show();
						break;
					}
					}
				}
			});
			builder.show();
		};

		// The row's update button needs a logged-in server and an expired wait, like the menu
		// actions.
		serverAdapter.updateClickListener = view -> {
			final DaapServerStore store = getModel();
			
			int viewPosition = (int)view.getTag();
			final ServerInfo daapServer = servers.get(viewPosition);
			if (!isLoggedIn(daapServer)) {
				return;
			}

			if (showUpdateCountdown(daapServer) <= 0) {
				boolean session = getDaaperApplication().matchesCurrentSession(daapServer);
				DaapConnection requestHandler = daapClient.newRequestHandler(daapServer, session);
				// Both branches run a full update with changed and deleteRequested set; only the
				// delete flag follows the server's active state.
				if (daapServer.active) {
					startServerUpdate(requestHandler, store, daapServer, true, false, true, true);
				} else {
					startServerUpdate(requestHandler, store, daapServer, true, true, true, true);
				}
			}
		};

		serverList.setHasFixedSize(true);

		serverList.setAdapter(serverAdapter);
		
		layoutManager = new LinearLayoutManager(this);
		((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		serverList.setLayoutManager(layoutManager);
	}

	final void onOnlineToggled(CompoundButton button) {
			// Changes from a button that is not on screen are ignored.
			if (!button.isShown()) {
				return;
			}
			final int viewPosition = (int)button.getTag();
			final ServerInfo daapServer = servers.get(viewPosition);
			// Only servers whose online column is set can be toggled.
			if (!daapServer.persistent) {
				return;
			}

			// A logged-in server is logged out here: its queued update is dropped, remote is
			// cleared and the status is stored.
			if (daapServer.remote) {
				updateQueue.remove(daapServer.lastSeen);
				daapServer.remote = false;
				serverUpdater.modelStore.updateStatus(daapServer, true);
				serverAdapter.notifyDataSetChanged();
			} else {
				if (!daapServer.persistent) {
					throw new IllegalStateException("server is offline");
				}

				// enabled is read before the login starts; onHide uses this saved value to choose
				// a full refresh and reads the live field again for the password toast.
				final boolean active = daapServer.enabled;
				// The canceller holds the login's handle, so cancelling the wait dialog through
				// CancelSessionListener cancels that request.
				final ServerRequests.RequestTask canceller = new FutureCanceller();
				canceller.setHandle(serverUpdater.login(daapServer, new ServerRequests.DefaultServerCallback() {
					@Override
					public void onMessageStart() {
						waitDialog = DialogUtils.showProgress(DaapServerListActivity.this, "Server Login", "Contacting " + daapServer.displayName).dialog;
						waitDialog.setCanceledOnTouchOutside(false);
						waitDialog.setOnCancelListener(new CancelSessionListener(canceller));
					}

					@Override
					public void onHide() {
						if (waitDialog != null) {
							dismissWaitDialog();
						}

						// remote set after the login callbacks means the login worked; the server
						// is then checked, after a full refresh when the saved enabled value was
						// true.
						if (daapServer.remote) {
							if (active) {
								DaapServerStore store = getModel();
								DatabaseUpdater databaseUpdater = new DatabaseUpdater(store, DaapServerListActivity.this);
								UpdateProgressDialog callback = new UpdateProgressDialog(DaapServerListActivity.this, getStateStore(), 1);
								databaseUpdater.refreshAll(true, callback, () -> updateServers(Arrays.asList(daapServer)));
							} else {
								updateServers(Arrays.asList(daapServer));
							}
						} else {
							if (daapServer.enabled) {
								Toast.makeText(DaapServerListActivity.this, "Incorrect password", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onStatusChanged(int status) {
						serverAdapter.notifyDataSetChanged();
					}

					@Override
					public void onDestroy() {
					}
				}, true));
			}
	}

	final void onShareToggled(CompoundButton button) {
			if (!button.isShown()) {
				return;
			}

			final DaapServerStore store = getModel();
			final int viewPosition = (int)button.getTag();
			ServerInfo daapServer = servers.get(viewPosition);
			// Flipping secure also changes whether the QR share action is offered for this row.
			daapServer.secure = !daapServer.secure;
			store.dbHelper.open();
			SQLiteDatabase database = store.dbHelper.getWritableDatabase();
			database.update("daap_server", DaapServerStore.sharedValues(daapServer), "daap_server_id = ?", DaapServerStore.idArgs(daapServer));
			store.dbHelper.close();
			serverAdapter.notifyDataSetChanged();
	}
	
	private void runPendingUpdate() {
		if (pendingUpdate != null) {
			// Posting runs the update on the main thread after the current message finishes
			// instead of nesting it inside the caller.
			handler.post(pendingUpdate);
		}
	}

	/**
	 * Returns true when no passwords are pending, so the caller must set up the adapter itself;
	 * otherwise a background decrypt starts and its callbacks set up the adapter and recheck
	 * servers, on success or error.
	 */
	protected final boolean refreshPasswords(DaaperApplication context, final DaapServerStore store) {
		boolean fromCache;
		final int count = serverPasswords.size();
		if (count == 0) {
			fromCache = true;
		} else {
			HttpContext httpContext = context.httpContext;
			boolean appReady = context.appReady;
			Collection<String> secretSet = serverPasswords.values();
			String[] cryptoSecrets = new String[count];
            // values() and keySet() of one unmodified HashMap iterate in matching order, so the
            // i-th secret sent pairs with the i-th server in onSuccess.
            secretSet.toArray(cryptoSecrets);
			SecretDecryptTask task = new SecretDecryptTask(context, httpContext, "decrypt", cryptoSecrets, new ResultCallback() {
				private AlertDialog dialog;

				@Override
				public void onStart() {
					dialog = DialogUtils.createWaitDialog(DaapServerListActivity.this, getString(R.string.requesting_authorization));
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}

				@Override
				public void onSuccess(JSONObject result) {
					try {
						int i = 0;
						for (ServerInfo daapServer : serverPasswords.keySet()) {
							// Results come back as decryptedSecret<i> and decryptedExpiration<i>
							// with the same index i.
							String decryptedVersion = result.getString(Strings.format("decryptedSecret%d", i));
							i++;
							long size = result.getLong(Strings.format("decryptedExpiration%d", i - 1));

							// The expiration column is written only when the decrypted value
							// differs from the stored size.
							if (daapServer.size != size) {
								daapServer.size = size;
								store.dbHelper.open();
								store.dbHelper.getWritableDatabase().update("daap_server", DaapServerStore.expirationValues(daapServer), "daap_server_id = ?", DaapServerStore.idArgs(daapServer));
								store.dbHelper.close();
							}

							// The decrypted password is cached under the server id rather than
							// stored in the row.
							context.cacheTitle(daapServer.lastSeen, decryptedVersion);
						}
						setupAdapter();
						updateServers(servers);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}

				@Override
				public void onError(int responseCode) {
					dialog.dismiss();
					setupAdapter();
					updateServers(servers);
				}
			});
			task.execute(new Void[] { null });
			fromCache = false;
		}

		return fromCache;
	}


	/**
	 * Checks each given server in turn; progress comes back through the listener, which disables
	 * the list until onHide, queues servers reporting state 6 and tracks the rows in progress for
	 * the adapter.
	 */
	protected final void updateServers(List<ServerInfo> list) {
		final ServerToggleHelper toggleHelper = new ServerToggleHelper(daapClient);
		final DaapServerStore store = getModel();
		final AppServices appStateStore = getStateStore();
		final ServerRequests.ProgressListener progressListener = new ServerRequests.ProgressListener() {
			@Override
			public void onMessageStart() {
				serverList.setEnabled(false);
			}

			@Override
			public void onHide() {
				Strings.format("serverUpdateQueue size %d", updateQueue.size());
				serverList.setEnabled(true);
				invalidateOptionsMenu();
			}

			@Override
			public void onItemProgress(long serverId, int state) {
					switch (state) {
					case 6:
						// State 6 queues the server for the update menu and then refreshes the
						// rows like states 1, 2, 3 and 5; other states change nothing.
						updateQueue.offer(serverId);
						// fall through
					case 1:
					case 2:
					case 3:
					case 5:
						serverAdapter.notifyDataSetChanged();
						break;

					default:
						break;
					}
			}

			@Override
			public void onItemStarted(long serverId) {
				ServerListAdapter adapter = serverAdapter;
				// progressIds is created on the first start and set back to null when it empties,
				// so null means no row is in progress.
				if (adapter.progressIds == null) {
					adapter.progressIds = new HashSet<>();
				}
				adapter.progressIds.add(serverId);
				serverAdapter.notifyDataSetChanged();
			}

			@Override
			public void onItemFinished(long serverId) {
				ServerListAdapter adapter = serverAdapter;
				if (adapter.progressIds != null) {
					adapter.progressIds.remove(serverId);
					if (adapter.progressIds.size() == 0) {
						adapter.progressIds = null;
					}
				}
				serverAdapter.notifyDataSetChanged();
			}
		};

		// All checks in this call share one ToggleState whose serverCount is the list size; its
		// callback hands the toggled servers to ServerToggleHelper.toggleServers.
		ServerToggleHelper.ToggleState toggleState = new ServerToggleHelper.ToggleState(this, progressListener, toggled -> 
		ServerToggleHelper.toggleServers(store, DaapServerListActivity.this, appStateStore, toggled), (char) 0);
		toggleState.serverCount = list.size();
			
		for (ServerInfo daapServer : list) {
			// Each server gets its own ServerRequests and ToggleCallback; the same server object
			// is passed in both callback positions.
			ServerRequests requestHandler = new ServerRequests(toggleState.context, toggleHelper.service);
			ToggleCallback toggleCallback = new ToggleCallback(toggleHelper, requestHandler, daapServer, daapServer, toggleState);
			requestHandler.checkServer(daapServer, toggleCallback, toggleState.active, true);
		}
	}

	private void scanQrCode() {

		AccountHelper controller = getController();
		AccountHelper.BarcodeCallback barcodeCallback = barcode -> {
			Strings.format("barcode received %s", barcode);
			byte[] serverData = null;
			try {
				// A decode failure leaves serverData null, which fails the check below.
				serverData = Base64.decode(barcode, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {}
			// A valid code has at least 4 bytes and starts with the same marker int that the QR
			// export writes.
			boolean validServerCode = (serverData != null) && (serverData.length >= 4) && 
					((int)ByteUtils.readUInt32(serverData, 0)) == -889274713;
			if (!validServerCode) {
				Toast.makeText(DaapServerListActivity.this, "Invalid QR code", Toast.LENGTH_LONG).show();
			} else {
				// The 4-byte marker is stripped and the rest, the key id and RSA block, is
				// re-encoded and sent for "decryptqr" decryption.
				String base64App = Base64.encodeToString(serverData, 4, serverData.length - 4, Base64.DEFAULT);

				DaaperApplication context = getDaaperApplication();
				String selectedAccount = context.getUserAccount();
				if (selectedAccount == null || selectedAccount.length() == 0) {
					Toast.makeText(DaapServerListActivity.this, "Account not set", Toast.LENGTH_LONG).show();
				} else {
					HttpContext httpContext = context.httpContext;
					boolean appReady = context.appReady;
					String[] serverData1 = AppUtils.arrayOf(new String[] { base64App });
					// The newest local key encrypts the received password again before it is
					// stored.
					PublicKey publicKey = serverKeys.get(serverKeys.lastKey());

					SecretDecryptTask task = new SecretDecryptTask(context, httpContext, "decryptqr", serverData1, new ResultCallback() {
						private AlertDialog dialog;

						@Override
						public void onStart() {
							dialog = DialogUtils.createWaitDialog(DaapServerListActivity.this, getString(R.string.requesting_authorization));
							dialog.show();
						}

						@Override
						public void onSuccess(JSONObject result) {
							try {
								JSONObject json = new JSONObject(result.getString("decryptedSecret0"));
								new StringBuilder("received jsonObject").append(json.toString());
								long size = json.getLong("d");

								// Servers the code already matches do not count toward the limit:
								// with 2 servers and no match, 2 + 1 - 0 = 3 > 2 and the import
								// stops; a match gives 2 and proceeds.
								if (!licensed &&
										((servers.size() + 1 - countExistingServers(json))
												> 2)) {
									if (!analyticsOptOut) {
										new DialogUtils.EventBuilder("server_limit")
											.putParam("server_list_size", servers.size())
											.putParam("servers_received_count", 1)
											.putParam("licensed", licensed)
											.log();
									}
									Toast.makeText(DaapServerListActivity.this, R.string.server_limit_reached, Toast.LENGTH_LONG).show();
									dialog.dismiss();
									refreshServerList(context);
									return;
								}

								Cipher cipher;
								try {
									cipher = newRsaCipher();
									cipher.init(Cipher.ENCRYPT_MODE, publicKey);
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
									throw new IllegalStateException("error initiating cipher");
								} catch (NoSuchPaddingException e) {
									e.printStackTrace();
									throw new IllegalStateException("error initiating cipher");
								} catch (InvalidKeyException e) {
									e.printStackTrace();
									throw new IllegalStateException("error initiating cipher");
								}

								if (!analyticsOptOut) {
									new DialogUtils.EventBuilder("server_receive")
									.putParam("server_list_size", servers.size())
									.putParam("servers_received_count", 1)
									.putParam("licensed", licensed)
									.log();
								}
								String libraryName = json.getString("hn");
								String password = json.getString("pw");
								String homeServer = json.getString("ih");
								String address = json.getString("eh");

								int dbVersion = json.getInt("ep");
								int port = json.getInt("ip");
								ServerInfo existingServer = null;

								// The external address is tried first, the internal one only if
								// that finds nothing.
								if (serversByExternalAddress != null) {
									existingServer = serversByExternalAddress.get(Strings.format("%s|%d", address, dbVersion));
								}

								if (existingServer == null && serversByInternalAddress != null) {
									existingServer = serversByInternalAddress.get(Strings.format("%s|%s|%d", libraryName, homeServer, port));
								}

								// The new entry keeps the matched server's other fields and uses
								// the external host as its display name.
								ServerInfo newServer = ServerInfo.toBuilder(existingServer)
										.setHost(homeServer)
										.setPort(port)
										.setPath(address)
										.setDbVersion(dbVersion)
										.setServerId(libraryName)
										.setLibraryName(encryptSecret(cipher, password, size))
										.setDisplayName(address)
										.setSize(size)
										.server;

								final DaapServerStore store = getModel();
								if (existingServer != null) {
									// An existing server is replaced only if it has an expiration,
									// as QR-imported ones do, and the database update succeeds;
									// servers with size 0 are left unchanged.
									if (existingServer.size != 0 && store.updateServer(newServer)) {
										servers.remove(existingServer);
										servers.add(newServer);
										context.cacheTitle(newServer.lastSeen, password);
									}
								} else if (store.addServer(newServer, 3)) {
									// The plain password is cached under the new id, matching what
									// refreshPasswords stores for decrypted secrets.
									servers.add(newServer);
									context.cacheTitle(newServer.lastSeen, password);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dialog.dismiss();
							// When nothing is pending, refreshServerList rebuilds the adapter and
							// checks every server, the new one included.
							refreshServerList(context);
						}

						// Returns 0 or 1: a non-empty external host matching
						// serversByExternalAddress counts, otherwise a non-empty internal host
						// matching serversByInternalAddress.
						private int countExistingServers(JSONObject json) {
							int existingServers = 0;

							if (serversByExternalAddress == null) {
								return 0;
							}

							try {
								String extAddress = json.getString("eh");
								boolean serverExists = (extAddress != null) && (extAddress.length() != 0) && (serversByExternalAddress.containsKey(Strings.format("%s|%d", extAddress, json.getInt("ep"))));
								if (serverExists) {
									existingServers++;
								} else {
									String address = json.getString("ih");
									serverExists = (address != null) && (address.length() != 0) && (serversByInternalAddress.containsKey(Strings.format("%s|%s|%d", json.getString("hn"), address, json.getInt("ip"))));
									if (serverExists) {
										existingServers++;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							return existingServers;
						}

						@Override
						public void onError(int responseCode) {
							dialog.dismiss();
							Toast.makeText(DaapServerListActivity.this, "Error importing servers", Toast.LENGTH_LONG).show();
							refreshServerList(context);
						}
					});

					task.execute(new Void[] { null });
				}
			}
		};

		// The scan starts only from an AppCompatActivity context; the callback is stored on the
		// controller and the result arrives under request code 1001.
		if (controller.context instanceof AppCompatActivity) {
			controller.barcodeCallback = barcodeCallback;
			Intent barcodeIntent = new Intent(controller.context, BarcodeCaptureActivity.class);
			barcodeIntent.putExtra("AutoFocus", true);
			((AppCompatActivity)controller.context).startActivityForResult(barcodeIntent, 1001);
		}
	}

	protected static Cipher newRsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// The same transformation the QR export uses, so an imported password is encrypted the
		// same way.
		return Cipher.getInstance("RSA/ECB/PKCS1Padding");
	}
	
	final void deleteServer(long serverId) {
		// A negative id resumes a pending delete with no server; otherwise the server is read from
		// the database by id and deleted in the background.
		boolean callbackFired = serverId < 0;
		BackgroundTask<ServerInfo, Void, ServerInfo> task = new BackgroundTask<>("deleteDaapServer", this, getStateStore());
		task.worker = new ServersCallback(this);
		task.cancelCallback = new ServerListToggleCallback(this);
		task = task.setResultCallback(deletedServer -> {
			if (deletedServer == null) {
				Toast.makeText(this, "Error deleting server.", Toast.LENGTH_SHORT).show();
			} else {
				// the list holds its own copy of the server, read from the database: matched by id
				servers.removeIf(server -> server.lastSeen == deletedServer.lastSeen);
				serverAdapter.notifyDataSetChanged();
			}

			// The callback returns true whether or not the delete succeeded.
			return true;
		}, serverTracker);

		task.executed = callbackFired;
		task.execute(new ServerInfo[] { callbackFired ? null : getModel().getServer(serverId) });
	}

	/**
	 * Deletes in order: the server row, its library rows in one transaction, then its cached audio
	 * directory; a SQLException returns null, which the result callback reports as an error.
	 */
	final ServerInfo deleteServerData(Object[] params) {
		ServerInfo daapServer = (ServerInfo)params[0];
		getModel().deleteServer(daapServer);

		LibraryHelper libraryHelper = new LibraryHelper(new CacheContextWrapper(this), new DebugCursorFactory());

		SQLiteDatabase database = libraryHelper.getWritableDatabase();
		try {
			database.beginTransaction();

			String.format("deleting library %d", daapServer.lastSeen);
			database.delete("library", "daap_server_id = ?", AppUtils.arrayOf(new String[] { String.valueOf(daapServer.lastSeen) }));

			database.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The finally block ends the transaction and closes both database and helper even when
			// the delete fails.
			database.endTransaction();
			database.close();
			libraryHelper.close();
		}

		String.format("deleting server cache %d", daapServer.lastSeen);
		AudioFileStore audioFileStore = new AudioFileStore(this, getDaaperApplication().musicDirectory, 0);
		long serverId = daapServer.lastSeen;
		// An id of 0 is rejected before the cache directory for it is reset, after the database
		// rows are already gone.
		if (serverId == 0) {
			throw new IllegalArgumentException("illegal daapServerId");
		}
		audioFileStore.getServerDirectory(serverId).reset(false);

		return daapServer;
	}

	private boolean isLoggedIn(ServerInfo daapServer) {
		// remote marks a logged-in server; every update action requires it.
		if (!daapServer.remote) {
			Toast.makeText(this, getString(R.string.login_required), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	private static boolean isProductTester() {
		return getStateStore().getBoolean("productTester", false);
	}

	/**
	 * Returns the seconds left before an update is allowed, toasting the time when positive;
	 * servers with size 0 and product testers never wait.
	 */
	protected final int showUpdateCountdown(ServerInfo daapServer) {
			int duration;
			if (daapServer.size > 0 && !isProductTester()) {
				long lastUpdate = daapServer.expires;
				long now = System.currentTimeMillis();
				if (lastUpdate == 0) {
					duration = 0;
				} else {
					// Example: last update one hour ago gives 3 h - 1 h = 7200 s, toasted as
					// "Update available in 2 hours"; a value of 0 or less lets callers proceed.
					duration = (int)TimeUnit.MILLISECONDS.toSeconds((lastUpdate + updateInterval) - now);
				}
				
				if (duration > 0) {
					// indices 3, 4 and 5 hold the hours, minutes and seconds
					long[] timeLeft = TimeUnitRemainder.SECONDS.split(duration);
					
					StringBuilder labelBuilder = new StringBuilder("Update available in ");
					if (timeLeft[3] != 0) {
						labelBuilder.append(Strings.format("%d %s%s", timeLeft[3], "hour", timeLeft[3] > 1 ? "s " : " "));
					}

					if (timeLeft[4] != 0) {
						labelBuilder.append(Strings.format("%d %s%s", timeLeft[4], "minute", timeLeft[4] > 1 ? "s " : " "));
					}

					// Seconds are shown only when no hours or minutes remain: 45 s reads "Update
					// available in 45 seconds".
					if (timeLeft[3] + timeLeft[4] == 0 && timeLeft[5] != 0) {
						labelBuilder.append(Strings.format("%d %s%s", timeLeft[5], "second", timeLeft[5] > 1 ? "s " : " "));
					}

					Toast.makeText(this, labelBuilder.toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				duration = 0;
			}
			
			return duration;
	}

	final void startServerUpdate(final DaapConnection requestHandler, 
			final DaapServerStore store, final ServerInfo daapServer, final boolean changed, 
			final boolean delete, final boolean fullUpdate, final boolean deleteRequested) {
		// Each update gets its own LibrarySync; the listener below drives it through numbered
		// states until state 1 or 12 closes its database.
		final LibrarySync librarySync = new LibrarySync(this, requestHandler);

		InterruptedListener interruptListener = this::dismissProgress;
		librarySync.session.interruptedListener = interruptListener;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DaapServerListActivity.this);

		// The smart playlist filter comes from preferences, default exclusions when unset and an
		// empty array when the stored JSON cannot be parsed.
		boolean smartplaylistEnabled = preferences.getBoolean("smartplaylist_enabled", true);

		Strings.format("smartplaylistEnabled %b", smartplaylistEnabled);
		if (smartplaylistEnabled) {
			JSONArray filter;
			
			try {
				if (preferences.contains("smartplaylist_exclusions")) {
					filter = new JSONArray(preferences.getString("smartplaylist_exclusions", ""));
				} else {
					filter = SmartplaylistExclusionDialogPreference.getDefaultExclusions();
				}
			} catch (JSONException e) {
				filter = new JSONArray();
			}
			
			librarySync.hasPlaylistFilter = true;
			librarySync.setFilter(filter);
		}

		librarySync.listener = new ServerUpdateStatusListener(this) {
			private boolean finalReceived;

			@Override
			public void onStatus(int state, String statusString) {
				switch (state) {
				case 0: {
					// In state 0 the status text is the database id, stored in version and written
					// only when it changed.
					int databaseId = Integer.parseInt(statusString);
					if (daapServer.version != databaseId) {
						daapServer.version = databaseId;
						store.updateServer(daapServer);
					}
					break;
				}
					
				case 1:
				case 12:
					Strings.format("serverUpdateQueue size %d", updateQueue.size());
					if (progressDialog != null) {
						dismissProgress();
					}

					// States 1 and 12 end the update: the sync's database is closed and then the
					// next queued server is posted or the chain ends.
					librarySync.database.close();
					librarySync.databaseHelper.close();
					librarySync.databaseHelper = null;
					librarySync.database = null;

					if (updateQueue.size() > 0) {
						runPendingUpdate();
					} else {
						pendingUpdate = null;
						if (exitAfterUpdate) {
							showExitDialog(resultCode);
						} else {
							DaapServerListActivity.this.invalidateOptionsMenu();
						}
					}
					break;
					
				case 2:
					new StringBuilder("onServerUpdate FULL_UPDATE waitDialog isNull: ").append(waitDialog == null);
					// The progress dialog is created once per update chain; cancelling it is
					// routed to DaapServerCancelListener with this sync.
					if (progressDialog == null) {
						DialogUtils.ProgressDialogHolder progressHolder = DialogUtils.showProgress(DaapServerListActivity.this, getString(R.string.server_update), statusString + requestHandler.model.displayName, R.layout.daaper_progress_exit_dialog_layout);
						CheckedTextView checkView = (CheckedTextView)progressHolder.view.findViewById(R.id.exitCheckBox);
						checkView.setOnClickListener(new ExitOnUpdateToggleListener(DaapServerListActivity.this));
						progressHolder.dialog.show();
						this.status = progressHolder;
						progressDialog = this.status.dialog;
				        progressDialog.setCanceledOnTouchOutside(false);
				        progressDialog.setOnCancelListener(new DaapServerCancelListener(this, librarySync));
					} else {
						this.status.setMessage(statusString + requestHandler.model.displayName);
					}
					
					// delete true syncs the library at once; otherwise a LibraryDeleter thread
					// runs first.
					if (delete) {
						librarySync.syncLibrary(true);
					} else {
						new Thread(new LibraryDeleter(librarySync)).start();
					}
					break;
					
				case 7:
					// State 7 shows the same dialog but sets no cancel listener on it.
					if (progressDialog == null) {
						DialogUtils.ProgressDialogHolder progressHolder = DialogUtils.showProgress(DaapServerListActivity.this, getString(R.string.server_update), statusString + requestHandler.model.displayName, R.layout.daaper_progress_exit_dialog_layout);
						CheckedTextView checkView = (CheckedTextView)progressHolder.view.findViewById(R.id.exitCheckBox);
						checkView.setOnClickListener(new ExitOnUpdateToggleListener(DaapServerListActivity.this));
						progressHolder.dialog.show();
						this.status = progressHolder;
						progressDialog = this.status.dialog;
						progressDialog.setCanceledOnTouchOutside(false);
					} else {
						this.status.setMessage(statusString);
					}
					break;
					
				case 11:
					// Only updates that change or delete drop the server from updateQueue.
					if (delete || changed) {
						updateQueue.remove(daapServer.lastSeen);
					}
					// The condition reduces to: any non-deleting update, or a deleting one after
					// state 16 arrived; that timestamp is what showUpdateCountdown waits on.
					if ((delete && finalReceived) || 
						(!delete && !changed) ||
						(changed && !delete)
					) {
						daapServer.expires = System.currentTimeMillis();
						store.dbHelper.open();
						store.dbHelper.getWritableDatabase().update("daap_server", DaapServerStore.lastModifiedValues(daapServer), "daap_server_id = ?", DaapServerStore.idArgs(daapServer));
						store.dbHelper.close();
					}

					serverUpdater.fetchDatabases(daapServer, new ServerRequests.DefaultServerCallback() {
						@Override
						public void onHide() {
							// After the databases are fetched, state 12 is sent through the sync's
							// handler, which ends the update via the branch above.
							librarySync.handler.sendMessage(librarySync.handler.obtainMessage(12, ""));
						}
						
						@Override
						public void onStatusChanged(int state) {
							serverAdapter.notifyDataSetChanged();
						}
					});
					break;

				case 13:
					librarySync.syncLibrary(false);
					break;
					
				case 14: {
					int databaseId = daapServer.version;
					Strings.format("dbId %d", databaseId);
					// The playlist request uses the stored database id and the session's created
					// time.
					librarySync.databaseId = databaseId;
					long sessionId = librarySync.session.model.createdTime;
					ContainersRequest containersRequest = new ContainersRequest(librarySync.databaseId, sessionId);
					containersRequest.addCodes(DaapCode.miid, DaapCode.minm, DaapCode.mper, DaapCode.aeSP);
					LibrarySync.PlaylistFetchListener playlistListener = librarySync.new PlaylistFetchListener();
					LibrarySync.PlaylistWriter containerListener = librarySync.new PlaylistWriter();
					librarySync.session.messageListener = playlistListener;
					librarySync.session.playlistItemListener = playlistListener;
					librarySync.requestQueue.setHandle(librarySync.session.request(containersRequest.build(), containerListener, null));
					break;
				}
					
				case 15:
					// State 15 cancels the sync, sets active, writes the sync-disabled columns and
					// then shows the status text like the default case.
					librarySync.cancel();
					daapServer.active = true;
					store.dbHelper.open();
					store.dbHelper.getWritableDatabase().update("daap_server", DaapServerStore.syncDisabledValues(daapServer), "daap_server_id = ?", DaapServerStore.idArgs(daapServer));
					store.dbHelper.close();
					// fall through
				default:
					if (progressDialog != null) {
						this.status.setMessage(statusString);
					}
					break;
					
				case 16:
					// Records that state 16 arrived; state 11 only writes the last-update time for
					// a delete after this.
					finalReceived = true;
					break;
				}
			}
		};

		// Both flags are set before any request is issued, so the sync sees them from the first
		// response.
		librarySync.changed = changed;
		librarySync.deleteRequested = deleteRequested;

		// Playlist-only path: no /databases request and no status 0 for database id.
		if (!fullUpdate && deleteRequested) {
			librarySync.openDatabase();
			librarySync.deletePlaylists();
		} else {
			librarySync.openDatabase();
			long sessionId = librarySync.session.model.createdTime;
			final DaapRequest databaseRequest = new DaapRequest("/databases", sessionId, 0L);
			LibrarySync.DatabaseResponseListener responseListener = librarySync.new DatabaseResponseListener();
			librarySync.session.setDatabaseListener(responseListener);
			librarySync.requestQueue.setHandle(librarySync.session.request(databaseRequest.build()));
		}
	}

	final void dismissProgress() {
		// With no dialog this only clears the field, so the interrupt listener and state 1 may
		// both call it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	final void dismissWaitDialog() {
		// Dereferences without a check, so callers test waitDialog for null first.
		waitDialog.dismiss();
		waitDialog = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String.format("onKeyDown %d", keyCode);
		boolean isKeyEvent = true;
		// Back opens the exit flow instead of finishing at once.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
	        showExitDialog(resultCode);
	    } else {
	    	isKeyEvent = super.onKeyDown(keyCode, event);
	    }

		return isKeyEvent;
	}

	private void showExitDialog(int code) {
		// The table rebuild runs on its own thread; the activity finishes only when the listener
		// receives flag 4.
		DbRebuilder rebuilder = new DbRebuilder(new CacheContextWrapper(this));
		rebuilder.listener = new DbRebuilder.ProgressListener() {
			private DialogUtils.ProgressDialogHolder holder;
			private int result = code;

			@Override
			public void onProgress(int flag, String message) {
				switch (flag) {
				case 0:
					// Flag 0 opens the progress dialog and changes the result to 2; flags 1 to 3
					// only update its message.
					holder = DialogUtils.showProgress(DaapServerListActivity.this, "List Update", message);
					waitDialog = holder.dialog;
			        waitDialog.setCanceledOnTouchOutside(false);
			        waitDialog.show();
			        result = 2;
			        break;
	
				case 1:
				case 2:
				case 3:
					holder.setMessage(message);
					break;

				case 4:
					if (waitDialog != null) {
						dismissWaitDialog();
					}
					// If flag 0 never arrived, the result stays the code passed in.
					setResult(result);
					finish();
					break;

				default:
					break;
				}
			}
		};

		DbRebuilder.ProgressHandler rebuildHandler = new DbRebuilder.ProgressHandler(rebuilder.listener);
		Thread rebuildTables = new Thread(new RebuildTablesRunnable(rebuilder, rebuildHandler));
		rebuildTables.start();
	}

	/**
	 * Confirms the notice that servers arrived by NFC; the list then closes on its next restart.
	 */
	static void onNoticeConfirmed() {
		getStateStore().putBoolean("ndefTriggerd", true);
	}

	final void showAddServerDialog() {
		// The dialog reads the publicServer flag and any ServerState placed in the state store
		// before this call.
		new ServerEntryDialogFragment().show(getSupportFragmentManager(), "addDaapServerDialogFragment");
	}
	
	protected final void refreshServerList(DaaperApplication context) {
		// When passwords are pending, the decrypt callbacks rebuild the adapter instead of this
		// method.
		if (refreshPasswords(context, context.dataModel)) {
			setupAdapter();
			updateServers(servers);
		}
	}
	
	/**
	 * Plaintext is an 8-byte expiration followed by the secret's bytes; the output is the 8-byte
	 * newest key id followed by the RSA block, Base64-encoded. A 10-byte secret gives an 18-byte
	 * plaintext. Any cipher failure throws IllegalStateException.
	 */
	protected final String encryptSecret(Cipher cipher, String secret, long expiration) {
		long serverKeyId = this.serverKeys.lastKey();
		byte[] secretBytes = secret.getBytes();
		byte[] bytes = ByteBuffer.allocate(secretBytes.length + 8).putLong(expiration).put(secretBytes).array();
		try {
			bytes = cipher.doFinal(bytes);
			return Base64.encodeToString(ByteBuffer.allocate(bytes.length + 8).putLong(serverKeyId).put(bytes).array(), Base64.DEFAULT);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		
		throw new IllegalStateException("bad cipher");
	}
}
