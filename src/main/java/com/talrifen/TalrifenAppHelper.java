/*
 * Singleton bridge between an Android app and a native platform library, loaded when the class
 * initializes. The first createInstance call builds the Java-side managers, registers the calling
 * thread as the UI thread and hands class objects, the application context and the asset manager
 * to native code. The lifecycle runs in order: initializeApplication starts the platform,
 * onStarted pushes configuration into native code, onInitialized marks the helper ready and
 * notifies listeners, loadApplication and callScript then run the app, and destroy releases and
 * shuts down the platform. The started, initialized and destroyed flags guard each step, and
 * mainThread picks whether native work runs on the caller's thread or on the platform thread.
 */
package com.talrifen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrifen.common.AlertManager;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadTask;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.notification.TalrifenNotificationException;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.JavaScriptInterface;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.ConnectionDetector;
import com.talrifen.util.Constant;
import com.talrifen.util.NetworkUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.util.Version;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenWindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Single shared instance, created lazily through createInstance or getInstance(Context) and
 * reached afterwards through getInstance().
 */
public class TalrifenAppHelper {

	/**
	 * Null until the first createInstance or getInstance(Context), so getInstance() returns null
	 * before that.
	 */
	private static TalrifenAppHelper INSTANCE = null;
	/**
	 * Set through setMainActivity; setOrientation and execBrowser do nothing while it is null.
	 */
	private TalrifenActivity mainActivity;
	private TalrifenUpdatorActivity updatorActivity;

	/**
	 * Set only by onStarted and cleared by onDestroyed; destroy refuses to run until it is true.
	 */
	private boolean started = false;
	/**
	 * Set only by onInitialized and cleared by onDestroyed; loadApplication and callScript require
	 * it, and initializeApplication refuses to run once it is set.
	 */
	private boolean initialized = false;
	/**
	 * Set by onDestroyed; once true, every lifecycle entry point throws IllegalStateException.
	 */
	private boolean destroyed = false;

	private Context context;
	private List<ApplicationListener> applicationListeners;

	private static final String LOG_TAG = new String("NXAppHelper");
	/**
	 * When true, native calls run directly on the calling thread and onStarted follows
	 * nativeStartupPlatform at once; when false, loading and release are handed to
	 * ThreadUtils.runOnPlatformThread.
	 */
	private static boolean mainThread = false;

	/**
	 * Callbacks registered with addApplicationListener; both methods are delivered through
	 * ThreadUtils.runOnUiThread.
	 */
	public static interface ApplicationListener {

		public void onInitialized();

		public void onError(int code);
	}

	static {
		// Loaded in the static initializer so the library is present before any native method of
		// this class is called.
		System.loadLibrary("talrifen17");
	}

	/**
	 * Private so instances come only from the synchronized factories; receives the application
	 * context from them.
	 */
	private TalrifenAppHelper(Context context) {
		this.context = context;
		this.applicationListeners = new ArrayList<ApplicationListener>();

		// A permit-all thread policy lets this thread do disk and network work without StrictMode
		// penalties, and the default VM policy builder sets no VM checks.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		// new Handler() binds to the current thread's Looper and throws if there is none, so the
		// first factory call must come from a Looper thread; that thread is what ThreadUtils is
		// given as the UI thread.
		ThreadUtils.setUiThread(Thread.currentThread(), new Handler());

		TalrifenResourceManager.createInstance(context);
		TalrifenUpdateManager.createInstance(context);
		TalrifenPluginManager.createInstance(context);
		TalrifenWindowManager.createInstance();
		SystemManager.createInstance(context);
		TimerManager.createInstance();
		ResourceUtils.createInstance(context);
		TalrifenPermissionManager.createInstance(context);

		FileDownload.createInstance(context);
		FileUpload.createInstance(context);

		AlertManager.createInstance();

		// initialize jni helper
		nativeSetupJNIHelper(TalrifenAppHelper.class, TalrifenActivity.class, TalrifenLayout.class, Context.class, this.context);

		AssetManager asset = context.getResources().getAssets();
		nativeSetupAssetManager(asset);
	}

