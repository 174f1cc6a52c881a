/*
 * Maps a feature class to a fixed group of Android permissions, checks those permissions, asks the
 * user for them from the main activity, and sends the outcome to the feature that asked. The steps
 * need a set order: createInstance, setClazz, then hasPermissions (which fills permissionType and
 * manifestPermission), then execute to store the plugin and parameters, then permissionrunUiThread
 * to show the prompt. The activity's result is then handed to onRequestPermissionsResult. All of
 * this state lives in the one static instance between calls. Results that are fully granted go to
 * the matching handler; other results show a Toast, or throw for a plain denial.
 */
package com.talrifen.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileUpload;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.googlemap.TalrifenMapManager;

import org.json.JSONObject;

public class TalrifenPermissionManager {
	
	private static final String LOG_TAG = "NXPermissionManager";

	/**
	 * Holds the code from the last getRequestCode call; a type without a case there returns this
	 * old value, which is 0 before any match.
	 */
	private int REQUEST_CODE = 0;

	/**
	 * Constant names must equal the upper-cased simple name of clazz, because
	 * getManifestPermission resolves them with valueOf; a name with no matching constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static enum PermissionType {
		AUDIOHANDLER, CALL, CAMERA, CONTACT, FILEDIALOG, 
		IMAGEPICKER, SMSMANAGER, GEOLISTENER, FILEDOWNLOAD, FILEUPLOAD, 
		TALRIFENMAPMANAGER, VIBRATE, BROWSER, EXTERNALAPI, NETWORKCHECK, 
		SYSTEMMANAGER, BLUETOOTHLE, SPEECHTOTEXT, TEXTTOSPEECHIMP
	}

	/**
	 * Sent with each request and matched again in onRequestPermissionsResult to choose the
	 * handler, so each feature needs its own distinct value.
	 */
	private static final int	REQUEST_AUDIOHANDLER	= 1;
	private static final int 	REQUEST_CALL			= 2;
	private static final int 	REQUEST_CAMERA			= 3;
	private static final int 	REQUEST_CONTACT			= 4;
	private static final int 	REQUEST_FILEDIALOG		= 5;
	private static final int 	REQUEST_IMAGEPICKER		= 6;
	private static final int 	REQUEST_SMS 			= 7;
	private static final int 	REQUEST_GEOLOCATION		= 8;
	private static final int 	REQUEST_FILEDOWNLOAD	= 9;
	private static final int 	REQUEST_FILEUPLOAD		= 10;
	private static final int 	REQUEST_GOOGLEMAP		= 11;
	private static final int 	REQUEST_VIBRATE			= 12;
	private static final int 	REQUEST_BROWSER			= 13;
	private static final int 	REQUEST_EXTERNAL		= 14;
	private static final int 	REQUEST_NETWORKCHECK	= 15;
	private static final int 	REQUEST_GETSDCARD		= 16;
	private static final int 	REQUEST_BLUETOOTHLE		= 17;
	private static final int 	REQUEST_SPEECHTOTEXT	= 18;
	private static final int 	REQUEST_TEXTTOSPEECH	= 19;
	
	private static final String manifestError = "Manifest파일에 권한 추가하거나 권한을 허용 하세요.";
	private static final String permissionError = "해당 기능을 사용 하려면 권한을 허용 하세요.";
	private static final String otherError = "추가 권한 인증이 필요합니다.";
	
	/**
	 * Selectors for showError; a value outside these three shows nothing.
	 */
	private static final int manifestErrorType = 1;
	private static final int permissionErrorType = 0;
	private static final int otherErrorType = 2;
	
	/**
	 * Each group is requested in one requestPermissions call, and hasPermissions needs every entry
	 * in it to be granted.
	 */
	private static final String[] AudioHandlerPermission = {
		Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] CallManiPermission = {
		Manifest.permission.CALL_PHONE
	};
	
	private static final String[] CameraManiPermission = {
		Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] ContactManiPermission = {
		Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
	};
	
	private static final String[] FileDialogPermission = {
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] ImagePickerManiPermission = {
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] SMSManiPermission = {
		Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS
	};
	
	private static final String[] GeoLocationPermission = {
		Manifest.permission.ACCESS_FINE_LOCATION
	};
	
