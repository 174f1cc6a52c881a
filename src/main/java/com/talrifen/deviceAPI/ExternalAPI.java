/*
 * Lets the host script check whether another installed package is present, send it a named API
 * call by broadcast, and relay that package's replies back as device events. Requests arrive
 * through execute as JSON with "method" and "params". After a permission check, executeExternal
 * dispatches them to isAccessible or execExtAPI, which report results through
 * Native.SendDeviceEvent keyed by this plugin's object id. The outgoing broadcast's action is the
 * target package plus ".extAPI" and carries this app's own action as "sender". Replies on that
 * action are caught by receiver, which init registers and release unregisters, so init must run
 * before any reply can arrive.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

public class ExternalAPI extends TalrifenPlugin {
	private static final String LOG_TAG = "ExternalAPI";

	public ExternalAPI(String obj) {
		super(obj);
	}

	/**
	 * Scans every installed application (flags 0) for an exact package-name match, stopping at the
	 * first hit and logging its class name and uid; a null appID never matches, so the result is
	 * false.
	 */
	private boolean _isAccessible(final String appID) {
		PackageManager pm = (PackageManager) getManager().getActivity().getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		boolean isInstalled = false;
		Iterator<ApplicationInfo> it = apps.iterator();
		while (it.hasNext()) {
			ApplicationInfo appli = it.next();
			if (appli.packageName.equals(appID)) {
				isInstalled = true;
				Log.i(LOG_TAG, "applist, " + appli.packageName + " class name is : " + appli.className + "\n uid is : " + String.valueOf(appli.uid));
				break;
			}
		}
		return isInstalled;
	}

	/**
	 * Turns each reply broadcast on the action registered in init into an "_onrecvdata" event with
	 * reason "1" and the intent's "recvID" and "recvdata" extras; a missing extra reads as null,
	 * and JSONObject.put with null removes the key, so the event simply lacks it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "ExternalAPI receiver RECEIVED!!!!");

			JSONObject obj = new JSONObject();
			try {
				obj.put("eventid", "onrecvdata");
				obj.put("reason", "1");
				obj.put("recvid", intent.getStringExtra("recvID"));
				obj.put("recvdata", intent.getStringExtra("recvdata"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Native.SendDeviceEvent(getObjectId(), "_onrecvdata", obj.toString());
		}
	};

	/**
	 * Unknown method names are ignored, and a missing "method", "params" or parameter key throws
	 * JSONException, which is only printed; in both cases the caller receives no event.
	 */
	private void executeExternal(JSONObject json) {
		try {
			String evntMth = json.getString("method");
			JSONObject params = json.getJSONObject("params");

			if (evntMth.equals("isAccessible")) {
				isAccessible(params.getString("appID"));
			} else if (evntMth.equals("execExtAPI")) {
				execExtAPI(params.getString("recvID"), params.getString("appID"), params.getString("apiname"), params.getString("params"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionGranted(JSONObject arg0) {
		executeExternal(arg0);
	}

	/**
	 * The shared permission manager is given this plugin's class before checking; if permissions
	 * are missing a request is started on the UI thread and this call returns without dispatching,
	 * while onPermissionGranted dispatches its JSON through the same executeExternal path.
	 */
	@Override
	public void execute(String arg0, JSONObject arg1) {

		// permission
		TalrifenPermissionManager mTalrifenPermissionManager = TalrifenPermissionManager.getInstance();
		mTalrifenPermissionManager.setClazz(this.getClass());

		if (!mTalrifenPermissionManager.hasPermissions()) {
			mTalrifenPermissionManager.permissionrunUiThread();
			return;
		}
		executeExternal(arg1);
	}

	@Override
	public void init(JSONObject arg0) {

		String curPackage = getCurPackageName();
		// The action is the foreground package name plus ".extAPI", the same string execExtAPI
		// puts in "sender", so replies sent back to that action reach receiver.
		IntentFilter lfilter = new IntentFilter(curPackage + ".extAPI");
		getManager().getActivity().registerReceiver(receiver, lfilter);
	}

	@Override
	public void release(JSONObject arg0) {
		// Must pair with init, because unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		getManager().getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Reports only by event: "_onsuccess" with reason "0" and empty recvid/recvdata if the package
	 * is installed, otherwise "_onerror" with code "1601".
	 */
	public void isAccessible(String appID) {
		boolean isInstalled = false;
		isInstalled = _isAccessible(appID);

		if (isInstalled) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("eventid", "onsuccess");
				obj.put("reason", "0");
				obj.put("recvid", "");
				obj.put("recvdata", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Native.SendDeviceEvent(getObjectId(), "_onsuccess", obj.toString());
		} else
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put("eventid", "onerror");
				obj.put("errorcode", "1601");
				obj.put("errormsg", "external module is NOT accessible");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Native.SendDeviceEvent(getObjectId(), "_onerror", obj.toString());
		}
		return;
	}

	/**
	 * For appID "com.example.app" the broadcast action is "com.example.app.extAPI". The success
	 * event (reason "1") is sent before the broadcast, so it only confirms the package is
	 * installed, not that the call was received.
	 */
	public void execExtAPI(String recvID, String appID, String apiname, String params) {
		Log.i(LOG_TAG, "recvID=>" + recvID);
		Log.i(LOG_TAG, "appID=>" + appID);
		Log.i(LOG_TAG, "apiname=>" + apiname);
		Log.i(LOG_TAG, "params=>" + params);

		try {
			boolean isInstalled = _isAccessible(appID);
			if (isInstalled == true) {
				JSONObject obj = new JSONObject();
				obj.put("eventid", "onsuccess");
				obj.put("reason", "1");
				obj.put("recvid", "");
				obj.put("recvdata", "");
				Native.SendDeviceEvent(getObjectId(), "_onsuccess", obj.toString());

				Intent intent = new Intent(appID + ".extAPI");
				intent.putExtra("sender", getCurPackageName() + ".extAPI");
				intent.putExtra("recvID", recvID);
				intent.putExtra("apiname", apiname);
				intent.putExtra("params", params);
				getManager().getActivity().sendBroadcast(intent);
			} else {
				JSONObject obj = new JSONObject();
				obj.put("eventid", "onerror");
				obj.put("errorcode", "1601");
				obj.put("errormsg", "external module is NOT accessible");
				Native.SendDeviceEvent(getObjectId(), "_onerror", obj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the package of the top activity in the most recent running task; an empty task list
	 * makes get(0) throw IndexOutOfBoundsException.
	 */
	private String getCurPackageName() {
		ActivityManager activityManager = (ActivityManager) getManager().getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
		RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
		ComponentName componentName = info.topActivity;
		return componentName.getPackageName();
	}

}
