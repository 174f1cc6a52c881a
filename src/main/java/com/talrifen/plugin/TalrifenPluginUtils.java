/*
 * Runs view operations against plugin views, either on the calling thread or handed to the UI
 * thread. Direct overloads null-check the view and call it. Name overloads fetch the view from the
 * TalrifenPluginManager singleton and delegate. Off the UI thread, the isUiThread overloads wrap
 * the request in a PluginTask and post it with ThreadUtils.runOnUiThread. Unless isNoWait is set,
 * they then block on the task's ConditionVariable, which run() opens, and read the result back
 * from the task's fields. Errors raised inside a posted task are printed, not rethrown, so the
 * caller sees only the default result.
 */
package com.talrifen.plugin;

import android.graphics.Rect;
import android.os.ConditionVariable;

import com.talrifen.util.ImageDescription;
import com.talrifen.util.ThreadUtils;

/**
 * Static entry points for driving a plugin view, addressed either by object or by the name
 * registered with TalrifenPluginManager. Overloads without isUiThread run on the caller's thread.
 * The others can hand the work to the UI thread as a PluginTask.
 */
public class TalrifenPluginUtils
{
	private static final String LOG_TAG = new String("TalrifenPluginUtils");

	protected TalrifenPluginUtils()
	{
	}

	/**
	 * Passes straight through with no null check, so a null plugin raises NullPointerException
	 * rather than TalrifenPluginException; there is also no UI-thread variant.
	 */
	public static void beginBitmapDrawing(TalrifenPluginView plugin) throws TalrifenPluginException
	{
		plugin.beginBitmapDrawing();
	}

	/**
	 * Runs on the calling thread and throws when plugin is null. Any TalrifenPluginException from
	 * the view reaches the caller unchanged.
	 */
	public static String callMethod(TalrifenPluginView plugin, String methodName, String parameters) throws TalrifenPluginException
	{
		String outputString = null;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		outputString = plugin.callMethod(methodName, parameters);

		return outputString;
	}

	/**
	 * Always waits for the result, because isNoWait is fixed to false.
	 */
	public static String callMethod(TalrifenPluginView plugin, String methodName, String parameters, boolean isUiThread) throws TalrifenPluginException
	{
		return callMethod(plugin, methodName, parameters, isUiThread, false);
	}

	/**
	 * The result is returned only when the caller either runs the call directly or waits for it.
	 * With isNoWait on a background thread the method returns null immediately, and the posted
	 * call's output is discarded.
	 */
	public static String callMethod(TalrifenPluginView plugin, String methodName, String parameters, boolean isUithread, boolean isNoWait) throws TalrifenPluginException
	{
		String outputString = null;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		// Posting happens only when both conditions hold. For example, isUithread=true on a worker
		// thread posts, but isUithread=true on the UI thread calls the view directly, which avoids
		// waiting on a task that could only run after this method returns.
		if (isUithread && !ThreadUtils.isUiThread()) {
			PluginTask plugintask = new PluginTask(plugin, TaskType.CALL_METHOD, methodName, parameters);

			if (isNoWait || ThreadUtils.isUiThread()) {
				// posted without blocking, so there is no result to return
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					// begin() must close the lock before the task is posted. If the order were
					// swapped, run() could open the lock first, and the following close would
					// leave end() blocked.
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					// Unlike every other waiting path here, this calls end() with no timeout, so
					// the caller blocks until the UI thread has run the task. Running it in
					// finally means the wait still happens if posting throws.
					plugintask.end();
				}
				// Holds the view's return value, or null if the view threw, because run() swallows
				// the exception.
				outputString = plugintask.getOutputString();
			}
		} else {
			outputString = callMethod(plugin, methodName, parameters);
		}