	private static final String[] FileDownloadPermission = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] FileUploadPermission = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] GoogleMapPermission = {
		Manifest.permission.ACCESS_FINE_LOCATION
	};
	
	private static final String[] VibratePermission = {
		Manifest.permission.VIBRATE
	};
	
	private static final String[] BluetoothPermission = {
		Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	private static final String[] BrowserPermission = {
		Manifest.permission.INTERNET
	};
	
	private static final String[] ExternalPermission = {
		Manifest.permission.GET_TASKS
	};
	
	private static final String[] NetworkPermission = {
		Manifest.permission.INTERNET
	};
	
	private static final String[] SDCARDPathPermission = {
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] SpeechToTextPermission = {
		Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET
	};
	
	private Class<?> clazz = null;
	
	/**
	 * Single shared instance; getInstance returns null until createInstance has run.
	 */
	private static TalrifenPermissionManager INSTANCE = null;
	
	private PermissionType permissionType;
	
	private String[] manifestPermission = null;
	
	private Context mContext = null;
	
	// 지도 관련 변수
	TalrifenMapManager mapManager = null;
	
	// 파라미터 변수
	private JSONObject paramObject		= null;
	private String objectId				= null;
	private ConditionVariable cv		= null;
	
	// Plugin 인스턴스
	TalrifenPlugin pluginObject = null;
	
	// 권한 요청 설명을 보여줘야 하는 permission이 있는지 여부
	private boolean isRuntimePermi = false;
	
	private TalrifenPermissionManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Replaces any earlier instance, so clazz, parameters and map manager set on the old one are
	 * not carried over.
	 */
	public static synchronized TalrifenPermissionManager createInstance(Context context) {
		return INSTANCE = new TalrifenPermissionManager(context);
	}
	
	public static synchronized TalrifenPermissionManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Resolves the group from clazz, then returns false at the first denied entry; for CAMERA with
	 * the camera granted but write storage denied, the result is false. It returns true when
	 * mContext or the group is null.
	 */
	public boolean hasPermissions() {
		getManifestPermission();
		
		if((mContext != null) && (manifestPermission != null)) {
			for(String permission : manifestPermission) {
				int permissionCheck = ContextCompat.checkSelfPermission(mContext, permission);
				
				if(permissionCheck == PackageManager.PERMISSION_DENIED) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Only stores values; onRequestPermissionsResult reads them later and passes paramObject to
	 * the granted handler.
	 */
	public void execute(TalrifenPlugin obj, JSONObject json) {
		pluginObject = obj;
		paramObject = json;
	}
	
	/**
	 * Keeps any pluginObject from an earlier call.
	 */
	public void execute(JSONObject json) {
		paramObject = json;
	}
	
	/**
	 * Besides filling manifestPermission, this sets permissionType, which getRequestCode and the
	 * request step both read.
	 */
	private void getManifestPermission() {
		String className = (clazz != null) ? clazz.getName() : null;
		// For a class named com.a.Camera, the text after the last dot is "Camera", which becomes
		// "CAMERA" and resolves to CAMERA; a name with no dot gives lastIndexOf -1, so the whole
		// name is used.
		permissionType = PermissionType.valueOf(className.substring(className.lastIndexOf(".")+1, className.length()).toUpperCase());
		
		Log.d(LOG_TAG, "PermissionType : " + permissionType);
		// A type with no case here, such as BROWSER or TEXTTOSPEECHIMP, leaves manifestPermission
		// as an earlier call left it.
		switch(permissionType) {
			case AUDIOHANDLER:
				manifestPermission = AudioHandlerPermission;
				break;
			case CALL:
				manifestPermission = CallManiPermission;
				break;
			case CAMERA:
				manifestPermission = CameraManiPermission;
				break;
			case CONTACT:
				manifestPermission = ContactManiPermission;
				break;
			case FILEDIALOG:
				manifestPermission = FileDialogPermission;
				break;
			case IMAGEPICKER:
				manifestPermission = ImagePickerManiPermission;
				break;
			case SMSMANAGER:
				manifestPermission = SMSManiPermission;
				break;
			case GEOLISTENER:
				manifestPermission = GeoLocationPermission;
				break;
			case FILEDOWNLOAD:
				manifestPermission = FileDownloadPermission;
				break;
			case FILEUPLOAD:
				manifestPermission = FileUploadPermission;
				break;
			case TALRIFENMAPMANAGER:
				manifestPermission = GoogleMapPermission;
				break;
			case VIBRATE:
				manifestPermission = VibratePermission;
				break;
			case BLUETOOTHLE:
				manifestPermission = BluetoothPermission;
				break;
			case EXTERNALAPI:
				manifestPermission = ExternalPermission;
				break;
			case NETWORKCHECK:
				manifestPermission = NetworkPermission;
				break;
			case SYSTEMMANAGER:
				manifestPermission = SDCARDPathPermission;
				break;
			case SPEECHTOTEXT:
				manifestPermission = SpeechToTextPermission;
				break;
			default:
				break;
		}
	}
	
	public Class<?> getClazz() {
		return clazz;
	}

	public void setMapManager(TalrifenMapManager mapManager) {
		this.mapManager = mapManager;
	}

	/**
	 * Hands the request to ThreadUtils.runOnUiThread. It reads manifestPermission and
	 * permissionType, so hasPermissions must have run first.
	 */
	public void permissionrunUiThread() {
		ThreadUtils.runOnUiThread(new Permissionrun());
	}
	
	/**
	 * Used only as a Runnable through its run method; super.run() is the default Thread.run, which
	 * does nothing without a target.
	 */
	private class Permissionrun extends Thread {
		public void run() {
			// requestPermissions 메소드 안에 권한수락/거부 선택창이 실행되는 로직 발생
			shouldShowRequestPermissionRationale();
			super.run();
		}
	}
	
	/**
	 * Turns permissionType into the code sent with the request, for example CAMERA to 3 and
	 * SYSTEMMANAGER to 16.
	 */
	private int getRequestCode() {
		switch(permissionType) {
			case AUDIOHANDLER:
				REQUEST_CODE = REQUEST_AUDIOHANDLER;
				break;
			case CALL:
				REQUEST_CODE = REQUEST_CALL;
				break;
			case CAMERA:
				REQUEST_CODE = REQUEST_CAMERA;
				break;
			case CONTACT:
				REQUEST_CODE = REQUEST_CONTACT;
				break;
			case FILEDIALOG:
				REQUEST_CODE = REQUEST_FILEDIALOG;
				break;
			case IMAGEPICKER:
				REQUEST_CODE = REQUEST_IMAGEPICKER;
				break;
			case SMSMANAGER:
				REQUEST_CODE = REQUEST_SMS;
				break;
			case GEOLISTENER:
				REQUEST_CODE = REQUEST_GEOLOCATION;
				break;
			case FILEDOWNLOAD:
				REQUEST_CODE = REQUEST_FILEDOWNLOAD;
				break;
			case FILEUPLOAD:
				REQUEST_CODE = REQUEST_FILEUPLOAD;
				break;
			case TALRIFENMAPMANAGER:
				REQUEST_CODE = REQUEST_GOOGLEMAP;
				break;
			case VIBRATE:
				REQUEST_CODE = REQUEST_VIBRATE;
				break;
			case EXTERNALAPI:
				REQUEST_CODE = REQUEST_EXTERNAL;	
				break;
			case NETWORKCHECK:
				REQUEST_CODE = REQUEST_NETWORKCHECK;
				break;
			case SYSTEMMANAGER:
				REQUEST_CODE = REQUEST_GETSDCARD;
				break;
			case BLUETOOTHLE:
				REQUEST_CODE = REQUEST_BLUETOOTHLE;
				break;
			case SPEECHTOTEXT:
				REQUEST_CODE = REQUEST_SPEECHTOTEXT;
				break;
			default:
				break;
		}
		return REQUEST_CODE;
	}
	
	/**
	 * Looks up the main activity each time, so the request is shown by whatever activity
	 * TalrifenAppHelper holds at that moment.
	 */
	private void shouldShowRequestPermissionRationale() {
		TalrifenActivity activity = TalrifenAppHelper.getInstance().getMainActivity();
		
		// The flag ends true when any permission needs a rationale, since break stops the loop.
		// Otherwise each pass sets it back to false, so it reflects only this call, which
		// onRequestPermissionsResult later reads.
		for(String permission : manifestPermission) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				isRuntimePermi = true;
				break;
			} else {
				isRuntimePermi = false;
			}
		}
		
		// 권한 승인 요청(Manifest 등록된 permission을 한번에 처리)
		ActivityCompat.requestPermissions(activity, manifestPermission, getRequestCode());
	}
	
	// permission 관련 오류 메세지 표시
	private void showError(int errorType) {
		// Stays empty for an unknown type, which the isEmpty check below turns into no Toast.
		String errorString = "";
		
		switch(errorType) {
			case manifestErrorType:
				errorString = manifestError;
				break;
			case permissionErrorType:
				errorString = permissionError;
				break;
			case otherErrorType:
				errorString = otherError;
				break;
		}
		
		if(!errorString.isEmpty()) {
			Toast.makeText(mContext, errorString, Toast.LENGTH_LONG).show();
		}
	}
	
	// request에 대한 permission 결과 처리
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) throws TalrifenPermissionException {
		// Starts with this prefix; the else branch appends the requested names.
		String denyPermissions = "require permission : ";
		String grantResult = "";
		
		// grantResults 배열값이 0이면 허용(PackageManager.PERMISSION_GRANTED), -1이면 거부(PackageManager.PERMISSION_DENIED)
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED 
				&& grantResults.length == permissions.length && allGranted(grantResults)) {
			// Reached only when results are present, their count matches the permission count, and
			// each one is granted; an empty grantResults array falls to the else branch.
			for(int i = 0, length = permissions.length; i < length; i++) {
				Log.d(LOG_TAG, "requestCode : " + requestCode + " permission : " + permissions[i]);
			}
			
			// Only IllegalArgumentException from a handler is wrapped; other exceptions leave
			// unchanged.
			try {
				// A code with no case here, such as 13, 19 or 0, is ignored even when every
				// permission was granted.
				switch(requestCode) {
					case REQUEST_CALL:
					case REQUEST_GEOLOCATION:
					case REQUEST_BLUETOOTHLE:
					case REQUEST_EXTERNAL:
					case REQUEST_SMS:
					case REQUEST_IMAGEPICKER:
					case REQUEST_FILEDIALOG:
					case REQUEST_CONTACT:
					case REQUEST_CAMERA:
					case REQUEST_AUDIOHANDLER:
					case REQUEST_VIBRATE:
					case REQUEST_NETWORKCHECK:
						// pluginObject comes from execute(TalrifenPlugin, JSONObject) and must be
						// set for these codes.
						pluginObject.onPermissionGranted(paramObject);
						break;
					
					case REQUEST_FILEDOWNLOAD: 
						// Only a null check on clazz; the call itself goes to the FileDownload
						// singleton.
						if(clazz != null) {
							FileDownload.getInstance().onPermissionGranted(paramObject);
						}
						break;
						
					case REQUEST_FILEUPLOAD: 
						if(clazz != null) {
							FileUpload.getInstance().onPermissionGranted(paramObject);
						}
						break;
							
					case REQUEST_GOOGLEMAP:
						// mapManager comes from setMapManager and must be set before a map
						// request.
						mapManager.onPermissionGranted(paramObject);
						break;
					case REQUEST_GETSDCARD:
						SystemManager.getInstance().onPermissionGranted(paramObject);
						break;
					case REQUEST_SPEECHTOTEXT:
						pluginObject.onPermissionGranted(paramObject);
						break;	
				}
			} catch (IllegalArgumentException e) {
				throw new TalrifenPermissionException(e);
			}
		// 권한이 전부 허용되지 않은 경우
		} else {
			// For permissions {CAMERA, WRITE_EXTERNAL_STORAGE}, this gives the prefix followed by
			// the two full names with a newline between them and none after the last.
			for(int i = 0; i < permissions.length; i++) {
				denyPermissions += permissions[i];
				
				if(i != (permissions.length - 1)) {
					denyPermissions += "\n";
				}
			}
			
			// 권한 요청 설명이 필요한 경우 메세지 추가
			if(isRuntimePermi) {
				// Added right after the last name with no separator; it depends on the flag from
				// the last request.
				denyPermissions += permissionError;
			}
			
			// A granted first result is only possible here when the two array lengths differ or a later permission was denied.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				grantResult = "PERMISSION_GRANTED";
				showError(permissionErrorType);
			} else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				// The constructor shows denyPermissions as a Toast, and the log loop below is
				// skipped.
				throw new TalrifenPermissionException(mContext, denyPermissions);
			} else {
				// With an empty grantResults, no Toast is shown and grantResult stays empty; only
				// the logs below run.
				if(grantResults.length > 0) {
					grantResult = Integer.toString(grantResults[0]);
					showError(otherErrorType);
				}
			}
			
			// Writes one error log line per requested permission, each with the count and the
			// first result.
			for(String permission : permissions) {
				Log.e(LOG_TAG, "grantResults.length : " + grantResults.length + " grantResult : " + grantResult + " permission : " + permission);
			}
		}
	}

	/**
	 * Must be set before hasPermissions. REQUEST_FILEDOWNLOAD and REQUEST_FILEUPLOAD do nothing
	 * when it is null.
	 */
	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Returns true for an empty array; the caller checks for a non-empty array before relying on
	 * this.
	 */
	private boolean allGranted(int[] grantResults) {
		for(int result : grantResults) {
			if(result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
