package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.obtalor.ers.pentaone.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** takePicture and open hand the photo from the camera or gallery app back as "_oncapture" / "_onsuccess". */
public class CameraTest extends DeviceApiTest {
	private static final String PHOTO = "{\"quality\":\"80\",\"width\":\"0\",\"height\":\"0\",\"encodingType\":\"jpg\","
			+ "\"gettype\":\"data\",\"usegallery\":false}";

	@Test
	public void takePictureSavesAndSendsThePhoto() throws Exception {
		exec("cam", "Camera", "constructor", "{}");
		exec("cam", "Camera", "takePicture", PHOTO);
		Intent capture = forResult(MediaStore.ACTION_IMAGE_CAPTURE);
		// The intent is recorded before the platform thread hands its file:// output over as content.
		AppStart.waitFor(() -> "content".equals(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme()), "the output as content");
		File shot;
		try (Cursor output = app.getContentResolver().query(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] {MediaStore.Images.Media.DATA}, null, null, null)) { // the file:// output, handed over as content
			output.moveToFirst();
			shot = new File(output.getString(0));
		}
		jpeg(shot); // what the camera app writes
		shadowOf(runtime).receiveResult(capture, Activity.RESULT_OK, null);

		JSONObject photo = json("cam", "_oncapture", "imagedata");
		assertEquals("0", photo.getString("reason"));
		assertEquals(4, photo.getInt("imagewidth"));
		assertEquals(3, photo.getInt("imageheight"));
		String url = photo.getString("url");
		assertTrue(url, url.matches("%USERAPP%_resource_/_devicepics_/\\d+\\.JPEG"));
		assertEquals(url, photo.getJSONArray("imagefile").getJSONObject(0).getString("fullpath"));
		File saved = new File(app.getFilesDir(), "TALRIFEN/" + url.substring("%USERAPP%".length()));
		assertArrayEquals(Files.readAllBytes(saved.toPath()), Base64.decode(photo.getString("imagedata"), Base64.DEFAULT));
		AppStart.waitFor(() -> !shot.exists(), "the camera's file removed");
	}

	@Test
	public void openTakesThePhotoFromTheGallery() throws Exception {
		File picked = new File(app.getCacheDir(), "picked.jpg");
		jpeg(picked);
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DATA, picked.getPath());
		Uri inGallery = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		exec("ip", "ImagePicker", "constructor", "{}");
		exec("ip", "ImagePicker", "open", PHOTO);
		Intent pick = forResult(Intent.ACTION_PICK);
		shadowOf(runtime).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(inGallery));

		JSONObject photo = json("ip", "_onsuccess", "imagefile");
		assertFalse(photo.has("imagewidth"));
		assertTrue(photo.getString("url").startsWith("%USERAPP%_resource_/_devicepics_/"));
		assertTrue(photo.has("imagedata"));
		assertTrue(picked.exists());

		AppStart.mark(); // a file:// pick is read from its path
		exec("ip", "ImagePicker", "open", PHOTO);
		Intent again = forResult(Intent.ACTION_PICK);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, again.getData()); // the user's photos
		shadowOf(runtime).receiveResult(again, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		event("ip", "_onsuccess", "imagefile");

		// a Google Photos pick whose photo cannot be opened
		Robolectric.setupContentProvider(NoFiles.class, "com.google.android.apps.photos.contentprovider");
		exec("ip", "ImagePicker", "open", PHOTO);
		shadowOf(runtime).receiveResult(forResult(Intent.ACTION_PICK), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/photo.jpg")));
		event("ip", "_onerror", "{\"errorcode\":\"1303\"");
	}

	/** A provider that holds no files: opening one throws FileNotFoundException. */
	public static class NoFiles extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void cancelsAreErrors() throws Exception {
		exec("cam", "Camera", "constructor", "{}");
		exec("cam", "Camera", "takePicture", PHOTO);
		shadowOf(runtime).receiveResult(forResult(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
		event("cam", "_onerror", "{\"errorcode\":\"8001\",\"errormsg\":\"Camera Application Cancel\"}");

		exec("ip", "ImagePicker", "constructor", "{}");
		exec("ip", "ImagePicker", "open", PHOTO);
		shadowOf(runtime).receiveResult(forResult(Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
		event("ip", "_onerror", "{\"errorcode\":\"1301\",\"errormsg\":\"Image Picker Application Cancel\"}");
	}

	private Intent forResult(String action) {
		Intent[] found = new Intent[1];
		AppStart.waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(runtime).getNextStartedActivityForResult();
			found[0] = next == null ? null : next.intent;
			return found[0] != null && action.equals(found[0].getAction());
		}, "an activity for " + action);
		return found[0];
	}

	private static void jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}
}
