/*
 * Answers device and screen queries for the rest of the program through static methods, many of
 * which read the Android context held by one shared instance, so createInstance must run first.
 * Screen and bar sizes come from the main activity's window when it exists, and from system
 * resources or display metrics otherwise. The external storage path goes to native code through
 * Native.GetSDcardPath. It is sent at once, or, if permission is missing, later from
 * onPermissionGranted when the permission manager calls back with the same JSON tag.
 */
package com.talrifen.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;

import com.talrifen.Native;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SystemManager Class<br>
 * Model, OS version, Device unique id, The user name of a device and manufacturer name used in the application.
 */
public class SystemManager extends Activity implements TalrifenPermissionListener {
	private static final String LOG_TAG = "SystemManager";
	
	private static SystemManager INSTANCE;
	private Context context;
	
	// Constants
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;

	/**
	 * The tag stored under the "SystemManager" key of the permission request and matched again in
	 * onPermissionGranted; it must stay non-zero, because 0 there means the tag was missing.
	 */
	private static final int SDCARD_PATH_TYPE = 1;

	/**
	 * Constructor
	 * @param context    Context
	 */
	public SystemManager(Context context) {
		this.context = context;
	}
	/**
	 * Only the first call creates the instance; later calls return it unchanged and ignore their
	 * context. The application context is kept rather than the caller's, so the singleton does not
	 * hold an activity.
	 */
	public static synchronized SystemManager createInstance(Context context) {
		if(INSTANCE == null) {
			Context sysContext = context.getApplicationContext();
			INSTANCE = new SystemManager(sysContext);						
		} 
		
		return INSTANCE;
	}
	
	/**
	 * True only when accessibility is enabled and touch exploration is on; below API 14 touch
	 * exploration is never queried, so the result there is always false.
	 */
	public static boolean getAccessbilityStatus() {
        AccessibilityManager manager = (AccessibilityManager)SystemManager.getInstance().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        boolean accessibilityEnabled = manager.isEnabled();
        boolean exploreByTouchEnabled = false;
        
        if (Build.VERSION.SDK_INT >= 14)
        {
            exploreByTouchEnabled = manager.isTouchExplorationEnabled();
        }

        if (accessibilityEnabled && exploreByTouchEnabled)
        	return true;
        
        return false;
	}
	
