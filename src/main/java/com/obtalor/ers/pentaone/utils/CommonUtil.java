package com.obtalor.ers.pentaone.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the app's screens, the script API and the GPS service.
 */
public class CommonUtil {

	private static final String TAG = CommonUtil.class.getName();

	/** Places where a su binary or a superuser app is found on rooted devices. */
	private static final String[] ROOTING_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
			"/su/bin/su", "/system/app/Superuser.apk"
	};

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Rooting check: true when one of the usual su binaries or the superuser app is on the device.
	 */
	public static boolean getRoutingState() {
		for (String path : ROOTING_PATHS) {
			if (new File(path).exists()) {
				LogUtil.d(TAG, "###rooting file found : " + path);
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the launcher badge through the badge broadcast that launchers listen to. Launchers
	 * that take the badge from the notifications are cleared by removeNotification.
	 */
	public static void clearBadgeCount(Context context) {
		try {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launch == null || launch.getComponent() == null) {
				return;
			}
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", 0);
			intent.putExtra("badge_count_package_name", context.getPackageName());
			intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			LogUtil.d(TAG, "###clearBadgeCount Exception : " + e.getMessage());
		}
	}

	/** Cancels the app's notifications. A running foreground service keeps its own. */
	public static void removeNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancelAll();
		}
	}

	/** True only when the server's version is above the installed versionCode. */
	@SuppressWarnings("deprecation")
	public static boolean isAppUpdate(Context context, int serverVersion) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return serverVersion > info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Opens the store page of the package, or its web page when no store app is there. */
	public static void moveMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(web);
		}
	}

	/** Current local time as yyyyMMddHHmmss. */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/** Line-1 number of the SIM, or "" when there is none or the permission is missing. */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = null;
		try {
			if (tm != null) {
				number = tm.getLine1Number();
			}
		} catch (SecurityException e) {
			LogUtil.d(TAG, "###getPhoneNumber SecurityException : " + e.getMessage());
		}
		return number == null ? "" : number;
	}

	/** SHA-256 digest of the UTF-8 text, as lower-case hex. */
	public static String sha256(String value) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** URL-encodes the value with the named charset, e.g. "UTF-8" or "EUC-KR". */
	public static String encodeStr(String value, String enc) throws Exception {
		return URLEncoder.encode(value, enc);
	}

	/** Shows a long toast. Posts to the main thread, so any thread may call it. */
	public static void showToastMsg(Context context, String msg) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
	}

	/**
	 * Creates a new empty file prefix_yyyyMMddHHmmss.ext in the app's external Pictures folder,
	 * which the FileProvider paths (res/xml/file_paths.xml) cover.
	 */
	public static File createImageFile(Context context, String prefix, String ext) throws IOException {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			throw new IOException("external storage is not available");
		}
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File file = new File(dir, prefix + "_" + getCurrentDateTime() + "." + ext);
		if (!file.createNewFile()) {
			throw new IOException("cannot create " + file);
		}
		return file;
	}

	/**
	 * Turns the bitmap upright by the EXIF orientation and scales it to scalePercent of its size
	 * (100 keeps it).
	 */
	public static Bitmap rotateImage(ExifInterface exif, Bitmap bitmap, int scalePercent) {
		if (bitmap == null) {
			return null;
		}
		int degrees;
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
		}
		if (degrees == 0 && scalePercent == 100) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		matrix.postScale(scalePercent / 100f, scalePercent / 100f);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** Scales the bitmap down so its longer edge is at most maxPx. A smaller one is returned as is. */
	public static Bitmap resizeBitmapImage(Bitmap source, int maxPx) {
		if (source == null) {
			return null;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		if (width <= maxPx && height <= maxPx) {
			return source;
		}
		float ratio = (float) maxPx / Math.max(width, height);
		int newWidth = Math.max(1, Math.round(width * ratio));
		int newHeight = Math.max(1, Math.round(height * ratio));
		return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
	}

	/** JPEG at the given quality, as Base64 without line breaks ("" for no bitmap). */
	public static String encodeBase64Image(Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** Content Uri of the newest image in MediaStore, or null when there is none. */
	public static Uri getLastCaptureImageUri(Context context) {
		String[] projection = { MediaStore.Images.Media._ID };
		try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
			if (cursor != null && cursor.moveToFirst()) {
				return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
			}
		}
		return null;
	}

	/** MediaStore content Uri of the image file at path, or null when MediaStore does not hold it. */
	@SuppressWarnings("deprecation")
	public static Uri getUriFromPath(String path, Context context) {
		String[] projection = { MediaStore.Images.Media._ID };
		try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
			}
		}
		return null;
	}
}
