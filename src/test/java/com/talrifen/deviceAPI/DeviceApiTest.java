package com.talrifen.deviceAPI;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.TalrifenActivityExt;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.util.ThreadUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the device plugin tests: the app started from its launcher (AppStart), requests sent as the engine sends
 * them (TalrifenAppHelper.execDeviceAPI on the platform thread), and the events read from the engine stand-in's
 * log. Robolectric's shadows are the devices.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceApiTest {
	protected TalrifenActivityExt runtime;
	protected Application app;

	@Before
	public void startRuntime() {
		runtime = AppStart.runtime();
		app = RuntimeEnvironment.getApplication();
		// A device grants the normal permissions at install.
		shadowOf(app).grantPermissions(Manifest.permission.VIBRATE, Manifest.permission.INTERNET,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.GET_TASKS);
		AppStart.mark();
	}

	/** Sends {"id", "div", "method", "params"} to execDeviceAPI as the engine does, and waits until it returns. */
	protected static void exec(String id, String div, String method, String params) throws Exception {
		engine("execDeviceAPI", new JSONObject().put("id", id).put("div", div).put("method", method)
				.put("params", new JSONObject(params)).toString());
	}

	/** Calls a private TalrifenAppHelper method with one String on the platform thread, as JNI does. */
	protected static void engine(String name, String argument) throws Exception {
		Method method = TalrifenAppHelper.class.getDeclaredMethod(name, String.class);
		method.setAccessible(true);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		new Handler(ThreadUtils.platformHandler.getLooper()).post(() -> {
			try {
				method.invoke(TalrifenAppHelper.getInstance(), argument);
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				done.countDown();
			}
		});
		AppStart.waitFor(() -> done.getCount() == 0, name + " " + argument);
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
	}

	/** Waits for the engine event "SendDeviceEvent id name json" whose json holds the text, and returns the json. */
	protected static String event(String id, String name, String text) {
		String prefix = "SendDeviceEvent " + id + " " + name + " ";
		String[] found = new String[1];
		AppStart.waitFor(() -> (found[0] = AppStart.engine().stream().filter(l -> l.startsWith(prefix) && l.contains(text))
				.findFirst().orElse(null)) != null, prefix + "with " + text);
		return found[0].substring(prefix.length());
	}

	/** As {@link #event}, parsed. */
	protected static JSONObject json(String id, String name, String text) throws Exception {
		return new JSONObject(event(id, name, text));
	}

	/** How many events of that name, holding the text, the object got since the mark. */
	protected static long count(String id, String name, String text) {
		String prefix = "SendDeviceEvent " + id + " " + name + " ";
		return AppStart.engine().stream().filter(l -> l.startsWith(prefix) && l.contains(text)).count();
	}

	/** Waits for the runtime's permission request with that code, and grants it as the user would. */
	protected void grantWhenAsked(int requestCode) {
		AppStart.waitFor(() -> shadowOf(runtime).getLastRequestedPermission() != null
				&& shadowOf(runtime).getLastRequestedPermission().requestCode == requestCode, "permission request " + requestCode);
		AppStart.answerPermissions(runtime, true);
	}

	/** Waits for an activity started with the action or for the class, and returns its intent. */
	protected Intent started(String actionOrClass) {
		Intent[] found = new Intent[1];
		AppStart.waitFor(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (actionOrClass.equals(i.getAction())
						|| i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, "an activity for " + actionOrClass);
		return found[0];
	}

	/**
	 * Stands in for a device's content provider (contacts, SMS): the platform's tables with the columns the code
	 * uses, in memory. SMS paths select by type (inbox, sent) or by id; contact paths name the table.
	 */
	public static class Provider extends ContentProvider {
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
			return true;
		}

		private static boolean sms(Uri uri) {
			return uri.getAuthority().equals("sms");
		}

		private static String table(Uri uri) {
			return sms(uri) ? "sms" : uri.getPathSegments().get(0);
		}

		private static String where(Uri uri, String selection) {
			String last = uri.getLastPathSegment();
			String own = !sms(uri) || last == null ? null : last.equals("inbox") ? "type = 1"
					: last.equals("sent") ? "type = 2" : "_id = " + Long.parseLong(last);
			return own == null ? selection : selection == null ? own : own + " and (" + selection + ")";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Cursor cursor = db.query(table(uri), projection, where(uri, selection),
					args, null, null, order);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (values.containsKey("raw_contact_id")) {
				values.put("contact_id", values.getAsLong("raw_contact_id"));
			}
			long id = db.insertOrThrow(table(uri), "_id", values);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(table(uri), values, where(uri, selection), args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(table(uri), where(uri, selection), args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
