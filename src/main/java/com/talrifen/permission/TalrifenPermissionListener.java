package com.talrifen.permission;

import org.json.JSONObject;

/**
 * Called back once the permissions a request asked for are granted.
 */
public interface TalrifenPermissionListener {
	void onPermissionGranted(JSONObject params);
}
