package com.obtalor.ers.pentaone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.talrifen.TalrifenAppHelper;
import com.talrifen.util.ThreadUtils;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Test support, not a test: plays the script of the server's pages. It calls StandardObject as the engine does,
 * through TalrifenAppHelper.execDeviceAPI on the platform thread, and reads its "_oncallback" replies from the
 * engine stand-in's log.
 */
final class Script {

	static final String ID = "so1";
	private static final String REPLY = "SendDeviceEvent " + ID + " _oncallback ";

	private Script() {
	}

	/**
	 * The running runtime with StandardObject constructed, the engine log marked, and the activities and services
	 * that the start started taken off Robolectric's lists.
	 */
	static TalrifenActivityExt start() throws Exception {
		TalrifenActivityExt runtime = AppStart.runtime();
		while (shadowOf(runtime).getNextStartedActivity() != null || shadowOf(runtime).getNextStartedActivityForResult() != null
				|| shadowOf(runtime.getApplication()).getNextStartedService() != null) {
		}
		exec("{\"id\":\"" + ID + "\",\"div\":\"StandardObject\",\"method\":\"constructor\"}");
		AppStart.platform();
		AppStart.mark();
		return runtime;
	}

	/** Sends callMethod with the service id and its param object (JSON text), as the engine does. */
	static void send(String serviceId, String param) throws Exception {
		exec("{\"id\":\"" + ID + "\",\"div\":\"StandardObject\",\"method\":\"callMethod\",\"params\":{\"serviceid\":\""
				+ serviceId + "\",\"param\":" + param + "}}");
	}

	/** Sends callMethod and waits for its reply. */
	static JSONObject call(String serviceId, String param) throws Exception {
		int before = replies().size();
		send(serviceId, param);
		return reply(before);
	}

	/** Waits for the reply after the first {@code before} replies since the mark. */
	static JSONObject reply(int before) throws Exception {
		AppStart.waitFor(() -> replies().size() > before, "a reply of StandardObject");
		return replies().get(before);
	}

	/** The replies since the mark. */
	static List<JSONObject> replies() {
		return AppStart.engine().stream().filter(l -> l.startsWith(REPLY)).map(l -> {
			try {
				return new JSONObject(l.substring(REPLY.length()));
			} catch (Exception e) {
				throw new AssertionError(l, e);
			}
		}).collect(Collectors.toList());
	}

	private static void exec(String json) throws Exception {
		Method exec = TalrifenAppHelper.class.getDeclaredMethod("execDeviceAPI", String.class);
		exec.setAccessible(true);
		Object helper = TalrifenAppHelper.getInstance();
		new Handler(ThreadUtils.platformHandler.getLooper()).post(() -> {
			try {
				exec.invoke(helper, json);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
