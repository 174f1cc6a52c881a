package com.talrifen.deviceAPI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
}