	public static String getDeviceModelName() {
		return Build.BRAND;
	}
	
	
	/**
	 * getDevicename method<br>
	 * 디바이스 이름
	 * @return String
	 */
	public static String getDevicename() {
		String deviceName = "unknown";
		try {
			// Up to API 16 the name comes from the secure "bluetooth_name" setting, and later from
			// the global "device_name" setting. Either can return null when unset; only a
			// SecurityException keeps "unknown".
			if(Build.VERSION.SDK_INT <= 16) {
				deviceName = Settings.Secure.getString(SystemManager.getInstance().getContext().getContentResolver(),
						"bluetooth_name");
			} else {
				deviceName = Settings.Global.getString(SystemManager.getInstance().getContext().getContentResolver(),
						"device_name");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		return deviceName;
	}
	
	private static String getEnableHideNavigationApps() {
		return Settings.System.getString(SystemManager.getInstance().getContext().getContentResolver(), "enable_hide_navigation_apps");
	}

	public static synchronized SystemManager getInstance() {
		return INSTANCE;
	}

	private static int getNavigationBarHideBarEnabled() {
		int result = -1;
		try {
			// Returns -1 when the setting is missing or cannot be read, which
			// getNavigationBarStatus treats as not always hidden.
			result = Settings.Global.getInt(SystemManager.getInstance().getContext().getContentResolver(), "navigationbar_hide_bar_enabled");
		} catch (Throwable t) {
			// Do nothing
		}
		return result;
	}
	
	/**
	 * Navigation Bar Size 값<br>
	 * Navigation Bar가 존재하지 않으면 0리턴
	 * @return int
	 */
	public static int getNavigationBarSize() {
		Context context = SystemManager.getInstance().getContext();
		
		Resources resources = context.getResources();

		boolean hasNavigationBar = false;
		int navigationBarHeight = 0;
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

		// When the framework flag is absent, a bar is assumed if the device lacks a hardware Back
		// or Home key; for example, a device with Back but no Home key counts as having one.
		if (id > 0) {
			hasNavigationBar = resources.getBoolean(id);
		} else {
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
			hasNavigationBar = !hasBackKey || !hasHomeKey ? true : false;
		}

		if(!hasNavigationBar) return 0;

		// Even when a bar is present, the result is 0 if the height resource does not exist.
		id = resources.getIdentifier("navigation_bar_height", "dimen", "android");

		if (id > 0) {
			navigationBarHeight = resources.getDimensionPixelSize(id);
		}

		return navigationBarHeight;
	}

	/**
	 * getNavigationBarStatus
	 *
	 * @return true or false
	 * <p> true:  Hide Navigation bar가 활성화 된 상태 (Navigation bar 숨김 상태)
	 * <p> false: Hide Navigation bar를 끈 상태 (Navigation bar 표시 상태)
	 */
	public static boolean getNavigationBarStatus() {
		String enableHideNavigationApps = getEnableHideNavigationApps();
		int hideBarEnabled = getNavigationBarHideBarEnabled();

		Context context = SystemManager.getInstance().getContext();

		boolean enableAppliedNavbar = false;
		if(enableHideNavigationApps != null) {
			// A plain substring test: the package counts as listed if its name appears anywhere in
			// the stored setting string.
			enableAppliedNavbar = enableHideNavigationApps.contains(context.getPackageName());
		}

		boolean hideApps = enableAppliedNavbar;
		// Either condition alone makes the result true.
		boolean alwaysHide = (hideBarEnabled == 1);
		return hideApps || alwaysHide;
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * MacAddress 반환<br>
	 * Only deprecated
	 * @return phoneUniqueID MacAddress
	 */
	@Deprecated
	public static String getPhoneUniqueID() {
		String phoneUniqueID = "unknown";
		try {
			String serviceName = Context.WIFI_SERVICE; 
			WifiManager wm = (WifiManager)SystemManager.getInstance().getContext().getSystemService(serviceName); 
			WifiInfo wInfo = wm.getConnectionInfo(); 
			// Only a SecurityException keeps "unknown"; otherwise the value reported by the Wi-Fi
			// service is returned as is.
			phoneUniqueID = wInfo.getMacAddress(); 
		} catch(SecurityException e) {
			e.printStackTrace();
		}
		
		return phoneUniqueID;
	}

	/**
	 * getPhonenumber method
	 * @return phoneNumber(String), "unknown" if access is denied
	 */
	@Deprecated
	public static String getPhonenumber() {
		String phoneNumber = "unknown";
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager)SystemManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Can be null when no number is available; only a SecurityException yields "unknown".
			phoneNumber = mTelephonyMgr.getLine1Number();
		} catch(SecurityException e) {
			e.printStackTrace();
		}
		
		return phoneNumber;
	}
	
	/**
	 * getProductType method
	 * @return String 모델명
	 */
	public static String getProductType() {
		return Build.MODEL;
	}
	
	/**
	 * getScreenDP method
	 * @return int
	 */
	public static int[] getScreenDP() {
		int [] screen_DP = new int[2];
		float width_dp = 0;
		float height_dp = 0;
		
		Context context = SystemManager.getInstance().getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		// Converts pixels to dp by dividing by density over 160; for example, 1080 px at 480 dpi
		// gives 1080 / 3 = 360 dp. The casts below truncate fractional dp, and getScreenInfo runs
		// once per axis.
		width_dp = getScreenInfo()[0] / (dm.densityDpi / 160f);
		height_dp = getScreenInfo()[1] / (dm.densityDpi / 160f);
		
		Log.i(LOG_TAG, "getScreenDP() width_dp : " + width_dp + " height_dp : " + height_dp);
		
		screen_DP[0] = (int)width_dp;
		screen_DP[1] = (int)height_dp;
		
		return screen_DP;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int[] getScreenInfo() {
		int[] wh = new int[2];
		Activity mainActivity = TalrifenAppHelper.getInstance().getMainActivity();
		// Without a main activity, the size comes from the system resources' display metrics and
		// the real-size lookup below is skipped.
		if (mainActivity == null) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			wh[0] = dm.widthPixels;
			wh[1] = dm.heightPixels;
			return wh;
		}

		Point size = new Point();
		Display activityDisplay = mainActivity.getWindowManager().getDefaultDisplay();
		int currentapiVersion = Build.VERSION.SDK_INT;
		// From API 17 the real size of the display is read. API 14 to 16 call getRawWidth and
		// getRawHeight by reflection, falling back to the plain width and height if that fails,
		// which older levels always use.
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// API level 17 이상에서 지원하는 Display#getRealSize(Point outSize) 사용
			activityDisplay.getRealSize(size);
		} else if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// API level 14 이상에서 리플렉션을 사용하여 리얼 디스플레이 사이즈 값을 가져옴.
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				size.x = (Integer) mGetRawW.invoke(activityDisplay);
				size.y = (Integer) mGetRawH.invoke(activityDisplay);
			} catch (Exception e) {
				size.x = activityDisplay.getWidth();
				size.y = activityDisplay.getHeight();
				Log.e(LOG_TAG, "getScreenInfo() :: Couldn't use reflection to get the real display metrics.");
			} 
		} else {
			size.x = activityDisplay.getWidth();
			size.y = activityDisplay.getHeight();
		}

		wh[0] = size.x;
		wh[1] = size.y;

		Log.i(LOG_TAG, "getScreenInfo() width : " + wh[0] + " height : " + wh[1]);

		return wh;
	}
	
	public static int getStatusBarSize() {
        Context context = SystemManager.getInstance().getContext();
        
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        
        if (id > 0) {
        	return resources.getDimensionPixelSize(id);
        }
        
        return 0;
    }

	public static int getTaskBarSize() {
		Activity mainActivity = TalrifenAppHelper.getInstance().getMainActivity();
		// main activity가 없으면 status bar size 사용
		if (mainActivity == null) return getStatusBarSize();

		Rect rectangle = new Rect();
		Window window = mainActivity.getWindow();
		// The top of the window's visible frame is the height taken by bars above it, such as the
		// status bar.
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
	}

	/**
	 * getUserAppPath method
	 * @return String 
	 */
	public static String getUserAppPath() {
		return TalrifenResourceManager.getInstance().getAppPath();
	}
	
	/**
	 * getUserName method
	 * @return userName
	 */
	public static String getUserName() {
	    String possibleEmail   = null;
	    try {
		    // Only Google-type accounts are read, and the first one decides. Its name is cut at
		    // the first "@", so a name of the form local@domain gives local. A name without "@",
		    // no accounts at all or a SecurityException all give null.
		    Account[] accounts = AccountManager.get(SystemManager.getInstance().getContext()).getAccountsByType("com.google");
		    List<String> possibleEmails = new LinkedList<String>();
		
		    for (Account account : accounts) {
		        possibleEmails.add(account.name);
		    }
		
		    if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
		        possibleEmail = possibleEmails.get(0);
		        possibleEmail = possibleEmail.split("@").length > 1 ? possibleEmail.split("@")[0] : null;
		    }
	    } catch (SecurityException e) {
	    	e.printStackTrace();
	    }
	    
	    return possibleEmail;
	}
	
	public static void getsdCardPath() {
		String sdCardStatus = Environment.getExternalStorageState();

		// An unavailable storage state reports an empty path and returns without the permission
		// check below.
		if (sdCardStatus.equals(Environment.MEDIA_REMOVED) || sdCardStatus.equals(Environment.MEDIA_UNMOUNTED)
				|| sdCardStatus.equals(Environment.MEDIA_UNMOUNTABLE) || sdCardStatus.equals(Environment.MEDIA_UNKNOWN)
				|| sdCardStatus.equals(Environment.MEDIA_NOFS)|| sdCardStatus.equals(Environment.MEDIA_BAD_REMOVAL)) {
			Native.GetSDcardPath("");
			return;
		}

		// The request is tagged with SDCARD_PATH_TYPE so onPermissionGranted can tell which result
		// to deliver; setClazz reads INSTANCE, so createInstance must have run.
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("SystemManager", SDCARD_PATH_TYPE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		permissionManager.execute(obj);
		permissionManager.setClazz(INSTANCE.getClass());
		// When permission is missing, no path is reported here; native code receives it only after
		// the grant callback, and this method reports nothing on denial.
		if(!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			Native.GetSDcardPath(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

	}
	
	public static boolean isSupportedAccessibilityApi()
	{
	    if (android.os.Build.VERSION.SDK_INT >= 16)
	        return true;
	    
	    return false;
	}
	
	public Context getContext() {
		return context;
	}
	@Override
	public void onPermissionGranted(JSONObject o) {
		// A missing or unreadable tag leaves type at 0 and the callback does nothing; any other
		// unknown tag falls into the empty default.
		int type = 0;
		try {
			type = o.getInt("SystemManager");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (type != 0) {
			String path = "";
			switch (type) {
			case SDCARD_PATH_TYPE:
				//only external storage
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
				Log.d(LOG_TAG, "onPermissionGranted path : " + path);
				Native.GetSDcardPath(path);
				break;
			default:
			}
		}
	}
}