	/**
	 * Stores the application context instead of the one passed in, so the singleton keeps no
	 * reference to an activity; later calls ignore their argument and return the existing
	 * instance.
	 */
	public static synchronized TalrifenAppHelper createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenAppHelper(context.getApplicationContext());
		}
		return INSTANCE;
	}

	public static synchronized TalrifenAppHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Same lazy creation as createInstance, with a block on the class lock in place of a
	 * synchronized method; both lock TalrifenAppHelper.class, so the two cannot create two
	 * instances.
	 */
	public static TalrifenAppHelper getInstance(Context context) {
		synchronized (TalrifenAppHelper.class)    // synchronized SingleTon Code
		{
			if (INSTANCE == null) {
				INSTANCE = new TalrifenAppHelper(context.getApplicationContext());
			}
		}
		return INSTANCE;
	}

	/**
	 * Finishes the activity, then clears the field, which also passes null to native code through
	 * setMainActivity.
	 */
	private void activityFinish() {
		mainActivity.finish();
		setMainActivity(null);
	}

	/**
	 * Runs from onStarted; pushes update type, license domain and parameter string into native
	 * code in that order, with nativeInitializeApplication last.
	 */
	private synchronized void initializeApplication_internal() {
		TalrifenResourceManager nRM = TalrifenResourceManager.getInstance();

		if (nRM.getConfig().enableNotification()) {
			// A notification startup failure is logged and skipped, so initialization goes on
			// without notifications.
			try {
				TalrifenNotificationManager.getInstance(context).startup();
			} catch (TalrifenNotificationException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "TalrifenNotificationManager initialize error",e);
			}
		}
		nativeSetDeployUpdateType(TalrifenUpdateManager.getInstance().getUpdateType());
		// The startup URL is what native code receives as the license domain.
		nativeSetLicenseDomainURL(TalrifenResourceManager.getInstance().getStartupURL());
		nativeInitializeApplication(TalrifenResourceManager.getInstance().getParameterString());
	}

	private boolean getAccessbilityStatus() {
		return SystemManager.getAccessbilityStatus();
	}

	private int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	private String getCachePath() {
		return getContext().getCacheDir().getPath();
	}

	private String getCountry() {
		Configuration curr_config = context.getResources().getConfiguration();
		return curr_config.locale.getCountry();
	}

	/**
	 * Reloads the bootstrap data, then returns a one-element array holding the font resource path
	 * under the app path, or null when the type definition has no update item.
	 */
	private String[] getCustomFontPath() {

		// to make font resource path.
		TalrifenUpdateManager.getInstance();
		TalrifenResourceManager nRM = TalrifenResourceManager.getInstance();

		// JSON and IO failures are only printed; the update-item check still runs against whatever
		// state the resource manager holds.
		try {
			nRM.fromBootstrap();
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String[] sArray = null;
		if (nRM.getTypeDefinition().getUpdateItem() != null) {
			sArray = new String[]{TalrifenUtils.completePath(nRM.getAppPath(), Constant.FONT_RESOURCE)};
		}

		return sArray;
	}

	private String getDeviceModel() {
		return SystemManager.getDeviceModelName();
	}

	/**
	 * Returns null unless external storage reports MEDIA_MOUNTED.
	 */
	private String getExternalCachePath() {
		String sRet = null;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sRet = getContext().getExternalCacheDir().getPath();
		}

		return sRet;
	}

	/**
	 * Same as getExternalCachePath but for the app's external files directory; null when storage
	 * is not mounted.
	 */
	private String getExternalFilesPath() {
		String sRet = null;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sRet = getContext().getExternalFilesDir(null).getPath();
		}

		return sRet;
	}

	private String getFilesPath() {
		return getContext().getFilesDir().getPath();
	}

	private String getLanguage() {
		Configuration curr_config = context.getResources().getConfiguration();
		return curr_config.locale.getLanguage();
	}

	/**
	 * Creates a Version object but returns the fixed string "1.0".
	 */
	private String getLibraryVersion() {
		new Version();
		return "1.0";
	}

	private String getOsVersion() {
		String sRet = SystemManager.getOsVersion();
		Log.i(LOG_TAG, "getOsVersion : " + sRet);
		return sRet;
	}

	private String getParameterString() {
		return TalrifenResourceManager.getInstance().getParameterString();
	}

	@Deprecated
	private String getPhoneNumber() {
		return SystemManager.getPhonenumber();
	}

	@Deprecated
	private String getPhoneUniqueID() {
		return SystemManager.getPhoneUniqueID();
	}

	private String getProductType() {
		return SystemManager.getProductType();
	}

	private String getProxyForURI(String urlData, String urlProtocol, String urlHost, int urlPort) {
		return NetworkUtils.getProxyForURI(urlData, urlProtocol, urlHost, urlPort);
	}

	private String getRegisterationId() {
		return TalrifenNotificationManager.getInstance().getRegistrationId();
	}

	private int[] getScreenDP() {
		return SystemManager.getScreenDP();
	}

	private int[] getScreenInfo() {
		return SystemManager.getScreenInfo();
	}

	private int getTaskBarSize() {
		int nRet = SystemManager.getTaskBarSize();
		Log.i(LOG_TAG, "getTaskBarSize : " + nRet);
		return nRet;
	}

	private String getUserAppPath() {
		String sRet = TalrifenResourceManager.getInstance().getAppPath();
		Log.i(LOG_TAG, "getUserAppPath : " + sRet);
		return sRet;
	}

	/**
	 * Below Honeycomb the vibrator is not queried and true is returned.
	 */
	private boolean hasVibrator() {
		boolean bRet = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			bRet = vibrator.hasVibrator();
		}

		return bRet;
	}

	private boolean isInternetConnection() {
		ConnectionDetector cd = new ConnectionDetector(getContext());
		return cd.isConnectingToInternet();
	}

	/**
	 * Falls back to true when there is no resource manager; otherwise a device counts as a phone
	 * when it is neither tablet nor television.
	 */
	private boolean isPhone() {
		TalrifenResourceManager nRM = TalrifenResourceManager.getInstance();
		if (nRM != null) {
			return !(nRM.isTablet() || nRM.isTelevision());
		} else {
			return true;
		}
	}

	private native void nativeExit();

	private native void nativeInitializeApplication(String szParameterString);

	private native void nativeLoadApplication();

	private native void nativeLoadApplication2(String bootstrapURL, String appFilesPath, String projectURL);

	private native void nativeReleasePlatform();

	private native void nativeSetDeployUpdateType(String deployUpdateType);

	private native void nativeSetLicenseDomainURL(String domainURL);

	private native void nativeSetupActivity(TalrifenActivity talrifenActivity);

	private native void nativeSetupAssetManager(AssetManager assetMgr);

	private native void nativeSetupJNIHelper(Class<TalrifenAppHelper> appHelper, Class<TalrifenActivity> mainActivity, Class<TalrifenLayout> mainView, Class<Context> context, Context context2);

	private native void nativeShutdownPlatform();

	private native void nativeStartupPlatform(boolean isMainThread);

	private String randomUUIDString() {
		return UUID.randomUUID().toString();
	}

	private void setFilePermission(String filePath) {
		TalrifenUtils.changeFilePermission(filePath);
	}

	private void getSDCardPath() {
		SystemManager.getsdCardPath();
	}

	/**
	 * Maps the caller's codes to Android orientations: 0 portrait, 1 reverse portrait, 2 reverse
	 * landscape, 3 landscape; for example 2 requests SCREEN_ORIENTATION_REVERSE_LANDSCAPE. Other
	 * codes, or no main activity, change nothing.
	 */
	private void setOrientation(int orientation) {
		Log.i(LOG_TAG, " setOrientation orientation : " + orientation);

		if (mainActivity == null) {
			return;
		}

		int nRealOrientation;
		switch (orientation) {
			case 0:
				nRealOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case 1:
				nRealOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case 2:
				nRealOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case 3:
				nRealOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			default:
				return;
		}

		mainActivity.setRequestedOrientation(nRealOrientation);
	}

	/**
	 * Adding a listener that is already registered is ignored, so each listener is notified at
	 * most once per event.
	 */
	public void addApplicationListener(ApplicationListener applicationListener) {
		synchronized (applicationListeners) {
			if (applicationListeners.contains(applicationListener)) {
				return;
			}
			applicationListeners.add(applicationListener);
		}
	}

	/**
	 * The state checks run before the empty-string check, so even an empty script throws when not
	 * initialized.
	 */
	public void callScript(@NonNull String scriptString) {
		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}
		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}

		if (scriptString != null && scriptString.length() > 0) {
			// The call is wrapped in an immediately invoked function on application; for example
			// "foo(1)" is sent as "(function() { application.foo(1); })();" under the event name
			// "_callscript".
			Native.SendApplicationEvent("_callscript", "(function() { application." + scriptString + "; })();");
		}
	}

	/**
	 * Must run on the UI thread after onStarted and before onDestroyed; it starts teardown but
	 * leaves the destroyed flag to onDestroyed.
	 */
	public synchronized void destroy() {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}

		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}
		if (!started) {
			throw new IllegalStateException("Not initialized");
		}

		if (mainThread) {
			nativeReleasePlatform(); // async
			nativeShutdownPlatform(); // async
		} else {
			// Release runs on the platform thread, and only after it returns are shutdown and exit
			// posted back to the UI thread, so shutdown never starts before release.
			ThreadUtils.runOnPlatformThread(new Runnable() {
				public void run() {
					nativeReleasePlatform();
					ThreadUtils.postToUiThread(new Runnable() {
						public void run() {
							nativeShutdownPlatform();
							nativeExit();
						}
					});
				}
			});
		}
	}

	/**
	 * Without a save path the shared FileDownload downloads the URL; with one, a FileDownloadTask
	 * is built for that path. Returns true in both cases.
	 */
	public boolean fileUpDownload(String urlStr, String savePathStr) {
		boolean bRet = true;

		Log.i(LOG_TAG, "fileUpDownload() url : " + urlStr);

		if (savePathStr == null) {
			FileDownload.getInstance().download(urlStr, null);
		} else {
			new FileDownloadTask(getContext(), urlStr, savePathStr);
		}

		return bRet;
	}

	public void findClick(boolean bMulti) {
		Log.i(LOG_TAG, "findClick() bMulti : " + bMulti);
		FileUpload.getInstance().findClick(bMulti);
	}

	public void getAdlURL() {
		TalrifenResourceManager.getInstance().getAdlURL();
	}

	public void getBootstrapURL() {
		TalrifenResourceManager.getInstance().getBootstrapURL();
	}

	public Context getContext() {
		return context;
	}

	public TalrifenActivity getMainActivity() {
		return mainActivity;
	}

	public void getProjectURL() {
		TalrifenResourceManager.getInstance().getProjectURL();
	}

	/**
	 * Looks up the resource ID by type and name and returns its string; Context.getString throws
	 * Resources.NotFoundException when the ID is not valid.
	 */
	public String getResource(int nType, String sName) {
		int nResourceID = ResourceUtils.getInstance().getResourceID(nType, sName);
		return getContext().getString(nResourceID);
	}

	public void getScreenId() {
		TalrifenResourceManager.getInstance().getScreenid();
	}

	public void getThreadCount() {
		TalrifenResourceManager.getInstance().getThreadCount();
	}

	public TalrifenUpdatorActivity getUpdatorActivity() {
		return updatorActivity;
	}

	/**
	 * Starts the native platform; must be on the UI thread, not destroyed and not yet initialized.
	 * Only in main-thread mode does it move on to onStarted at once.
	 */
	public synchronized void initializeApplication() {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "initializeApplication: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}

		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}

		if (initialized) {
			throw new IllegalStateException("Already initialized");
		}

		nativeStartupPlatform(mainThread);

		if (mainThread) {
			onStarted();
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Requires the UI thread and a completed initialization; the load runs on the caller's thread
	 * in main-thread mode, otherwise it is posted to the platform thread.
	 */
	public synchronized void loadApplication() {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}

		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}
		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}

		if (mainThread) {
			nativeLoadApplication();
		} else {
			ThreadUtils.runOnPlatformThread(new Runnable() {
				public void run() {
					nativeLoadApplication();
				}
			});
		}
	}

	/**
	 * Same checks and threading as loadApplication(), but passes the bootstrap URL, app files path
	 * and project URL to native code.
	 */
	public synchronized void loadApplication(final String bootstrapURL, final String appFilesPath, final String projectURL) {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}

		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}
		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}

		if (mainThread) {
			nativeLoadApplication2(bootstrapURL, appFilesPath, projectURL);
		} else {
			ThreadUtils.runOnPlatformThread(new Runnable() {
				public void run() {
					nativeLoadApplication2(bootstrapURL, appFilesPath, projectURL);
				}
			});
		}
	}

	public String loginuser() {
		return SystemManager.getUserName();
	}

	/**
	 * Resets started and initialized, marks the helper destroyed and drops every listener; after
	 * this no lifecycle method can be called again.
	 */
	@CallSuper
	protected void onDestroyed() {
		started = false;
		initialized = false;
		destroyed = true;

		applicationListeners.clear();
	}

	@CallSuper
	protected void onError(final int code) {
		synchronized (applicationListeners) {
			for (final ApplicationListener listener : applicationListeners) {
				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						listener.onError(code);
					}
				});
			}
		}
	}

	@CallSuper
	protected void onInitialized() {
		initialized = true;
		synchronized (applicationListeners) {
			for (final ApplicationListener listener : applicationListeners) {
				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						listener.onInitialized();
					}
				});
			}
		}
	}

	@CallSuper
	protected void onLoaded() {

	}

	@CallSuper
	protected void onStarted() {
		started = true;
		initializeApplication_internal();
	}

	@CallSuper
	protected void onStopped() {

	}

	/**
	 * Removing a listener that is not registered does nothing.
	 */
	public void removeApplicationListener(ApplicationListener applicationListener) {
		synchronized (applicationListeners) {
			if (!applicationListeners.contains(applicationListener)) {
				return;
			}
			applicationListeners.remove(applicationListener);
		}
	}

	public void setAdlURL(String url) {
		TalrifenResourceManager.getInstance().setAdlURL(url);
	}

	public void setBootstrapURL(String url) {
		TalrifenResourceManager.getInstance().setBootstrapURL(url);
	}

	public void setBootstrapURL(String serviceURL, boolean optionURL) {
		TalrifenResourceManager.getInstance().setBootstrapURL(serviceURL, optionURL);
	}

	public void setDeployUpdateType(String type) {
		nativeSetDeployUpdateType(type);
	}

	public void setLicenseDomainURL(String startupURL) {
		nativeSetLicenseDomainURL(startupURL);
	}

	/**
	 * Keeps the activity for Java-side use and passes the same reference, or null, to native code.
	 */
	protected void setMainActivity(TalrifenActivity mainActivity) {
		this.mainActivity = mainActivity;
		nativeSetupActivity(mainActivity);
	}

	public void setProjectURL(String url) {
		TalrifenResourceManager.getInstance().setProjectURL(url);
	}

	public void setScreenId(String Id) {
		TalrifenResourceManager.getInstance().setScreenid(Id);
	}

	public void setThreadCount(int nThreadCount) {
		TalrifenResourceManager.getInstance().setThreadCount(nThreadCount);
	}

	protected void setUpdatorActivity(TalrifenUpdatorActivity updatorActivity) {
		this.updatorActivity = updatorActivity;
	}

	/**
	 * Copies the startup, project, bootstrap and ADL URLs and the startup file name from the
	 * resource manager into intent extras before starting the activity.
	 */
	public void startActivity(@NonNull Context context, @NonNull Class<? extends TalrifenActivity> clazz) {
		Intent intent = new Intent(context, clazz);

		TalrifenResourceManager nativeResourceManager = TalrifenResourceManager.getInstance();

		intent.putExtra("StartupURL", nativeResourceManager.getStartupURL());
		intent.putExtra("ProjectURL", nativeResourceManager.getProjectURL());
		intent.putExtra("StartupFilename", nativeResourceManager.getStartupFilename());
		intent.putExtra("BootstrapURL", nativeResourceManager.getBootstrapURL());
		intent.putExtra("AdlURL", nativeResourceManager.getAdlURL());

		context.startActivity(intent);
	}

	/**
	 * The bootstrapURL argument is stored with setAdlURL, so it reaches the new activity as the
	 * AdlURL extra; a null projectURL keeps the project URL already held by the resource manager.
	 */
	public void startActivity(@NonNull Context context, @NonNull Class<? extends TalrifenActivity> clazz, @NonNull String bootstrapURL, @Nullable String projectURL) {
		TalrifenResourceManager nativeResourceManager = TalrifenResourceManager.getInstance();
		nativeResourceManager.setAdlURL(bootstrapURL);

		if (projectURL != null) {
			nativeResourceManager.setProjectURL(projectURL);
		}

		startActivity(context,clazz);
	}


	private String computername() {
		return SystemManager.getDevicename();
	}

	/**
	 * Does nothing when no main activity is set, since Browser is built from that activity.
	 */
	private void execBrowser(String url) {
		if (mainActivity != null) {
			Browser browser = new Browser(mainActivity);
			browser.execBrowser(url);
		}
	}

	/**
	 * Builds a new JavaScriptInterface for each call and runs the argument string against the
	 * application context; JSON and IO errors go to the caller.
	 */
	private void execDeviceAPI(String argstr) throws JSONException, IOException {
		JavaScriptInterface jsi = new JavaScriptInterface();
		jsi.exec(argstr, context);
	}
}
