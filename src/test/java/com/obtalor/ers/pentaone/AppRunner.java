package com.obtalor.ers.pentaone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;

import com.talrifen.TalrifenAppHelper;
import com.talrifen.notification.TalrifenNotificationService;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import stubs.server.ServerStandIn;

/**
 * The start, not a test: {@code mvn -q test -Dtest=AppRunner} runs the app from its launcher to its running
 * runtime (see {@link AppStart}), printing each step, what the server stand-in received and what the engine
 * stand-in reported. With {@code -Dsteps=FILE} it then plays the engine's part, one line at a time ('#' starts
 * a comment):
 * <pre>
 * {"div":"Vibrator","id":"v1","method":"constructor"}  a device-API request: TalrifenAppHelper.execDeviceAPI
 * TalrifenAppHelper.setOrientation 3        a method of TalrifenAppHelper, TalrifenLayout, the main TalrifenView
 * TalrifenPluginUtils.callMethod map1 load {}   or TalrifenPluginUtils, called on the platform thread; arguments
 *                                           split at spaces, the last taking the rest; null is null
 * location 37.56 126.97                     a GPS fix
 * result -1 content://media/1               answers the runtime's last activity started for a result
 * push title=Hi message=Go                  a push delivered to TalrifenNotificationService
 * wait 2000                                 lets the app run for that many milliseconds
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	private int engineLines;
	private int serverPosts;

	@Test
	public void run() throws Exception {
		String url = AppStart.server().url();
		AppStart.steps = this::step;
		step("server stand-in at " + url);
		TalrifenActivityExt runtime = AppStart.runtime();
		String steps = System.getProperty("steps");
		if (steps != null) {
			for (String line : Files.readAllLines(Path.of(steps))) {
				if (!line.isBlank() && !line.startsWith("#")) {
					System.out.println("== " + line);
					play(runtime, line.trim());
					AppStart.idle();
					flush();
				}
			}
		}
	}

	private void step(String step) {
		System.out.println("== " + step);
		flush();
	}

	/** Prints what the engine stand-in reported and the server stand-in kept since the last call. */
	private void flush() {
		java.util.List<String> lines = AppStart.engine();
		for (String line : lines.subList(Math.min(engineLines, lines.size()), lines.size())) {
			System.out.println("   engine: " + line);
		}
		engineLines = lines.size();
		java.util.List<ServerStandIn.Post> posts = AppStart.server().posts();
		for (ServerStandIn.Post post : posts.subList(serverPosts, posts.size())) {
			System.out.println("   server kept: " + post.api() + " " + post.body() + " -> " + post.resultCode());
		}
		serverPosts = posts.size();
	}

	private void play(TalrifenActivityExt runtime, String line) throws Exception {
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "location":
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(rest.split("\\s+")[0]));
			fix.setLongitude(Double.parseDouble(rest.split("\\s+")[1]));
			fix.setTime(System.currentTimeMillis());
			shadowOf(runtime.getSystemService(LocationManager.class)).simulateLocation(fix);
			return;
		case "result":
			ShadowActivity.IntentForResult started = shadowOf(runtime).getNextStartedActivityForResult();
			String[] answer = rest.split("\\s+");
			Intent data = answer.length > 1 ? new Intent().setData(Uri.parse(answer[1])) : null;
			shadowOf(runtime).receiveResult(started.intent, Integer.parseInt(answer[0]), data);
			return;
		case "push":
			Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
			for (String pair : rest.split("\\s+")) {
				push.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			Robolectric.buildService(TalrifenNotificationService.class, push).create().startCommand(0, 1);
			return;
		case "wait":
			long end = System.currentTimeMillis() + Long.parseLong(rest);
			AppStart.waitFor(() -> System.currentTimeMillis() > end, "the wait");
			return;
		default:
		}
		TalrifenAppHelper helper = TalrifenAppHelper.getInstance();
		if (line.startsWith("{")) {
			onPlatform(helper, helper.getClass().getDeclaredMethod("execDeviceAPI", String.class), line);
			return;
		}
		String type = words[0].substring(0, words[0].indexOf('.'));
		String name = words[0].substring(words[0].indexOf('.') + 1);
		TalrifenLayout layout = runtime.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		Object target = type.equals("TalrifenAppHelper") ? helper : type.equals("TalrifenLayout") ? layout
				: type.equals("TalrifenView") ? layout.getMainView() : null;
		Class<?> cls = target != null ? target.getClass() : TalrifenPluginUtils.class;
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				Object[] args = method.getName().equals(name) ? args(method, rest) : null;
				if (args != null) {
					onPlatform(target, method, args);
					return;
				}
			}
		}
		throw new IllegalArgumentException("no such method: " + line);
	}

	/** The words converted to the method's parameter types, or null when they do not fit. */
	private static Object[] args(Method method, String rest) {
		Class<?>[] types = method.getParameterTypes();
		String[] words = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
		if (words.length != types.length || (types.length == 0 && !rest.isEmpty())) {
			return null;
		}
		Object[] args = new Object[types.length];
		try {
			for (int i = 0; i < types.length; i++) {
				String w = words[i];
				Class<?> t = types[i];
				args[i] = t == String.class ? (w.equals("null") ? null : w) : t == int.class ? Integer.valueOf(w)
						: t == long.class ? Long.valueOf(w) : t == short.class ? Short.valueOf(w)
						: t == double.class ? Double.valueOf(w) : t == float.class ? Float.valueOf(w)
						: t == boolean.class && (w.equals("true") || w.equals("false")) ? Boolean.valueOf(w) : null;
				if (args[i] == null && !(t == String.class && w.equals("null"))) {
					return null;
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return args;
	}

	/** Calls the method on the platform thread, as the engine does, and prints what it returned or threw. */
	private static void onPlatform(Object target, Method method, Object... args) {
		CountDownLatch done = new CountDownLatch(1);
		method.setAccessible(true);
		new Handler(ThreadUtils.platformHandler.getLooper()).post(() -> {
			try {
				Object result = method.invoke(target, args);
				if (method.getReturnType() != void.class) {
					System.out.println("   returned: " + (result instanceof int[] ? java.util.Arrays.toString((int[]) result)
							: result instanceof Object[] ? java.util.Arrays.toString((Object[]) result) : result));
				}
			} catch (InvocationTargetException e) {
				System.out.println("   threw: " + e.getCause());
			} catch (IllegalAccessException e) {
				System.out.println("   threw: " + e);
			} finally {
				done.countDown();
			}
		});
		AppStart.waitFor(() -> done.getCount() == 0, method.getName());
	}
}
