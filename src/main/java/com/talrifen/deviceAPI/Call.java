/*
 * Places or dials a phone call on request. execute checks permissions through the shared
 * permission manager and either runs executeCall at once or starts the manager's permission flow
 * on the UI thread, while onPermissionGranted runs executeCall with the param it receives.
 * executeCall reads the phone number and auto flag from the request and posts a Callrun to the
 * activity's UI thread, which starts the call or dialer intent.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Call extends TalrifenPlugin implements TalrifenPermissionListener   {
	private static final String LOG_TAG = "Call";

	/**
	 * Static, so one value is shared by every Call instance through getJson and setJson.
	 */
	private static String json = null;
	
	public Call(String id) {
		super(id);
	}

	@Override
	public void init(JSONObject params) {

	}
	
	@Override
	public void execute(String func, JSONObject params) {
		TalrifenPermissionManager talrifenPermissionManager = TalrifenPermissionManager.getInstance();
		talrifenPermissionManager.setClazz(getClass()); // 공통처리를 위해 필수
		if(talrifenPermissionManager.hasPermissions()) {
			executeCall(params);
		} else {
			// No call is made on this path; it runs only when onPermissionGranted is invoked.
			talrifenPermissionManager.permissionrunUiThread();
		}
	}

	@Override
	public void release(JSONObject params) {

	}

	@Override
	public void onPermissionGranted(JSONObject param) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeCall(param);
	}

	private void executeCall(JSONObject params) {
		try {
			String cmd = params.getString("method");
			// Any other method is ignored; a missing key throws JSONException, which is only
			// printed, so no call starts.
			if(cmd.equals("sendCall"))
			{
				JSONObject p  = params.getJSONObject("params");
				String telNo 	= p.getString("telNo");
				boolean bAuto   = p.getBoolean("bAuto");
				callrunUiThread(telNo, bAuto);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}
	
	private void callrunUiThread(String telNo, boolean bAuto)
	{
		Activity a = this.getManager().getActivity();
		// runOnUiThread calls Callrun.run() on the UI thread; no new thread is started even though
		// Callrun extends Thread.
		a.runOnUiThread(new Callrun(telNo, bAuto));
		return;
	}
	private class Callrun extends Thread
	{
		private String telNo = "";
		private boolean auto = false;
		
		public Callrun(String strTel, boolean bAuto)
		{
			this.telNo = strTel;
			this.auto = bAuto;
		}

		@Override
		public void run()
		{
			Log.d(LOG_TAG, this.telNo);
			try {
				// true starts ACTION_CALL, which places the call directly; false starts
				// ACTION_DIAL, which only opens the dialer with the number filled in.
				if(this.auto)
				{
					Intent intent = new Intent(Intent.ACTION_CALL);
					// Uri.encode escapes reserved characters so they stay part of the number, e.g.
					// "*123#" becomes "*123%23".
					intent.setData(Uri.parse("tel:" + Uri.encode(this.telNo)));

					Activity a = getManager().getActivity();
					a.startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + Uri.encode(this.telNo)));
					Activity a = getManager().getActivity();
					a.startActivity(intent);
				}
			}
			catch(ActivityNotFoundException anfe) { anfe.printStackTrace(); }

			// No Runnable was passed to this Thread, so super.run() does nothing.
			super.run();
		}
	}

	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		Call.json = json;
	}
}
