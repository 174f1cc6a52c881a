package com.obtalor.ers.pentaone.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Toast;

import com.obtalor.ers.pentaone.R;
import com.obtalor.ers.pentaone.utils.CommonUtil;
import com.obtalor.ers.pentaone.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera screen for one reception. It shows the back camera's preview, and the capture button
 * writes the JPEG to a new file named after the reception number (extra "rcpNo") in the folder of
 * CommonUtil.createImageFile. EXIF DateTime and Orientation are set on the file, and the screen
 * returns RESULT_OK with the absolute path in extra "filePath". If the camera or the file fails,
 * it returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = CameraActivity.class.getName();

	private String rcpNo = "";
	private Camera camera = null;
	private int cameraId = 0;
	/** Clockwise rotation that turns the sensor image upright on this screen. */
	private int pictureRotation = 0;
	private SurfaceHolder holder = null;
	private boolean taking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		String extra = getIntent().getStringExtra("rcpNo");
		if (extra != null) {
			rcpNo = extra;
		}

		SurfaceView preview = findViewById(R.id.camera_preview);
		preview.getHolder().addCallback(this);

		Button capture = findViewById(R.id.btn_capture);
		capture.setOnClickListener(v -> takePicture());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!openCamera()) {
			Toast.makeText(this, R.string.msg_camera_open_fail, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		taking = false;
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private boolean openCamera() {
		int count = Camera.getNumberOfCameras();
		if (count == 0) {
			return false;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		cameraId = 0;
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			LogUtil.d(TAG, "###Camera.open failed : " + e.getMessage());
			camera = null;
			return false;
		}
		if (camera == null) {
			return false;
		}

		Camera.getCameraInfo(cameraId, info);
		int displayDegrees = displayRotationDegrees();
		int previewDegrees;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			pictureRotation = (info.orientation + displayDegrees) % 360;
			previewDegrees = (360 - pictureRotation) % 360;
		} else {
			pictureRotation = (info.orientation - displayDegrees + 360) % 360;
			previewDegrees = pictureRotation;
		}
		camera.setDisplayOrientation(previewDegrees);

		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
		}
		return true;
	}

	private int displayRotationDegrees() {
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	private void startPreview() {
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			LogUtil.d(TAG, "###startPreview IOException : " + e.getMessage());
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void takePicture() {
		if (camera == null || taking) {
			return;
		}
		taking = true;
		camera.takePicture(null, null, (data, cam) -> savePicture(data));
	}

	private void savePicture(byte[] data) {
		try {
			File file = CommonUtil.createImageFile(this, rcpNo, "jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}

			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_DATETIME,
					new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(pictureRotation)));
			exif.saveAttributes();

			LogUtil.d(TAG, "###saved picture : " + file.getAbsolutePath());
			Intent result = new Intent();
			result.putExtra("filePath", file.getAbsolutePath());
			setResult(RESULT_OK, result);
		} catch (IOException e) {
			LogUtil.d(TAG, "###savePicture IOException : " + e.getMessage());
			Toast.makeText(this, R.string.msg_camera_save_fail, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static int exifOrientation(int degrees) {
		switch (degrees) {
			case 90:
				return ExifInterface.ORIENTATION_ROTATE_90;
			case 180:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case 270:
				return ExifInterface.ORIENTATION_ROTATE_270;
			default:
				return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		holder = surfaceHolder;
		if (camera != null && !taking) {
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
