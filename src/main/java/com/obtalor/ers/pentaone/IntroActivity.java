/*
 * Launch screen that runs a chain of checks before opening MainActivity. onCreate stops a rooted
 * device at an exit dialog. Otherwise it checks notification policy access, then the overlay
 * permission, then fetches the auto-go config from the go server. That config can set the GPS
 * interval, end the flow with a maintenance or update dialog, or let it continue. The flow then
 * requires the GPS provider to be on and finally asks for runtime permissions. Each settings
 * screen is opened with its own request code, and onActivityResult re-runs the same check, so the
 * chain only moves on once that condition holds. When every counted permission is granted it
 * starts MainActivity and finishes; otherwise it sends the user to the app settings.
 */
package com.obtalor.ers.pentaone;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.obtalor.ers.pentaone.retrofit.GoAPIInterFace;
import com.obtalor.ers.pentaone.retrofit.RetrofitClient;
import com.obtalor.ers.pentaone.utils.CommonUtil;
import com.obtalor.ers.pentaone.utils.LogUtil;
import com.obtalor.ers.pentaone.utils.dialog.SingleButtonDialog;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class IntroActivity extends AppCompatActivity {
	private static final String TAG = IntroActivity.class.getName();

	/**
	 * @description 권한 정보
	 */
	private String[] permissions = {
			Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
			, Manifest.permission.ACCESS_FINE_LOCATION
			, Manifest.permission.READ_PHONE_STATE
			, Manifest.permission.ACCESS_MEDIA_LOCATION
			, Manifest.permission.CALL_PHONE
			, Manifest.permission.READ_PHONE_NUMBERS
	};

	/**
	 * @description 유저 권한 요청
	 */
	private void requestPermissions() {
		// The answer comes back through onRequestPermissionsResult, which acts only on this
		// request code 100.
		ActivityCompat.requestPermissions(this, permissions, 100);
	}

	/**
	 * @description gps 설정 확인
	 */
	private void checkGps() {

		final LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the GPS provider counts here. A device with network location alone still gets the
		// settings dialog.
		final boolean providerEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (providerEnabled) {
			requestPermissions();
		} else {
			showGpsDialog();
		}
	}

	/**
	 * @description 알림 정책 접근 권한 확인
	 */
	private void checkNotificationPolicy() {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final boolean notificationPolicyAccessGranted = notificationManager.isNotificationPolicyAccessGranted();

		// Without access, the dialog opens the policy settings, and coming back re-enters this
		// method through request code 9997.
		if (!notificationPolicyAccessGranted) {
			showNotificationPolicyDialog();
		} else {
			checkOverlayPermission();
		}
	}

	/**
	 * @description 오버레이 권한 확인
	 */
	private void checkOverlayPermission() {

		if (android.provider.Settings.canDrawOverlays(this)) {
			loadAutoGoConfig();
		} else {
			showOverlayDialog();
		}
	}

	/**
	 * @description 자동출발 설정정보
	 */
	private void loadAutoGoConfig() {
		// Asynchronous: the flow continues from the callbacks below, not from this method.
		Retrofit apiServer = RetrofitClient.getGoServerInstance(this.getApplicationContext());
		GoAPIInterFace service = apiServer.create(GoAPIInterFace.class);
		Call<HashMap<String, Object>> apiCall = service.getAutoGoConfig();
		apiCall.enqueue(new Callback<HashMap<String, Object>>() {
			@Override
			public void onFailure(@NonNull Call<HashMap<String, Object>> call, @NonNull Throwable t) {
				// A network failure does not block startup. The version and cycle checks are
				// skipped and the flow goes straight to the GPS check.
				call.cancel();
				checkGps();
			}

			@Override
			public void onResponse(@NonNull Call<HashMap<String, Object>> call, @NonNull Response<HashMap<String, Object>> response) {
				HashMap<String, Object> result = response.body();

				LogUtil.d(TAG, "###설정정보 result : " + result);

				if (result != null) {

					// With appVersion missing or empty, the callback returns without calling
					// checkGps, so the chain does not continue from here.
					if (result.get("appVersion") == null || result.get("appVersion").toString().equals("")) {
						return;
					}

					int appVersion = 0;
					int defaultCycle = 0;

					if (!result.get("appVersion").toString().equals("0.0")) {
						// Takes the integer part before the first dot of the value's text. For
						// example, "12.0" gives 12, while "0.0" leaves appVersion at 0.
						appVersion = Integer.parseInt(result.get("appVersion").toString().substring(0, result.get("appVersion").toString().indexOf(".")));
					}
					if (result.get("defaultCycle") != null && !result.get("defaultCycle").toString().equals("0.0")) {
						// Same parsing for the cycle in seconds. For example, "15.0" gives 15,
						// which applyGpsUpdateCycle turns into 15000 ms. A missing value leaves it
						// at 0.
						defaultCycle = Integer.parseInt(result.get("defaultCycle").toString().substring(0, result.get("defaultCycle").toString().indexOf(".")));
					}

					//gps 주기 설정
					applyGpsUpdateCycle(defaultCycle);

					// The cycle has already been applied at this point, so it takes effect even
					// when maintenance or an update ends the flow. An appVersion of exactly 9999
					// means maintenance.
					if (appVersion == 9999) {
						showMaintenanceDialog();
						return;
					}
					// If CommonUtil.isAppUpdate says this integer version calls for an update, the
					// update dialog replaces the rest of the chain.
					if (CommonUtil.isAppUpdate(IntroActivity.this, appVersion)) {
						LogUtil.d(TAG, "###업데이트 대상");
						showUpdateDialog();
						return;
					}
				}

				// Also reached when Retrofit gives a null body, for example on a non-2xx response.
				// The config checks are then skipped, as they are on failure.
				checkGps();
			}
		});
	}

	/**
	 * @description gps 업데이트 주기
	 * @param defaultCycle 초단위
	 */
	private void applyGpsUpdateCycle(int defaultCycle) {
		// Zero or a negative value keeps the current interval. A positive value is converted from
		// seconds to milliseconds.
		if (defaultCycle > 0) {
			BaseApplication application = (BaseApplication) this.getApplicationContext();
			application.setGpsUpdatedTimeDefault(defaultCycle * 1000);
		}
	}

	/**
	 * @description gps 설정 다이어로그
	 */
	private void showGpsDialog() {
		String title = this.getResources().getString(R.string.text_notice);
		String content = this.getResources().getString(R.string.msg_gps_use_check);
		String btnText = this.getResources().getString(R.string.text_confirm);

		SingleButtonDialog dialog = new SingleButtonDialog(this, title, content, btnText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Request code 9998 makes onActivityResult call checkGps again, so the dialog
				// returns until GPS is switched on.
				startActivityForResult(intent, 9998);
			}
		});

		dialog.show();
	}

	/**
	 * @description 루팅 등 다이어로그 + 종료
	 */
	private void showRootingDialog() {
		String title = this.getResources().getString(R.string.msg_is_rooting_device_alert_title);
		String content = this.getResources().getString(R.string.msg_is_rooting_device_alert_content);
		String btnText = this.getResources().getString(R.string.text_confirm);

		SingleButtonDialog dialog = new SingleButtonDialog(this, title, content, btnText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// finishAffinity closes this task's activities, and killProcess then ends the
				// process, so nothing else runs after the dialog.
				IntroActivity.this.finishAffinity();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		dialog.show();
	}

	/**
	 * @description 알림 정책 접근 권한 다이어로그
	 */
	private void showNotificationPolicyDialog() {
		String title = this.getResources().getString(R.string.text_notice);
		String content = this.getResources().getString(R.string.msg_notification_policy_access_grantedt);
		String btnText = this.getResources().getString(R.string.text_confirm);

		SingleButtonDialog dialog = new SingleButtonDialog(this, title, content, btnText, (dialogInterface, i) -> {
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			// Request code 9997 leads back to checkNotificationPolicy on return.
			startActivityForResult(intent, 9997);
		});

		dialog.show();
	}

	/**
	 * @description 권한 거부 다이어로그
	 */
	private void showPermissionDeniedDialog() {
		String title = this.getResources().getString(R.string.msg_reqeust_permission_alert_title);
		String content = this.getResources().getString(R.string.msg_permission_denied_alert_content);
		String btnText = this.getResources().getString(R.string.text_confirm);
		SingleButtonDialog dialog = new SingleButtonDialog(this, title, content, btnText, (dialogInterface, i) -> {
			try {
				// Opens this app's details page. If no activity handles that, it opens the app
				// list instead. The intro finishes in both cases, so the flow only restarts when
				// the user launches the app again.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
				finish();
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
				startActivity(intent);
				finish();
			}

		});
		dialog.show();
	}

	/**
	 * @description 서버 점검 다이어로그
	 */
	private void showMaintenanceDialog() {
		String title = this.getResources().getString(R.string.title_server_maintainance);
		String content = this.getResources().getString(R.string.msg_server_maintainance);
		String btnText = this.getResources().getString(R.string.text_confirm);

		SingleButtonDialog dialog = new SingleButtonDialog(this, title, content, btnText, (dialogInterface, i) -> {
			// Shuts down the same way as the root and update dialogs.
			exitApp(dialogInterface, i);
		});
		dialog.show();
	}

	/**
	 * @description 오버레이 다이어로그
	 */
	private void showOverlayDialog() {
		String title = this.getResources().getString(R.string.text_notice);
		String content = this.getResources().getString(R.string.msg_system_alert_window_grantedt);
		String btnText = this.getResources().getString(R.string.text_confirm);

		SingleButtonDialog dialog = new SingleButtonDialog(this, title, content, btnText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setData(Uri.parse("package:" + getPackageName()));
				// Request code 9996 leads back to checkOverlayPermission on return.
				startActivityForResult(intent, 9996);
			}
		});

		dialog.show();
	}

	/**
	 * @description 업데이트 다이어로그
	 */
	private void showUpdateDialog() {
		String title = this.getResources().getString(R.string.msg_update_app_title);
		String content = this.getResources().getString(R.string.msg_update_app_content);
		String btnText = this.getResources().getString(R.string.text_confirm);

		SingleButtonDialog dialog = new SingleButtonDialog(this, title, content, btnText, (dialogInterface, i) -> {
			//업데이트 후 종료
			CommonUtil.moveMarket(this, this.getPackageName());
			// After opening the store, the app closes itself so the old version does not keep
			// running.
			IntroActivity.this.finishAffinity();
			android.os.Process.killProcess(android.os.Process.myPid());
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not read. Each branch checks the actual state again, because the settings
		// screens return no meaningful result.
		switch (requestCode) {
			case 9998:
				checkGps();
				break;
			case 9997:
				checkNotificationPolicy();
				break;
			case 9996:
				checkOverlayPermission();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();

		BaseApplication application = (BaseApplication) this.getApplication();
		// Clears the badge and any shown notifications each time the intro starts.
		CommonUtil.clearBadgeCount(this.getApplicationContext());
		CommonUtil.removeNotification(this.getApplicationContext());

		//루팅 확인
		if (CommonUtil.getRoutingState()) {
			// A rooted device sees only the exit dialog, and none of the other checks run.
			showRootingDialog();
		} else {
			// Start of the chain: notification policy, then overlay, then server config, then GPS,
			// then permissions.
			checkNotificationPolicy();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 100) {
			Map<String, Integer> permissionMap = new HashMap<>();
			boolean allPermissionGranted = true;
			// An empty result array, for example from an interrupted request, is treated the same
			// as a denial.
			if (grantResults.length > 0) {
				LogUtil.d(TAG, "###permissions.length: " + permissions.length);
				for (int i = 0; i < permissions.length; i++) {
					LogUtil.d(TAG, "###permissions[i]  : " + permissions[i]);
					LogUtil.d(TAG, "###grantResults[i]  : " + grantResults[i]);
					// Results for permissions that are newer than the running release are left out
					// of the map. On older devices these cannot be granted, so they do not count
					// against the user.
					if (permissions[i].equals(Manifest.permission.ACCESS_MEDIA_LOCATION)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							permissionMap.put(permissions[i], grantResults[i]);
						}
					} else if (permissions[i].equals(Manifest.permission.READ_PHONE_NUMBERS)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							permissionMap.put(permissions[i], grantResults[i]);
						}
					} else {
						permissionMap.put(permissions[i], grantResults[i]);
					}
				}

				for (String key : permissionMap.keySet()) {

					// 0 is PackageManager.PERMISSION_GRANTED. Any other value for any counted
					// permission marks the whole set as not granted.
					if (permissionMap.get(key) == 0) {
						LogUtil.d(TAG, "###permission granted: " + key);
						LogUtil.d(TAG, "###allpermission: " + allPermissionGranted);

					} else {
						LogUtil.d(TAG, "###permission not granted: " + key);
						allPermissionGranted = false;
					}
				}
				LogUtil.d(TAG, "###allPermissionGranted: " + allPermissionGranted);

				if (allPermissionGranted) {
					LogUtil.d(TAG, "### 권한 모두 동의");
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					LogUtil.d(TAG, "##All permission not granted move to Setting");
					showPermissionDeniedDialog();
				}
			} else {
				LogUtil.d(TAG, "##동의X");
				showPermissionDeniedDialog();
			}
		}
	}

	/**
	 * @description 앱 종료
	 * @param dialogInterface 다이어로그 인터페이스
	 * @param which 아이디
	 */
	private void exitApp(DialogInterface dialogInterface, int which) {
		IntroActivity.this.finishAffinity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "###onResume ");
	}
}