		return outputString;
	}

	/**
	 * Resolves the name through the manager on the calling thread. An unknown name, for example
	 * "map", throws with the message "Plugin(map) not found."
	 */
	public static String callMethod(String plugin_name, String methodName, String parameters) throws TalrifenPluginException
	{
		String outputString = null;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}

		outputString = callMethod(plugin, methodName, parameters);
		return outputString;
	}

	public static String callMethod(String plugin_name, String methodName, String parameters, boolean isUiThread) throws TalrifenPluginException
	{
		return callMethod(plugin_name, methodName, parameters, isUiThread, false);
	}

	/**
	 * The name lookup always happens on the calling thread; only the view call itself may be moved
	 * to the UI thread.
	 */
	public static String callMethod(String plugin_name, String methodName, String parameters, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		String outputString = null;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		outputString = callMethod(plugin, methodName, parameters, isUiThread, isNoWait);

		return outputString;
	}

	/**
	 * Like beginBitmapDrawing, this has no null guard and no UI-thread variant.
	 */
	public static void endBitmapDrawing(TalrifenPluginView plugin) throws TalrifenPluginException
	{
		plugin.endBitmapDrawing();
	}

	public static ImageDescription getBitmap(TalrifenPluginView plugin) throws TalrifenPluginException
	{
		ImageDescription image = null;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		image = plugin.getBitmap();
		return image;
	}

	/**
	 * Has no isNoWait form, so a background caller always waits, bounded by defaultTimeout.
	 */
	public static ImageDescription getBitmap(TalrifenPluginView plugin, boolean isUiThread) throws TalrifenPluginException
	{
		ImageDescription image = null;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			PluginTask plugintask = new PluginTask(plugin, TaskType.GET_BITMAP);

			if (ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					// Waits at most defaultTimeout milliseconds, which is one second. If the UI
					// thread has not finished by then, the method carries on and the image read
					// next is still null.
					plugintask.end(defaultTimeout);
				}
			}
			// The image is read from the task after the wait; null means a timeout, a thrown
			// exception, or a view that returned null.
			image = plugintask.getImage();
		} else {
			image = getBitmap(plugin);
		}

		return image;
	}

	public static ImageDescription getBitmap(String plugin_name) throws TalrifenPluginException
	{
		ImageDescription image = null;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}

		image = getBitmap(plugin);
		return image;
	}

	public static ImageDescription getBitmap(String plugin_name, boolean isUiThread) throws TalrifenPluginException
	{
		ImageDescription image = null;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		image = getBitmap(plugin, isUiThread);

		return image;
	}

	public static String getProperty(TalrifenPluginView plugin, String name) throws TalrifenPluginException
	{
		String outputString = null;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		outputString = plugin.getProperty(name);

		return outputString;
	}

	/**
	 * Same wait-then-read pattern as getBitmap. A timeout or a swallowed exception both yield
	 * null.
	 */
	public static String getProperty(TalrifenPluginView plugin, String name, boolean isUiThread) throws TalrifenPluginException
	{
		String outputString = null;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			PluginTask plugintask = new PluginTask(plugin, TaskType.GET_PROPERTY, name);

			if (ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
			// outputString is written by run() on the UI thread and read here after end(), so the
			// value is seen only if run() finished within the timeout.
			outputString = plugintask.getOutputString();
		} else {
			outputString = getProperty(plugin, name);
		}

		return outputString;
	}

	public static String getProperty(String plugin_name, String name) throws TalrifenPluginException
	{
		String outputString = null;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}

		outputString = getProperty(plugin, name);
		return outputString;
	}

	public static String getProperty(String plugin_name, String name, boolean isUiThread) throws TalrifenPluginException
	{
		String outputString = null;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		outputString = getProperty(plugin, name, isUiThread);

		return outputString;
	}

	public static void hideView(TalrifenPluginView plugin) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		plugin.hide();
	}

	/**
	 * Always waits, because isNoWait is fixed to false.
	 */
	public static void hideView(TalrifenPluginView plugin, boolean isUiThread) throws TalrifenPluginException
	{
		hideView(plugin, isUiThread, false);
	}

	/**
	 * No result comes back, so waiting only guarantees that the view has been hidden before
	 * return, for at most one second.
	 */
	public static void hideView(TalrifenPluginView plugin, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			PluginTask plugintask = new PluginTask(plugin, TaskType.HIDE);

			if (isNoWait || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
		} else {
			hideView(plugin);
		}
	}

	/**
	 * Returns void and drops the boolean produced by the three-argument name overload, so it only
	 * triggers the check.
	 */
	public static void isVisible(String plugin_name, boolean isUiThread) throws TalrifenPluginException
	{
		isVisible(plugin_name, isUiThread, false);
	}

	/**
	 * The plain getter that PluginTask.run() calls for IS_VISIBLE on the UI thread.
	 */
	public static boolean isVisible(TalrifenPluginView plugin) throws TalrifenPluginException
	{
		boolean result = false;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		result = plugin.isVisible();

		return result;
	}

	public static boolean isVisible(TalrifenPluginView plugin, boolean isUiThread) throws TalrifenPluginException
	{
		return isVisible(plugin, isUiThread, false);
	}

	/**
	 * With isNoWait on a background thread, this returns false right away, without waiting for the
	 * posted check.
	 */
	public static boolean isVisible(TalrifenPluginView plugin, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		boolean result = false;

		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			PluginTask plugintask = new PluginTask(plugin, TaskType.IS_VISIBLE);

			if (isNoWait || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
			// The task's visible field starts false and is overwritten by run(). A timeout or an
			// exception therefore reads as not visible.
			result = plugintask.isVisible();
		} else {
			result = isVisible(plugin);
		}

		return result;
	}

	/**
	 * Resolves the view by name, then checks it on the calling thread.
	 */
	public static boolean isVisible(String plugin_name) throws TalrifenPluginException
	{
		boolean result = false;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}

		result = isVisible(plugin);

		return result;
	}

	public static boolean isVisible(String plugin_name, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		boolean result = false;

		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}

		result = isVisible(plugin, isUiThread, isNoWait);

		return result;
	}

	/**
	 * A direct call on the current thread, reached also from PluginTask.run() for SET_ENABLE.
	 */
	public static void setEnable(TalrifenPluginView plugin, boolean enable) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		plugin.setEnable(enable);
	}

	public static void setEnable(TalrifenPluginView plugin, boolean enable, boolean isUiThread) throws TalrifenPluginException
	{
		setEnable(plugin, enable, isUiThread, false);
	}

	/**
	 * Same dispatch as setVisible, but the flag travels in the task's enable field.
	 */
	public static void setEnable(TalrifenPluginView plugin, boolean enable, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			// The two-boolean constructor takes (visible, enable); here visible is filled with
			// true only to reach the enable slot, and run() reads only enable for SET_ENABLE.
			PluginTask plugintask = new PluginTask(plugin, TaskType.SET_ENABLE, true, enable);

			if (isNoWait || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
		} else {
			setEnable(plugin, enable);
		}
	}

	public static void setProperty(TalrifenPluginView plugin, String name, String value) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		plugin.setProperty(name, value);
	}

	public static void setProperty(TalrifenPluginView plugin, String name, String value, boolean isUiThread) throws TalrifenPluginException
	{
		setProperty(plugin, name, value, isUiThread, false);
	}

	/**
	 * Waiting makes sure that the property is set before return, bounded by defaultTimeout; a
	 * failure in the view is printed on the UI thread and not reported here.
	 */
	public static void setProperty(TalrifenPluginView plugin, String name, String value, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			// name and value go into the task's name and inputString fields, which run() passes to
			// the direct setProperty.
			PluginTask plugintask = new PluginTask(plugin, TaskType.SET_PROPERTY, name, value);

			if (isNoWait || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
		} else {
			setProperty(plugin, name, value);
		}
	}

	/**
	 * Resolves the view by name, then sets the property on the calling thread.
	 */
	public static void setProperty(String plugin_name, String name, String value) throws TalrifenPluginException
	{
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		setProperty(plugin, name, value);
	}

	public static void setProperty(String plugin_name, String name, String value, boolean isUiThread) throws TalrifenPluginException
	{
		setProperty(plugin_name, name, value, isUiThread, false);
	}

	public static void setProperty(String plugin_name, String name, String value, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		setProperty(plugin, name, value, isUiThread, isNoWait);
	}

	/**
	 * The direct form, which PluginTask.run() calls for SET_VISIBLE.
	 */
	public static void setVisible(TalrifenPluginView plugin, boolean visible) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		plugin.setVisible(visible);
	}

	public static void setVisible(TalrifenPluginView plugin, boolean visible, boolean isUiThread) throws TalrifenPluginException
	{
		setVisible(plugin, visible, isUiThread, false);
	}

	/**
	 * The flag is carried into the task's visible field, which doubles as the IS_VISIBLE output.
	 */
	public static void setVisible(TalrifenPluginView plugin, boolean visible, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			// The second boolean, enable, is filled with true and ignored by run() for
			// SET_VISIBLE.
			PluginTask plugintask = new PluginTask(plugin, TaskType.SET_VISIBLE, visible, true);

			if (isNoWait || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
		} else {
			setVisible(plugin, visible);
		}
	}

	public static void setVisible(String plugin_name, boolean visible) throws TalrifenPluginException
	{
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		setVisible(plugin, visible);
	}

	public static void setVisible(String plugin_name, boolean visible, boolean isUiThread) throws TalrifenPluginException
	{
		setVisible(plugin_name, visible, isUiThread, false);
	}

	public static void setVisible(String plugin_name, boolean visible, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		setVisible(plugin, visible, isUiThread, isNoWait);
	}

	/**
	 * The direct form, which PluginTask.run() calls for SHOW.
	 */
	public static void showView(TalrifenPluginView plugin) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		plugin.show();
	}

	public static void showView(TalrifenPluginView plugin, boolean isUiThread) throws TalrifenPluginException
	{
		showView(plugin, isUiThread, false);
	}

	/**
	 * Mirrors hideView, with TaskType.SHOW.
	 */
	public static void showView(TalrifenPluginView plugin, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			PluginTask plugintask = new PluginTask(plugin, TaskType.SHOW);

			if (isNoWait || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
		} else {
			showView(plugin);
		}
	}

	/**
	 * The direct form, which PluginTask.run() calls for UPDATE_POSITION.
	 */
	public static void updatePosition(TalrifenPluginView plugin) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		plugin.updatePosition();
	}

	public static void updatePosition(TalrifenPluginView plugin, boolean isUiThread) throws TalrifenPluginException
	{
		updatePosition(plugin, isUiThread, false);
	}

	/**
	 * Mirrors hideView, with TaskType.UPDATE_POSITION.
	 */
	public static void updatePosition(TalrifenPluginView plugin, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin object is null");
		}

		if (isUiThread && !ThreadUtils.isUiThread()) {
			PluginTask plugintask = new PluginTask(plugin, TaskType.UPDATE_POSITION);

			if (isNoWait || ThreadUtils.isUiThread()) {
				ThreadUtils.runOnUiThread(plugintask);
			} else {
				try {
					plugintask.begin();
					ThreadUtils.runOnUiThread(plugintask);
				}
				finally {
					plugintask.end(defaultTimeout);
				}
			}
		} else {
			updatePosition(plugin);
		}
	}

	public static void updatePosition(String plugin_name) throws TalrifenPluginException
	{
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		updatePosition(plugin);
	}

	public static void updatePosition(String plugin_name, boolean isUiThread) throws TalrifenPluginException
	{
		updatePosition(plugin_name, isUiThread, false);
	}

	/**
	 * The lookup is done on the calling thread; dispatch is left to the view overload.
	 */
	public static void updatePosition(String plugin_name, boolean isUiThread, boolean isNoWait) throws TalrifenPluginException
	{
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(plugin_name);
		if (null == plugin) {
			throw new TalrifenPluginException("Plugin(" + plugin_name + ") not found.");
		}
		updatePosition(plugin, isUiThread, isNoWait);
	}

	/**
	 * A single-use carrier that holds one request's inputs and its output. The posting thread
	 * writes the inputs before posting, run() fills the output on the UI thread, and the poster
	 * reads it after end() returns.
	 */
	protected static class PluginTask implements Runnable
	{
		/**
		 * Picks the branch in run(); it is set once by each constructor.
		 */
		private TaskType type;
		private TalrifenPluginView pluginView;

		private String name;
		private String inputString;
		private String outputString;
		/**
		 * Serves as input for SET_VISIBLE and as output for IS_VISIBLE.
		 */
		private boolean visible;
		private boolean enable;

		/**
		 * Set only by the Rect constructor and returned by getRect(); run() never reads it.
		 */
		private Rect rect;
		private ImageDescription image;

		/**
		 * Stays null unless begin() is called, so posts without waiting create no lock, and run()
		 * then skips opening it.
		 */
		private ConditionVariable lock;

		public PluginTask(TalrifenPluginView pluginView, TaskType type)
		{
			this.pluginView = pluginView;
			this.type = type;
		}

		public PluginTask(TalrifenPluginView pluginView, TaskType type, Rect rect)
		{
			this.pluginView = pluginView;
			this.type = type;
			this.rect = rect;
		}

		public PluginTask(TalrifenPluginView pluginView, TaskType type, String name)
		{
			this.pluginView = pluginView;
			this.type = type;
			this.name = name;
		}

		public PluginTask(TalrifenPluginView pluginView, TaskType type, String name, String inputString)
		{
			this.pluginView = pluginView;
			this.type = type;
			this.name = name;
			this.inputString = inputString;
		}

		/**
		 * Used for SET_VISIBLE and SET_ENABLE; each branch in run() reads only one of the two
		 * flags.
		 */
		public PluginTask(TalrifenPluginView pluginView, TaskType type, boolean visible, boolean enable)
		{
			this.pluginView = pluginView;
			this.type = type;
			this.visible = visible;
			this.enable = enable;
		}

		/**
		 * Must be called before the task is posted. It creates the lock if needed and closes it,
		 * so that a later end() blocks until run() opens it.
		 */
		public void begin()
		{
			if (null == lock) {
				lock = new ConditionVariable();
			}
			lock.close();
		}

		/**
		 * Blocks until run() opens the lock, with no limit. If begin() was never called, it
		 * returns at once.
		 */
		public void end()
		{
			if (null != lock) {
				lock.block();
			}
		}

		/**
		 * The timeout is in milliseconds. When it expires, the method returns even though run()
		 * may still be pending or running, so the result fields may not be set yet.
		 */
		public void end(long timeout)
		{
			if (null != lock) {
				lock.block(timeout);
			}
		}

		/**
		 * The GET_BITMAP output, which stays null until run() stores the view's image.
		 */
		protected ImageDescription getImage()
		{
			return image;
		}

		public String getOutputString()
		{
			return outputString;
		}

		public Rect getRect()
		{
			return rect;
		}

		/**
		 * Returns the SET_VISIBLE input or, after IS_VISIBLE has run, the view's answer.
		 */
		public boolean isVisible()
		{
			return visible;
		}

		/**
		 * Calls the direct, caller-thread overloads, so it never posts again. Only
		 * TalrifenPluginException is caught and printed. The lock is opened in every case, so a
		 * waiting caller is always released.
		 */
		public void run()
		{
			try {
				switch(type){
					case GET_PROPERTY:
						// name holds the property name, or, for CALL_METHOD, the method name.
						outputString = TalrifenPluginUtils.getProperty(pluginView, name);
						break;
					case SET_PROPERTY:
						TalrifenPluginUtils.setProperty(pluginView, name, inputString);
						break;
					case CALL_METHOD:
						outputString = TalrifenPluginUtils.callMethod(pluginView, name, inputString);
						break;
					case HIDE:
						TalrifenPluginUtils.hideView(pluginView);
						break;
					case SHOW:
						TalrifenPluginUtils.showView(pluginView);
						break;
					case IS_VISIBLE:
						visible = TalrifenPluginUtils.isVisible(pluginView);
						break;
					case SET_VISIBLE:
						TalrifenPluginUtils.setVisible(pluginView, visible);
						break;
					case SET_ENABLE:
						TalrifenPluginUtils.setEnable(pluginView, enable);
						break;
					case UPDATE_POSITION:
						TalrifenPluginUtils.updatePosition(pluginView);
						break;
					case GET_BITMAP:
						image = TalrifenPluginUtils.getBitmap(pluginView);
						break;
				}
			} catch (TalrifenPluginException e) {
				// Only the stack trace is kept; the output fields keep their defaults, which is
				// how the waiting caller ends up with null or false.
				e.printStackTrace();
			} finally {
				// The check is needed because tasks posted without waiting never get a lock from
				// begin().
				if (null != lock) {
					lock.open();
				}
			}
		}
	}

	public enum TaskType
	{
		/**
		 * run() dispatches on these constants by name, so a new constant needs its own case there.
		 */
		GET_PROPERTY, SET_PROPERTY, CALL_METHOD, HIDE, SHOW, IS_VISIBLE, SET_VISIBLE, SET_ENABLE, UPDATE_POSITION, GET_BITMAP;
	}

	/**
	 * Wait limit in milliseconds for ConditionVariable.block(long), used by every waiting path
	 * except the callMethod path, which blocks without limit.
	 */
	private static final long defaultTimeout = 1000;
}
