/*
 * Runs an AsyncTask so that at most one task per base key is started, marked by a Boolean flag
 * stored in a DataStoreApi under the base key plus "Lock". executeLocked stores the flag and
 * starts the task, or returns null while the flag exists. The worker runs in doInBackground. When
 * it finishes, the result listener runs, then the result is stored and kept under the base key
 * unless retainLock is set, then the flag is removed and the completion listener runs. Cancelling
 * removes the flag without storing a result.
 */
package net.evvivo.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;

public class LockedTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	final DataStoreApi lockManager;
	final String baseKey;
	private final TypeToken<Result> resultType;
	final TypeToken<Progress[]> progressType;
	public Worker<Params, Progress, Result> worker;
	TypeToken<Boolean> flagType = TypeInterner
			.intern(new TypeToken<Boolean>() {
			});
	public boolean retainLock;
	public StartCallback preExecuteListener;
	public ResultCallback<Result> resultListener;
	public Completion completionListener;

	public interface StartCallback {
		public void onStart();
	}

	public interface ResultCallback<Result> {
		public void onResult(Result result);
	}

	public interface Completion {
		public void complete();
	}

	public interface Worker<Params, Progress, Result> {
		/**
		 * Pseudo AsyncTask.doInBackground(Params...)
		 */
		public Result work(ProgressPublisher<Progress> publisher,
				Params... params);
	}

	private final class PublishProgress implements
			ProgressPublisher<Progress> {

		@SafeVarargs
		@Override
		public final void publish(Progress... values) {
			publishProgress(values);
		}

	}

	public LockedTask(final DataStoreApi lockManager, final String baseKey,
			final TypeToken<Result> resultType, final TypeToken<Progress[]> progressType) {
		this.lockManager = lockManager;
		this.baseKey = baseKey;
		this.resultType = resultType;
		this.progressType = progressType;
	}

	public LockedTask(final DataStoreApi lockManager, final String baseKey,
			final TypeToken<Result> resultType) {
		this(lockManager, baseKey, resultType, null);
	}

	@Override
	protected void onPreExecute() {
		if (preExecuteListener != null) {
			preExecuteListener.onStart();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (resultListener != null) {
			resultListener.onResult(result);
		}
		// The flag is removed after the result is stored, so the completion listener can already
		// start a new task for this key.
		if (retainLock == false) {
			lockManager.put(baseKey, resultType, result);
			lockManager.notifyKeep(baseKey);
		}
		lockManager.remove(lockKey(baseKey));
		if (completionListener != null) {
			completionListener.complete();
		}
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
	}

	@Override
	protected Result doInBackground(Params... params) {
		// Yields null without calling the worker when none is set or the task is already
		// cancelled; the worker reports progress through PublishProgress.
		return worker != null && !isCancelled() ? worker.work(
				new PublishProgress(), params) : null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCancelled(Result result) {
		// Not handed on to AsyncTask's, which would call onCancelled() and release a second time.
		// Cancelling releases the lock but stores no result under baseKey.
		lockManager.remove(lockKey(baseKey));
		if (completionListener != null) {
			completionListener.complete();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		lockManager.remove(lockKey(baseKey));
		if (completionListener != null) {
			completionListener.complete();
		}
	}

	public LockedTask<Params, Progress, Result> executeLocked(
			Params... params) {
		// A stored lock flag means another task under this base key has not finished, so nothing
		// starts.
		if (lockManager.hasValue(lockKey(baseKey))) {
			return null;
		} else {
			lockManager.put(lockKey(baseKey), flagType, true);

			return (LockedTask<Params, Progress, Result>) execute(params);
		}
	}

	/**
	 * For example, base key "sync" gives lock key "syncLock".
	 */
	public static String lockKey(String key) {
		return key + "Lock";
	}
}
