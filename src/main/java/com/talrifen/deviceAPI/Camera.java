/*
 * Opens the camera or the photo album on request through a CameraManager. init creates the
 * manager, which is static and shared by all Camera instances, so init must run before any request
 * reaches executeCamera. execute gates each request on the permission manager and otherwise starts
 * its permission flow, while onPermissionGranted runs the same handler with the param it receives.
 * executeCamera dispatches on "method": "takePicture" calls callCamera and "open" calls callAlbum,
 * passing the request's size, quality and type fields as strings.
 */
package com.talrifen.deviceAPI;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends TalrifenPlugin {
	private static final String LOG_TAG = "Camera";

	private static CameraManager cameraManager = null;

	public Camera(String id) {
		super(id);
	}
	
	@Override
	public void init(JSONObject params) {
		// Each init replaces the shared manager, so the last initialised instance's activity and
		// object id win.
		cameraManager = new CameraManager(this.getManager().getActivity(), this.getObjectId());
	}
	
	@Override
	public void execute(String func, JSONObject param) {
		TalrifenPermissionManager talrifenPermissionManager = TalrifenPermissionManager.getInstance();
		talrifenPermissionManager.setClazz(getClass()); // 공통처리를 위해 필수
		if(talrifenPermissionManager.hasPermissions()) {
			executeCamera(param);
		} else {
			// The request waits here; it runs only when onPermissionGranted is invoked.
			talrifenPermissionManager.permissionrunUiThread();
		}
	}

	@Override
	public void onPermissionGranted(JSONObject param) {
		executeCamera(param);
	}

	@Override
	public void release(JSONObject params) {

	}

	private void executeCamera(JSONObject param) {
		try {
			String cmd = param.getString("method");
			// Read before dispatch, so a request without "id" fails even for an unknown method.
			String id = param.getString("id");
			JSONObject obj;
			if(cmd.equals("takePicture")){ // 카메라 실행...
				obj = param.getJSONObject("params");

				String quality = obj.getString("quality");
				String targetwidth = obj.getString("width");
				String targetheight = obj.getString("height");
				String encodingtype = obj.getString("encodingType");
				String gettype = obj.getString("gettype");
				boolean usegallery = obj.getBoolean("usegallery");

				// Points the shared manager at this request's id before each call.
				cameraManager.setObjectId(id);
				cameraManager.callCamera(quality , targetwidth ,targetheight ,encodingtype, gettype, usegallery);

			}else if(cmd.equals("open")){ // 앨범에서 선택함...
				// The album path reads every field except usegallery.
				obj = param.getJSONObject("params");

				String quality = obj.getString("quality");
				String targetwidth = obj.getString("width");
				String targetheight = obj.getString("height");
				String encodingtype = obj.getString("encodingType");
				String gettype = obj.getString("gettype");
				cameraManager.setObjectId(id);
				cameraManager.callAlbum(quality , targetwidth ,targetheight ,encodingtype, gettype);

			}

		} catch (JSONException e) {
			// A missing key or wrong type is only logged and nothing opens; an unknown method is
			// also a silent no-op.
			Log.i(LOG_TAG,"param parsing error ["+e.toString()+"]");
		}
		return;
	}

}
