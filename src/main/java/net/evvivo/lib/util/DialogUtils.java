/*
 * Static helpers for the app's dialogs, preferences, analytics events, asset-bundled public keys
 * and menu icons. Every dialog starts from createDialogBuilder, which applies the app's dialog
 * style. The confirm dialog wires one DialogClickListener to both buttons, and the progress
 * helpers inflate a layout into a holder that createWaitDialog and ProgressDialogFactory build on.
 */
package net.evvivo.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.R;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.signing.KeyLoader;
import net.evvivo.task.DialogController;
import net.evvivo.util.KeyValue;

public final class DialogUtils {

	public static void showConfirmDialog(
			final Context context,
			final CharSequence title,
			final Runnable positive,
			final Runnable cancel)
	{
		final CharSequence message =
				context.getResources().getString(R.string.are_you_sure);
		showConfirmDialog(context, title, message, positive, cancel);
	}
	
	public static void showConfirmDialog(
			final Context context,
			final CharSequence title,
			final CharSequence message,
			final Runnable positive,
			final Runnable cancel)
	{
		final AlertDialog.Builder builder =
				DialogUtils.createDialogBuilder(context);
		final Resources res = context.getResources();
		// One listener serves both buttons and tells them apart by its which argument.
		final DialogClickListener listener = 
				new DialogClickListener(positive, context, res, cancel);
			
		final AlertDialog.Builder withMessage = builder
			.setTitle(title)
			.setMessage(message);
		withMessage.setPositiveButton(res.getString(android.R.string.ok), listener);
		withMessage
			.setNegativeButton(res.getString(android.R.string.cancel), listener)
			.show();
	}
	
	/**
	 * Truncates to whole seconds and minutes: 125999 ms is 125 s, shown as 2:05. Minutes never
	 * wrap into hours, so 3600000 ms shows 60:00.
	 */
	public static String formatTime(int millis) {
	    int seconds = millis / 1000;
	    int minutes = seconds / 60;
	    return String.format("%d:%02d", minutes, seconds % 60);
	}
	
	public static final boolean isHdPreferred(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("hd_preferred_checkbox", false);
	}
	
	/**
	 * With the HD setting off this returns true at once; otherwise it returns false while the
	 * application reports connected, and the mobile checkbox, default true, when not.
	 */
	public static final boolean isHdStreamingAllowed(final Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		boolean enabled = prefs.getBoolean("hd_enabled_checkbox", false);
		if (!enabled) {
			return true;
		}
		
		// The application context must be a DaaperApplication, or the cast throws
		// ClassCastException.
		boolean connected = ((DaaperApplication) context.getApplicationContext())
				.isConnected();
		if (connected) {
			return false;
		}
		
		return prefs.getBoolean("hd_mobile_checkbox", true);
	}
	
	/**
	 * Collects string parameters for an analytics event; int and boolean values become strings,
	 * and a repeated key replaces the earlier value.
	 */
	public static final class EventBuilder {
		String eventName;
		Map<String, String> params;
		
		public EventBuilder() {
			params = new HashMap<String, String>();
		}
		public EventBuilder(String name) {
			eventName = name;
			params = new HashMap<String, String>();
		}
		
		private EventBuilder putParam(String key, String value) {
			params.put(key, value);
			return this;
		}
		public final EventBuilder putParam(String key, int value) {
			return putParam(key, String.valueOf(value));
		}
		public final EventBuilder putParam(String key, boolean value) {
			return putParam(key, value ? "true" : "false");
		}
		
		public final void log() {
			// A null or empty name logs nothing, and an event with no parameters uses the simpler
			// logEvent overload.
			if (eventName == null || eventName.length() == 0) {
				return;
			}
			
			if (params.size() == 0)
				com.flurry.android.FlurryAgent.logEvent(eventName);
			else
				com.flurry.android.FlurryAgent.logEvent(eventName, params);
		}
	}

