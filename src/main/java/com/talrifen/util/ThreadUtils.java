/*
 * Tracks two threads, the main UI thread and a platform thread with its own Looper, and routes
 * Runnables to them through Handlers kept in static fields. preparePlatformThread must run on the
 * chosen thread before the other platform methods are used. loopPlatformThread then blocks that
 * thread while it dispatches messages, until quitPlatformThread stops its Looper. The run-on
 * methods run a task at once when already on the target thread, and otherwise post it. UiTask lets
 * a delegate gate work that ends up on the UI thread.
 */
package com.talrifen.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
	protected ThreadUtils() {
	};

	private static final String LOG_TAG = "ThreadUtils";

	/**
	 * Bound at class load to the main Looper's thread; setUiThread can replace both this and
	 * uiHandler.
	 */
	public static Thread uiThread = Looper.getMainLooper().getThread();
	public static Handler uiHandler = new Handler(Looper.getMainLooper());

	public static Thread platformThread = null;
	public static Handler platformHandler = null;

	public static Thread getPlatformThread() {
		return platformThread;
	}

	public static Thread getUiThread() {
		return uiThread;
	}

	/**
	 * Requires preparePlatformThread to have run first, since platformThread stays null until
	 * then.
	 */
	public static boolean isPlatformThread() {
		return (Thread.currentThread().getId() == getPlatformThread().getId());
	}

	public static boolean isUiThread() {
		return (Thread.currentThread().getId() == getUiThread().getId());
	}

	public static void loopPlatformThread() {
		platformHandler.getLooper();
		// Looper.loop() does not return until the current thread's Looper is quit.
		Looper.loop();
	}

	public static void postToPlatformThread(Runnable r) {
		// Before preparePlatformThread has set the platform thread, the task is not posted and is
		// silently dropped.
		if (platformThread != null) {
			platformHandler.post(r);
		}

	}

	public static void postToPlatformThread(Runnable r, long delayMillis) {
		platformHandler.postDelayed(r, delayMillis);
	}

	public static void postToUiThread(Runnable r) {
		uiHandler.post(r);
	}

	public static void postToUiThread(Runnable r, long delayMillis) {
		uiHandler.postDelayed(r, delayMillis);
	}

	public static void preparePlatformThread() {
		Looper looper = Looper.myLooper();

		// Reuses the thread's existing Looper and prepares one only when there is none, because
		// calling Looper.prepare twice on one thread throws.
		if (looper == null) {
			Looper.prepare();
			looper = Looper.myLooper();
		}

		platformThread = Thread.currentThread();
		platformHandler = new Handler(looper);
	}

	public static void quitPlatformThread() {
		Looper looper = platformHandler.getLooper();

		// quitSafely exists only from API 18; older releases fall back to quit, which drops all
		// pending messages instead of finishing those already due.
		if (Build.VERSION.SDK_INT < 18) {
			looper.quit();
		} else {
			looper.quitSafely();
		}
	}

	public static void runOnPlatformThread(Runnable r) {
		if (isPlatformThread()) {
			r.run();
		} else {
			postToPlatformThread(r);
		}
	}

	public static void runOnUiThread(Runnable r) {
		if (isUiThread()) {
			r.run();
		} else {
			postToUiThread(r);
		}
	}

	public static void setUiThread(Thread thread, Handler handler) {
		uiThread 	= thread;
		uiHandler 	= handler;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static class UiTask implements Runnable {
		protected UiTaskDelegate delegate;

		/**
		 * begin decides whether the task runs, and end is called in every case, even when begin
		 * throws. When the caller is off the UI thread the run is only posted, so end is called
		 * before the delegate's excute.
		 */
		public void excute() throws UiTaskException {
			try {
				if (delegate.begin(this)) {
					runOnUiThread(this);
				}
			} catch (Exception e) {
				throw new UiTaskException(e);
			} finally {
				delegate.end(this);
			}
		}

		public UiTaskDelegate getDelegate() {
			return delegate;
		}

		/**
		 * Delegate errors are logged here rather than rethrown, because Runnable.run cannot throw
		 * checked exceptions.
		 */
		public void run() {
			if (delegate != null) {
				try {
					delegate.excute(this);
				} catch (UiTaskException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "UiTask excute error", e);
				}
			}
		}

		public void setDelegate(UiTaskDelegate delegate) {
			this.delegate = delegate;
		}

	}

	public static class UiTaskException extends Exception {
		public UiTaskException() {
			super();
		}

		public UiTaskException(String detailMessage) {
			super(detailMessage);
		}

		public UiTaskException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public UiTaskException(Throwable throwable) {
			super(throwable);
		}

	}

	public interface UiTaskDelegate {
		public boolean begin(UiTask task) throws UiTaskException;

		public void excute(UiTask task) throws UiTaskException;

		public boolean end(UiTask task) throws UiTaskException;

	}

}
