/*
 * Opens a file chooser activity for the host script. execute checks permissions the same way
 * ExternalAPI does, then executeFileDialog reads an "open" request's params. asyncOpen turns those
 * params into extras on an explicit intent for FileDialogActivity. That intent is started on the
 * UI thread through Callrun. The initial path in the request is replaced by a directory looked up
 * from its EnvironmentPath number. If that lookup yields an empty string, an "_onerror" event with
 * code "1003" is sent and no dialog opens.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDialog extends TalrifenPlugin {
	private static final String LOG_TAG = "FileDialog";

	/**
	 * Open-mode values compared against the request's constOpenMode; FileDialogAdapter uses the
	 * same values to choose list layouts and check marks.
	 */
	public static int LOAD = 1;
	public static int SAVE = 2;
	public static int MULTILOAD = 3;
	public static int SELFOLDER = 4;

	public FileDialog(String obj) {
		super(obj);
	}

	@Override
	public TalrifenPluginManager getManager() {
		return super.getManager();
	}

	@Override
	public void onPermissionGranted(JSONObject arg0) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeFileDialog(arg0);
	}

	@Override
	public void execute(String arg0, JSONObject arg1) {

		// permission
		TalrifenPermissionManager mTalrifenPermissionManager = TalrifenPermissionManager.getInstance();
		mTalrifenPermissionManager.setClazz(this.getClass());

		if (!mTalrifenPermissionManager.hasPermissions()) {
			mTalrifenPermissionManager.permissionrunUiThread();
			return;
		}
		executeFileDialog(arg1);	
	}

	@Override
	public void init(JSONObject arg0) {

	}

	@Override
	public void release(JSONObject arg0) {
	}

	public Activity getActivity() {
		return getManager().getActivity();
	}

	/**
	 * Only method "open" is handled; other methods return silently. Every listed param key is
	 * required, and one missing key throws JSONException, which is logged, so neither a dialog nor
	 * an event follows.
	 */
	private void executeFileDialog(JSONObject json) {
		try {
			String evntMth = json.getString("method");
			if (evntMth.equals("open")) {
				JSONObject params = json.getJSONObject("params");
				String strTitle = params.getString("strTitle");
				int constOpenMode = params.getInt("constOpenMode");
				String strInitialPath = params.getString("strInitialPath");
				String strFileName = params.getString("strFileName");
				boolean defaultextension = params.getBoolean("defaultextension");
				String filter = params.getString("filter");
				int filterindex = params.getInt("filterindex");
				int EnvironmentPath = params.getInt("EnvironmentPath");

				asyncOpen(strTitle, constOpenMode,
						strInitialPath, strFileName, defaultextension, filter,
						filterindex, EnvironmentPath);
			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
			e.printStackTrace();
		}
		return;
	}

	public void asyncOpen(String strTitle, int constOpenMode,
			String strInitialPath, String strFileName, boolean defaultextension, String filter, int filterindex, int EnvironmentPath) {
		Log.e(LOG_TAG, "asyncOpen");
		String strFile = "";

		// A null or empty filter becomes a single all-files entry, and the index is forced to 0
		// whatever was passed.
		if(filter == null || filter.equals("") )
		{
			filter = "All(*.*)|*.*|";
			filterindex = 0;			
		}

		// The request's strInitialPath is discarded here; only the EnvironmentPath lookup decides
		// the starting directory.
		strInitialPath = getEnvironmentPath(String.valueOf(EnvironmentPath));

		if(strInitialPath.equals(""))
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put("errorcode", "1003");
				obj.put("errormsg", "sdcard is not mounted");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Native.SendDeviceEvent(getObjectId(), "_onerror", obj.toString());
			return;			
		}

		// Strips a single leading slash so the name is relative to that directory: "/a/b.txt"
		// becomes "a/b.txt", but "//x" only becomes "/x".
		if(strFileName.startsWith("/") == true)
		{
			strFileName = strFileName.substring(1, strFileName.length());
		}

		// dialog mode
		Intent openDialogIntent = new Intent();

		// SELFOLDER passes no file name, so "saveFileName" stays the empty string. An unrecognized
		// mode adds no "constOpenMode" extra but still passes the file name.
		if(constOpenMode == LOAD)
		{
			openDialogIntent.putExtra("constOpenMode", LOAD);
			strFile = strFileName;
		}
		else if(constOpenMode == SAVE)
		{
			openDialogIntent.putExtra("constOpenMode", SAVE);
			strFile = strFileName;
		}
		else if(constOpenMode == MULTILOAD)
		{
			openDialogIntent.putExtra("constOpenMode", MULTILOAD);
			strFile = strFileName;
		}
		else if(constOpenMode == SELFOLDER)
		{
			openDialogIntent.putExtra("constOpenMode", SELFOLDER);
		}
		else
		{
			strFile = strFileName;
		}

		openDialogIntent.putExtra("filePath", strInitialPath);
		openDialogIntent.putExtra("title", strTitle);
		openDialogIntent.putExtra("defaultextension", defaultextension);
		openDialogIntent.putExtra("filter", filter);
		openDialogIntent.putExtra("filterindex", filterindex);
		openDialogIntent.putExtra("saveFileName", strFile);
		// The activity receives the same object id this plugin uses for its device events.
		openDialogIntent.putExtra("objectid", getObjectId());		
		openDialogIntent.setClass(getManager().getActivity(), FileDialogActivity.class);

		callrunUiThread(openDialogIntent);
	}

	/**
	 * Callrun is a Thread but is only used as a Runnable, because runOnUiThread calls its run on
	 * the UI thread and no new thread is started. ActivityNotFoundException is logged and
	 * swallowed, so the caller gets no event. The trailing super.run() does nothing, since the
	 * Thread was built without a target.
	 */
	public void callrunUiThread(Intent intent) {
		Callrun run = new Callrun(intent);
		getManager().getActivity().runOnUiThread(run);
	}

	private class Callrun extends Thread {
		private Intent intent = null;

		public Callrun(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			try {
				getManager().getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.d(LOG_TAG, "", e);
			}
			super.run();
		}
	}

}
