package net.evvivo.task;

import android.util.Log;

import net.evvivo.lib.android.TypeToken;

/**
 * Adds progress values and a wheel flag, stored under keys derived from baseKey.
 */
public class ProgressTask<Params, Progress, Result> extends
		LockedTask<Params, Progress, Result> {
	private static final String TAG = ProgressTask.class.getSimpleName();
	public boolean showWheel;

	public ProgressTask(final DataStoreApi lockManager, final String baseKey,
			final TypeToken<Result> resultType, final TypeToken<Progress[]> progressType) {
		super(lockManager, baseKey, resultType, progressType);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The wheel flag is written only when showWheel is false. It is set true here and false
		// again in onPostExecute or onCancelled.
		putWheelFlag(true);
	}

	@Override
	protected void onPostExecute(Result result) {
		Log.d(TAG, "onPostExecute: " + result);
		// The wheel flag is reset before super releases the lock and runs completionListener.
		putWheelFlag(false);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled(Result result) {
		// A cancelled task puts its wheel flag down as a finished one does.
		putWheelFlag(false);
		super.onCancelled(result);
	}

	/** Writes the wheel flag, only when showWheel is false. */
	private void putWheelFlag(final boolean shown) {
		if (!showWheel) {
			String wheelKey = progressWheelKey(baseKey);
			lockManager.put(wheelKey, flagType, shown);
			lockManager.notifyKeep(wheelKey);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		super.onProgressUpdate(values);
		String key = progressKey(baseKey);
		// Progress is stored only when a progressType was given. The three-argument LockedTask
		// constructor leaves it null.
		if (progressType != null) {
			lockManager.put(key, progressType, values);
			lockManager.notifyKeep(key);
		}
	}

	@Override
	@SafeVarargs
	public final LockedTask<Params, Progress, Result> executeLocked(
			Params... params) {
		return executeWithProgress(params);
	}

	@SafeVarargs
	public final ProgressTask<Params, Progress, Result> executeWithProgress(
			Params... params) {
		// Null when the lock is already held. Otherwise the cast holds because execute returns
		// this task.
		return (ProgressTask<Params, Progress, Result>) super
				.executeLocked(params);
	}

	public static String progressKey(String key) {
		// For example, "inventory" gives "inventoryProgress", and progressWheelKey gives
		// "inventoryProgressWheel".
		return key + "Progress";
	}

	public static String progressWheelKey(String key) {
		return key + "ProgressWheel";
	}
}
