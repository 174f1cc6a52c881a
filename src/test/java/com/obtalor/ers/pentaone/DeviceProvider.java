package com.obtalor.ers.pentaone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Test support, not a test: stands in for the device's own content providers (media store images, contacts, SMS),
 * which AppStart registers for every run. The platform's tables with the columns the code uses, in memory. SMS paths
 * select by type (inbox, sent) or by id; media paths by id, an inserted image getting its file under Pictures/ on
 * the external storage (opened with openFile, by its row's URI only); contact paths name the table. A file scanned (call) gets its image row.
 */
public class DeviceProvider extends ContentProvider {
	private static final String[] IMAGE = {"_data", "_display_name", "mime_type", "is_pending", "date_added"};
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder data = new StringBuilder("create table data(_id integer primary key, raw_contact_id integer,"
				+ " contact_id integer, mimetype text");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(" text");
		}
		db.execSQL(data.append(')').toString());
		db.execSQL("create table raw_contacts(_id integer primary key)");
		db.execSQL("create table groups(_id integer primary key, title text, sourceid text, deleted integer,"
				+ " should_sync integer, group_visible integer)");
		db.execSQL("create table sms(_id integer primary key, address text, body text, type integer, date integer)");
		db.execSQL("create table images(_id integer primary key, " + String.join(" text, ", IMAGE) + " integer)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getAuthority().equals("sms") ? "sms" : media(uri) ? "images" : uri.getPathSegments().get(0);
	}

	private static boolean media(Uri uri) {
		return uri.getAuthority().equals(MediaStore.AUTHORITY);
	}

	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		String own = media(uri) ? (last.matches("\\d+") ? "_id = " + last : null)
				: !uri.getAuthority().equals("sms") || last == null ? null : last.equals("inbox") ? "type = 1"
				: last.equals("sent") ? "type = 2" : "_id = " + Long.parseLong(last);
		return own == null ? selection : selection == null ? own : own + " and (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		Cursor cursor = db.query(table(uri), projection, where(uri, selection), args, null, null, order);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values.containsKey("raw_contact_id")) {
			values.put("contact_id", values.getAsLong("raw_contact_id"));
		}
		if (media(uri)) {
			values.keySet().retainAll(Arrays.asList(IMAGE));
			if (!values.containsKey("_data")) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				dir.mkdirs();
				values.put("_data", new File(dir, values.getAsString("_display_name")).getPath());
			}
			values.put("date_added", System.currentTimeMillis() / 1000);
		}
		long id = db.insertOrThrow(table(uri), "_id", values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		if (media(uri)) {
			values.keySet().retainAll(Arrays.asList(IMAGE));
		}
		return db.update(table(uri), values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), args);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// As the media provider does, only a URI that names a row (its id last) opens a file.
		String last = uri.getLastPathSegment();
		try (Cursor cursor = last == null || !last.matches("\\d+") ? null : query(uri, new String[] {"_data"}, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	/**
	 * MediaStore.scanFile (which Intent uses to hand a file:// capture output over as content): the file's image row,
	 * found by its path or added, comes back as EXTRA_STREAM.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
			return super.call(method, arg, extras);
		}
		Uri uri;
		try (Cursor row = db.query("images", new String[] {"_id"}, "_data = ?", new String[] {arg}, null, null, null)) {
			if (row.moveToFirst()) {
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
			} else {
				ContentValues values = new ContentValues();
				values.put("_data", arg);
				values.put("_display_name", new File(arg).getName());
				uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return media(uri) ? "image/jpeg" : null;
	}
}
