/*
 * Base for data that refreshes itself in the background: needsUpdate decides from timestamps
 * whether a refresh is due, and update runs the subclass's performUpdate on a shared three-thread
 * pool. State changes and listener callbacks happen on the main thread because update reposts
 * itself there, and the worker posts its result back through a main-looper Handler. Only
 * lastUpdateDate is serialized; the other instance fields are transient and are reset or rebuilt
 * on deserialization.
 */
package com.zenberel.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Управление жизненым циклом данных, которые следует периодически обновлять
 */
public abstract class Updatable implements Serializable {

	public interface OnUpdateListener {
		void onUpdateStrated (final Updatable updatable);
		void onUpdateComplete(final Updatable updatable);
		void onUpdateFailed  (final Updatable updatable, final int errorCode);
	}

	/**
	 * performUpdate returns this value to signal success; any other value is treated as an error
	 * code and passed to onUpdateFailed.
	 */
	public static final int ERROR_NOT_SET = Integer.MIN_VALUE;

	// Минимальное время между попытками обновления, проверяется в updatable.needsUpdate()
	private static final long MIN_TIME_BETWEEN_UPDATED_MS = 15 * 1000l;

	private static final long serialVersionUID = 1l;

	// --- protected ---

	protected static Executor executor = Executors.newFixedThreadPool(3);
	protected static Handler handler = new Handler(Looper.getMainLooper());

	protected transient long lastUpdateAttemptDate;
	protected long lastUpdateDate;

	protected transient boolean updateInProgress;
	protected transient int lastUpdateError;

	protected transient WeakObserver<OnUpdateListener> updateObserver;

	abstract protected long getTimeBetweenUpdates();

	protected Updatable() {
		initializeTransientFields();
	}

	/**
	 * Deserialization does not run this class's constructor, so without this call the transient
	 * observer would stay null.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initializeTransientFields();
	}

	protected void initializeTransientFields() {
		updateObserver = new WeakObserver<OnUpdateListener>();
	}

	public long getLastUpdateDate() {
		return lastUpdateDate;
	}

	public boolean isUpdateInProgress() {
		return updateInProgress;
	}

	/**
	 * Example with getTimeBetweenUpdates() of 60 000 ms: last success 70 s ago and last attempt 20
	 * s ago gives true. With the attempt 10 s ago the result is false, because attempts are
	 * limited to one per 15 s even after failures.
	 */
	public boolean needsUpdate() {
		if (updateInProgress)
			return false;

		final long curTime = new Date().getTime();

		if (curTime - lastUpdateAttemptDate < getMinTimeBetweenUpdates())
			return false;

		if (curTime - lastUpdateDate > getTimeBetweenUpdates())
			return true;

		return false;
	}

	/**
	 * lastUpdateDate is set only by a successful update and survives serialization, so a restored
	 * object that held earlier data still reports a cache.
	 */
	public boolean hasCache() { return lastUpdateDate != 0; }

	public int getLastError() {
		return lastUpdateError;
	}

	public void update() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
			return;
		}

		// The flag is read and written only on the main thread, so it needs no synchronization; a
		// call made while the worker is running is ignored.
		if (updateInProgress)
			return;

		updateInProgress = true;
		lastUpdateAttemptDate = new Date().getTime();

		for (final OnUpdateListener updateListener : updateObserver.getListeners()) {
			updateListener.onUpdateStrated(this);
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final int error = performUpdate();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the main thread and sets the flag and error before notifying
							// listeners, so callbacks see the final state.
							updateInProgress = false;
							lastUpdateError = error;
							if (error == ERROR_NOT_SET) {
								lastUpdateDate = new Date().getTime();
								Log.v("Update complete " + Updatable.this.getClass().getSimpleName());
								for (final OnUpdateListener updateListener : updateObserver.getListeners()) {
									updateListener.onUpdateComplete(Updatable.this);
								}
							} else {
								Log.w("Cannot update " + Updatable.this.getClass().getSimpleName() + " " + lastUpdateError);
								for (final OnUpdateListener updateListener : updateObserver.getListeners()) {
									updateListener.onUpdateFailed(Updatable.this, error);
								}
							}
						}
					});
				} catch (final Exception ex) {
					// An exception from performUpdate is rethrown on the main thread, where it is
					// uncaught; no failure callback is sent.
					handler.post(new Runnable() {
						@Override
						public void run() {
							throw new RuntimeException(ex);
						}
					});
				}
			}
		});
	}

	abstract protected int performUpdate();

	public WeakObserver<OnUpdateListener> getUpdateObserver() {
		return updateObserver;
	}

	public void addOnUpdateListener(final OnUpdateListener updateListener) {
		updateObserver.addListener(updateListener);
	}

	public void removeOnUpdateListener(final OnUpdateListener updateListener) {
		updateObserver.removeListener(updateListener);
	}

	public long getMinTimeBetweenUpdates() {
		return MIN_TIME_BETWEEN_UPDATED_MS;
	}

}