	/**
	 * Each file under path is keyed by the number after its last dot, so server.key.3 becomes key
	 * 3; the TreeMap orders versions ascending and a repeated version keeps the last file read.
	 */
	public static SortedMap<Long, PublicKey> loadPublicKeys(Context context, String path) {
		AssetManager manager = context.getResources().getAssets();
		SortedMap<Long, PublicKey> map = new TreeMap<Long, PublicKey>();
		try {
			for (String filename : manager.list(path)) {
				// A name with no dot is parsed whole, and a non-numeric suffix throws
				// NumberFormatException, which the catch below does not cover.
				long version = Long.parseLong(filename
						.substring(filename.lastIndexOf('.') + 1));
				InputStream in = manager.open(path + '/' + filename,
						AssetManager.ACCESS_BUFFER);
				PublicKey key = KeyLoader.readPublicKey(in);
				map.put(version, key);
				in.close();
			}
			return map;
		} catch (IOException | InvalidKeySpecException e) {
			e.printStackTrace();
			throw new IllegalStateException("server key error");
		}		
	}
	
	public static AlertDialog.Builder createDialogBuilder(Context context) {
		return new AlertDialog.Builder(context, R.style.DaaperDialogStyle);
	}
	
	/**
	 * The dialog is built and shown only when the controller calls the factory's create.
	 */
	public static DialogController<AlertDialog> lazyProgressDialog(
			Context context, String message)
	{
		return new DialogController<AlertDialog>(new ProgressDialogFactory(context, message));
	}
	
	public static final class ProgressDialogHolder {
		public AlertDialog dialog;
		public View view;
		
		public ProgressDialogHolder(AlertDialog dialog, View view) {
			this.dialog = dialog;
			this.view = view;
		}
		
		public final void setMessage(String message) {
			// Null or empty text, or a layout with no message view, leaves the current message as
			// it is.
			if (message == null || message.length() == 0)
				return;
			TextView textView = (TextView) this.view.findViewById(R.id.message);
			if (textView == null)
				return;
			textView.setText(message);
		}
	}
	
	public static ProgressDialogHolder showProgress(
			final Context context,
			final String title,
			final String message)
	{
		return showProgress(context, title, message, R.layout.daaper_progress_dialog_layout);
	}
	
	public static ProgressDialogHolder showProgress(
			final Context context,
			final String title,
			final String message,
			final int layoutRes) 
	{
		final AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
		builder.setTitle(title);
		// Inflating through the themed wrapper gives the custom layout the same style as the
		// dialog around it.
		ContextThemeWrapper wrapper =
				new ContextThemeWrapper(context, R.style.DaaperDialogStyle);
		LayoutInflater inflater =
				LayoutInflater.from(context).cloneInContext(wrapper);
		// The layout's root must be a FrameLayout holding a ProgressBar with id progress, or these
		// lines throw.
		FrameLayout dialogLayout =
				(FrameLayout) inflater.inflate(layoutRes, null, false);
		ProgressBar progress = (ProgressBar) dialogLayout.findViewById(R.id.progress);
		progress.setIndeterminate(true);
		builder.setView(dialogLayout);
		ProgressDialogHolder holder =
				new ProgressDialogHolder(builder.create(), dialogLayout);
		holder.setMessage(message);
		return holder;
	}
	
	public static AlertDialog 
	createWaitDialog(Context context, String message) 
	{
		// The message argument becomes the title and the fixed text Please wait... becomes the
		// body; the dialog is returned unshown.
		return DialogUtils.showProgress(context, message, "Please wait...").dialog;
	}

	public static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only menus whose class is named MenuBuilder are touched; the hidden setOptionalIconsVisible
	 * is called by reflection, a missing method is only logged, and any other reflection failure
	 * is rethrown unchecked.
	 */
	public static void enableOptionalIcons(Menu menu) {
		if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
			try {
				Method m = menu.getClass().getDeclaredMethod(
						"setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true); 
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static KeyValue<String, Integer> resolveTitle(ServerInfo server,
			boolean shortTitle) {
		/* Use the path unless a short title is wanted and a host is set */
		String host = server.host;
		boolean useHost = host == null || host.length() == 0 || !shortTitle;
		String name = useHost ? server.path : server.host;
		// The number follows the name: the path pairs with dbVersion, the host with port.
		int info = useHost ? server.dbVersion : server.port;
		return new KeyValue<String, Integer>(name, info);
	}
}
