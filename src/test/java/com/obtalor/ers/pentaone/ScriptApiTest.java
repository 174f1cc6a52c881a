package com.obtalor.ers.pentaone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.GridView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obtalor.ers.pentaone.camera.CameraActivity;
import com.obtalor.ers.pentaone.customview.gallery.CustomGalleryActivity;
import com.obtalor.ers.pentaone.service.GpsService;
import com.obtalor.ers.pentaone.utils.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The app's script API (StandardObject), called as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiTest {

	private static final String LOGIN = "{\"sEngineerCode\":\"E01\",\"sEngineerName\":\"Kim\",\"sPartnerCode\":\"P01\",\"sPartnerName\":\"Partner\"}";
	private static final String ORDER = "{\"sReceptionNumber\":\"R100\",\"sGoOrderNumber\":\"G200\"}";

	@Test
	public void sessionStartsAndStopsTracking() throws Exception {
		Script.start();
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);

		assertEquals("succes", value(Script.call("callMethodSetLogin", LOGIN)));
		assertEquals("E01/Kim/P01/Partner", app.getEngineerCode() + "/" + app.getEngineerName() + "/" + app.getPartnerCode() + "/" + app.getPartnerName());
		assertEquals("E01", new Prefs(app).getStringPref("CONFIG", "ENGINEER_CODE"));
		Intent tracking = shadow.getNextStartedService();
		assertEquals(GpsService.class.getName(), tracking.getComponent().getClassName());
		assertFalse(tracking.hasExtra("eventType"));

		assertEquals("succes", value(Script.call("callMethodSetIsGoReady", "{\"sIsGoReady\":\"true\"}")));
		assertTrue(app.isGoReady());
		String[][] events = {{"callMethodStartGoOrder", "START"}, {"callMethodArriveGoOrder", "ARRIVE"}, {"callMethodFinishGoOrder", "FINISH"}};
		for (String[] event : events) {
			assertEquals("succes", value(Script.call(event[0], ORDER)));
			assertEquals("R100/G200", app.getNowReceptionNumber() + "/" + app.getNowGoOrderNumber());
			assertEquals(event[1], shadow.getNextStartedService().getStringExtra("eventType"));
		}

		assertEquals("succes", value(Script.call("callMethodSetLogOut", "{}")));
		assertEquals("", app.getEngineerCode() + app.getNowGoOrderNumber());
		assertEquals(GpsService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void phrasesAreListedSavedAndDeleted() throws Exception {
		Script.start();
		String seeded = value(Script.call("callMethodSelectSygList", "{}"));
		String[] rows = seeded.split("\\|");
		assertEquals(2, rows.length);
		assertArrayEquals(new String[] {"1", "고객님 교통체증으로 인하여 예정된 시간보다 지연되고 있으니 양해 바랍니다.", "false"}, rows[0].split("\\\\"));

		assertEquals("save", value(Script.call("callMethodSaveSyg", "{\"sValue\":\"5분 후 도착\"}")));
		assertEquals(seeded + "|3\\5분 후 도착\\true", value(Script.call("callMethodSelectSygList", "{}")));

		assertEquals("delete", value(Script.call("callMethodDeleteSyg", "{\"sId\":\"3\"}")));
		assertEquals(seeded, value(Script.call("callMethodSelectSygList", "{}")));
	}

	@Test
	public void cameraPhotosComeBackWithTheirMetadata() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		Script.send("callMethodCamera", "{\"sRcpNo\":\"R100\",\"sImageViewerId\":\"img1\"}");
		ShadowActivity.IntentForResult capture = startedForResult(runtime);
		assertEquals(100, capture.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.obtalor.ers.pentaone.fileprovider", output.getAuthority());
		try (OutputStream out = runtime.getContentResolver().openOutputStream(output)) {
			Files.copy(photo(runtime.getCacheDir(), "shot.jpg").toPath(), out);
		}
		shadowOf(runtime).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertPhoto(value(Script.reply(0)), "img1");

		File taken = photo(runtime.getExternalFilesDir(null), "taken.jpg");
		Script.send("callMethodCustomCamera", "{\"sRcpNo\":\"R100\",\"sImageViewerId\":\"img2\"}");
		ShadowActivity.IntentForResult custom = startedForResult(runtime);
		assertEquals(102, custom.requestCode);
		assertEquals(CameraActivity.class.getName(), custom.intent.getComponent().getClassName());
		assertEquals("R100", custom.intent.getStringExtra("rcpNo"));
		shadowOf(runtime).receiveResult(custom.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", taken.getAbsolutePath()));
		assertPhoto(value(Script.reply(1)), "img2");
	}

	@Test
	public void galleryPicksComeBackAndFilesAreDeleted() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		File picture = photo(runtime.getExternalFilesDir(null), "picture.jpg");
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
		runtime.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

		Script.send("callMethodGallery", "{\"sImageViewerId\":\"img3\"}");
		CustomGalleryActivity single = gallery(runtime, "Gallery");
		((GridView) single.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
		assertPhoto(value(Script.reply(0)), "img3");

		Script.send("callMethodPhotoMultiSelector", "{\"sType\":\"Multi\",\"sIsPhotoChanged\":\"true\"}");
		CustomGalleryActivity multi = gallery(runtime, "Multi");
		((GridView) multi.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
		multi.findViewById(R.id.btn_gallery_ok).performClick();
		String[] picked = value(Script.reply(1)).split("[|$]");
		assertEquals("true", picked[0]);
		assertEquals(picture.getAbsolutePath(), picked[1]);
		assertJpeg(picked[2]);

		Script.send("callMethodDeleteAndroidFile", "{\"sPath\":\"" + picture.getAbsolutePath() + "\"}");
		AppStart.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()), "the media scan");
		assertFalse(picture.exists());
	}

	@Test
	public void handOffsOpenTheOtherApps() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		Script.send("callMethodIntentSms", "{\"sValue\":\"곧 도착합니다\",\"sNumber\":\"01012345678\"}");
		Intent sms = started(runtime);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:01012345678", sms.getDataString());
		assertEquals("곧 도착합니다", sms.getStringExtra("sms_body"));

		Script.send("callMethodCallPhone", "{\"sNumber\":\"01012345678\"}");
		Intent call = started(runtime);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01012345678", call.getDataString());

		Script.send("callMethodWebBrowser", "{\"sUrl\":\"https://example.org/map\"}");
		Intent view = started(runtime);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/map", view.getDataString());

		Script.send("callMethodIntentTmapRoute", "{\"sType\":\"1\",\"sLat\":\"37.5\",\"sLng\":\"127.0\",\"sAddress\":\"Seoul\"}");
		AppStart.waitFor(() -> "티맵 사용 인증에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()), "the TMap refusal");
		assertNull(shadowOf(runtime).getNextStartedActivity());
	}

	@Test
	public void utilitiesAnswer() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		assertEquals("hi", value(Script.call("callMethodTest", "{\"sValue\":\"hi\"}")));
		assertEquals("blutoothInputVal", value(Script.call("resumeInput", "{}")));
		assertEquals("cb1|ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				value(Script.call("callMethodGetSha256", "{\"sTargetValue\":\"abc\",\"sCallBackId\":\"cb1\"}")));
		assertEquals("cb2|%EA%B0%80+b", value(Script.call("callMethodEncodeStr", "{\"sTargetValue\":\"가 b\",\"sEnc\":\"UTF-8\",\"sCallBackId\":\"cb2\"}")));

		shadowOf(runtime.getSystemService(TelephonyManager.class)).setLine1Number("01099998888");
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertEquals("01099998888|" + token, value(Script.call("callMethodIsGetPhoneNumber", "{}")));
	}

	@Test
	public void badInputGetsTheErrorReplyOrNothing() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		JSONObject missing = Script.call("callMethodSaveSyg", "{}");
		assertEquals(-1, missing.getInt("reason"));
		assertEquals("callMethod:No value for sValue", missing.getString("returnvalue"));

		Script.call("callMethodDeleteSyg", "{\"sId\":\"1\"}");
		Script.call("callMethodDeleteSyg", "{\"sId\":\"2\"}");
		assertEquals("", value(Script.call("callMethodSelectSygList", "{}")));
		assertEquals("callMethodTest", Script.call("callMethodTest", "{\"sValue\":\"after\"}").getString("svcid"));
		assertEquals(5, Script.replies().size());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		Script.send("callMethodCallPhone", "{\"sNumber\":\"01012345678\"}");
		AppStart.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("전화걸기 권한이 허용되어 있지 않습니다."), "the toast");
		assertNull(shadowOf(runtime).getNextStartedActivity());
	}

	private static String value(JSONObject reply) throws Exception {
		assertEquals(reply.toString(), 0, reply.getInt("reason"));
		return reply.getString("returnvalue");
	}

	private static Intent started(Activity activity) {
		AppStart.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, "a started activity");
		return shadowOf(activity).getNextStartedActivity();
	}

	private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
		AppStart.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "a started activity");
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static CustomGalleryActivity gallery(Activity runtime, String type) {
		ShadowActivity.IntentForResult pick = startedForResult(runtime);
		assertEquals(103, pick.requestCode);
		assertEquals(type, pick.intent.getStringExtra("type"));
		assertTrue(pick.intent.getBooleanExtra("isPhotoChanged", false));
		return Robolectric.buildActivity(CustomGalleryActivity.class, pick.intent).setup().get();
	}

	/** A photo as a camera writes it: JPEG with the date and place taken. */
	private static File photo(File dir, String name) throws Exception {
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,30/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "127/1,0/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		return file;
	}

	private static void assertPhoto(String payload, String viewerId) {
		String[] parts = payload.split("\\|", -1);
		assertEquals(payload, 5, parts.length);
		assertJpeg(parts[0]);
		assertArrayEquals(new String[] {"2024-05-01 10:20:30", "37.5", "127.0", viewerId}, Arrays.copyOfRange(parts, 1, 5));
	}

	private static void assertJpeg(String base64) {
		byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
		assertEquals(0xFFD8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
	}
}
