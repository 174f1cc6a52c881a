package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that opens a URL in the external browser. Built by the plugin manager with an object id,
 * or directly with a context for one call.
 */
public class Browser extends TalrifenPlugin {
	private static final String LOG_TAG = "Browser";

	private Context context;

	public Browser(String objectId) {
		super(objectId);
	}

	public Browser(Context context) {
		super("");
		this.context = context;
	}

	@Override
	public void init(JSONObject params) {
	}

	/**
	 * Opens the "url" of the request's params, whatever the method.
	 */
	@Override
	public void execute(String method, JSONObject params) {
		try {
			execBrowser(params.getJSONObject("params").getString("url"));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "no url to open: " + e.getMessage());
		}
	}

	@Override
	public void release(JSONObject params) {
	}

	public void execBrowser(String url) {
		Context ctx = context != null ? context : getManager().getActivity();
		if (ctx == null) {
			ctx = getManager().getContext();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "no activity to open " + url);
		}
	}
}
