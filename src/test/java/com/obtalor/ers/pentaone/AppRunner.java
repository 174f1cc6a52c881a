package com.obtalor.ers.pentaone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.notification.TalrifenNotificationService;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenViewAccessHelper;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.server.ServerStandIn;

/**
 * The start, not a test: {@code mvn -q test -Dtest=AppRunner} runs the app from its launcher to its running
 * runtime (see {@link AppStart}), printing each step, what the server stand-in received and what the engine
 * stand-in reported. {@code -Dgate=deny} denies the gate's permission request; a start that stops at a gate dialog
 * (denied, maintenance or update, as stubs/server/settings.properties gives appVersion) prints it and ends. With
 * {@code -Dsteps=FILE} it then plays the engine's, the device's and the user's part, one line at a time ('#'
 * starts a comment; {@code ${server}} in a line stands for the server stand-in's URL):
 * <pre>
 * {"div":"Vibrator","id":"v1","method":"constructor"}  a device-API request: TalrifenAppHelper.execDeviceAPI
 * TalrifenAppHelper.setOrientation 3        a method of TalrifenAppHelper, TalrifenLayout, the main TalrifenView,
 * TalrifenView#5.resize 0,0,200,100         the window of handle 5
 * TalrifenPluginUtils.callMethod #31 Navigate http://x/   or TalrifenPluginUtils, called on the platform
 *                                           thread; the overloads with the most parameters tried first;
 *                                           arguments split at spaces, the last taking the rest; null is
 *                                           null, L,T,R,B a Rect, #H the window of handle H, [A,B] a
 *                                           TalrifenExAPIVariantArray; a call waiting on a dialog (alert, confirm)
 *                                           lets the next step run and prints its value when it returns
 * location 37.56 126.97                     a GPS fix
 * result -1 [URI|FILE] [key=value...]       answers the runtime's last activity started for a result with that
 *                                           data URI and extras; a FILE is what the camera app writes to the
 *                                           output of ACTION_IMAGE_CAPTURE
 * push title=Hi message=Go                  a push delivered to TalrifenNotificationService
 * grant | deny                              answers the runtime's last permission request: all granted / the
 *                                           first denied
 * pause | resume | destroy                  the runtime goes to the background / comes back / is closed (and
 *                                           the engine shut down)
 * press positive|negative|neutral           clicks that button of the dialog showing
 * notification                              taps the last notification posted
 * open                                      creates the activity the app last started and prints what it shows;
 *                                           when it finishes, its result goes back to the runtime
 * tap NAME | tap-item 2                     clicks the view of the opened activity whose id name or text is NAME /
 *                                           row 2 of its list or grid, and prints what it then shows or that it
 *                                           closed; with no opened activity showing, tap-item picks row 2 of the
 *                                           showing dialog's list and prints the row and whether the dialog closed
 * sensor 0 0 9.81                           an accelerometer reading to the registered listeners
 * accessibility on | hover 50 40            a screen reader on (touch exploration) / its finger on the main view
 *                                           at 50,40 and off (the engine hears of it when the element under the
 *                                           finger changed; the stand-in's hit test finds none)
 * accessibility node | next | previous      prints the main view's accessibility-focused virtual node (class,
 *                                           text, checked, bounds) / a screen reader's swipe on it: the next /
 *                                           previous element action
 * touch DOWN|MOVE|UP 30 40 | key 4          a touch / key event dispatched to the main TalrifenView (a key code or
 *                                           KEYCODE_ name); consecutive touch steps come 50 ms apart, so DOWN,
 *                                           UP is a tap, DOWN, UP, DOWN, UP a double tap and DOWN, MOVE, UP a
 *                                           drag; a wait between them, or any other step, lets the app's clock
 *                                           run on
 * sms +821012345678 hi                      an incoming SMS: kept in the inbox and broadcast to the manifest's
 *                                           receiver
 * page-loaded #31 [TITLE]                   the web view of plugin window 31 finishes loading its last URL: its
 *                                           clients told page started, title, finished; the URL kept in history
 * ble-found 00:11:22:33:44:55 Band          a BLE device seen by the running scan; when the app connects, it
 *                                           offers service 0000fff0-0000-1000-8000-00805f9b34fb with
 *                                           characteristic 0000fff1-... (read, write, notify), valued its name; a
 *                                           written value comes back as a notification
 * sms-sent                                  the messaging app sends the last SENDTO smsto: draft: its number and
 *                                           sms_body filed in the sent box
 * ui TalrifenLayout.setSecure true          a call as above, made on the main (UI) thread instead
 * type TEXT                                composes the text in the main TalrifenView's input connection, growing
 *                                           a character at a time, then commits it, as a keyboard does, and
 *                                           prints the result the engine is to read
 * map #32 click|longclick 37.5,127.0        a user's touch on the map of plugin window 32, through the listeners
 * map #32 marker m1 | drag m1 37.6,127.1    the app set on the map: a click / long click there, a click on marker
 *                                           m1 (its item name), a drag of it to that point (start, move, end);
 *                                           prints what the app's map view logged
 * bridge #31 fireUserNotify Hello           the page in window 31 calls its talrifen JavaScript interface, on a
 *                                           bridge thread as a page's script does
 * broadcast ACTION [key=value...]           another app's broadcast to the app, string extras
 * picture /tmp/shot.jpg                     the next picture the device's camera takes is that file's bytes
 * rotate 1                                  the user turns the phone: the display's rotation becomes
 *                                           Surface.ROTATION_90 (0-3)
 * wait 2000                                 lets the app run for that many milliseconds, the main looper's
 *                                           clock moving as real time does
 * </pre>
 * After each step the app runs on for half a second (its clock keeping pace with real time, as in wait), and it
 * prints the engine's and the server's lines, the services started and stopped (see {@link AppStart#services}), and
 * the activities started, toasts, dialogs (their texts, [buttons]) and notifications shown, and whether the
 * runtime's window turned secure; it plays the system's DownloadManager (see {@link #answer}).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	private static final Object NO = new Object();

	private int engineLines;
	private int serverPosts;
	private int toasts;
	private int dialogs;
	private final Set<Notification> notifications = new HashSet<>();
	private Notification lastNotification;
	private boolean running;
	private boolean background;
	private boolean secure;
	/** The last call made on the platform thread, which may still wait on a dialog. */
	private CountDownLatch pending;
	private Intent lastStarted;
	/** The last message handed to the messaging app (SENDTO smsto:). */
	private Intent smsDraft;
	private ActivityController<? extends Activity> opened;
	private ShadowActivity.IntentForResult openedForResult;
	private long downTime;
	private final List<BluetoothDevice> found = new ArrayList<>();
	/** The characteristic each GATT connection to a found device offers, and the last value written to it. */
	private final Map<BluetoothGatt, BluetoothGattCharacteristic> offered = new HashMap<>();
	private final Map<BluetoothGatt, byte[]> written = new HashMap<>();
	/** The thread a call runs on instead of the platform thread: the main thread, or a web page's bridge thread. */
	private Looper callOn;
	/** The id of the last download the system's DownloadManager played. */
	private long downloaded = -1;

	@Test
	public void run() throws Exception {
		String url = AppStart.server().url();
		AppStart.steps = this::step;
		AppStart.grantAtGate = !"deny".equals(System.getProperty("gate"));
		step("server stand-in at " + url);
		TalrifenActivityExt runtime = AppStart.runtime();
		running = runtime != null;
		String steps = System.getProperty("steps");
		if (running && steps != null) {
			List<String> lines = new ArrayList<>(Files.readAllLines(Path.of(steps)));
			lines.removeIf(line -> line.isBlank() || line.startsWith("#"));
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				System.out.println("== " + line);
				play(runtime, line.trim().replace("${server}", url));
				if (line.startsWith("touch ") && i + 1 < lines.size() && lines.get(i + 1).startsWith("touch ")) {
					// A touch followed by a touch: 50 ms later, so a press is no long press and a second tap makes a
					// double tap; the engine hears it now.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					CountDownLatch sent = new CountDownLatch(1);
					ThreadUtils.platformHandler.post(sent::countDown);
					sent.await(AppStart.TIMEOUT, TimeUnit.MILLISECONDS);
				} else {
					runFor(250);
					answer(runtime);
					runFor(250);
				}
				flush();
			}
		}
	}

	private void step(String step) {
		System.out.println("== " + step);
		flush();
	}

	/** Prints what the engine and server stand-ins got, and what the app started and showed, since the last call. */
	private void flush() {
		AppStart.services(line -> System.out.println("   " + line));
		List<String> lines = AppStart.engine();
		for (String line : lines.subList(Math.min(engineLines, lines.size()), lines.size())) {
			System.out.println("   engine: " + line);
		}
		engineLines = lines.size();
		List<ServerStandIn.Post> posts = AppStart.server().posts();
		for (ServerStandIn.Post post : posts.subList(serverPosts, posts.size())) {
			System.out.println("   server kept: " + post.api() + " " + post.body() + " -> " + post.resultCode());
		}
		serverPosts = posts.size();
		List<Intent> started = new ArrayList<>();
		for (Intent i; running && (i = shadowOf(AppStart.runtime()).getNextStartedActivity()) != null; ) {
			started.add(0, i);
		}
		for (Intent i : started) {
			lastStarted = i;
			smsDraft = Intent.ACTION_SENDTO.equals(i.getAction()) && "smsto".equals(i.getScheme()) ? i : smsDraft;
			System.out.println("   activity started: " + i.getAction() + " " + i.getData() + " " + i.getComponent() + " " + i.getExtras());
		}
		boolean secure = running && (AppStart.runtime().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
		if (secure != this.secure) {
			this.secure = secure;
			System.out.println("   window secure: " + secure);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog dialog : shown.subList(dialogs, shown.size())) {
			System.out.println("   dialog:" + texts(dialog.getWindow().getDecorView()));
		}
		dialogs = shown.size();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (notifications.add(n)) {
				lastNotification = n;
				System.out.println("   notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
			}
		}
	}

	/** The texts a view shows, buttons in brackets. */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			return text.isEmpty() ? "" : view instanceof Button ? " [" + text + "]" : " " + text;
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	private void play(TalrifenActivityExt runtime, String line) throws Exception {
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		ActivityController<TalrifenActivityExt> controller = AppStart.runtimeController();
		TalrifenLayout layout = runtime.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		long now = SystemClock.uptimeMillis();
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
			Intent data = null;
			for (String word : Arrays.asList(answer).subList(1, answer.length)) {
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction()) && !word.contains("=")) {
					try (OutputStream out = runtime.getContentResolver().openOutputStream(
							started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
						Files.copy(Path.of(word), out);
					}
				} else if (word.contains("=")) {
					put(data = data == null ? new Intent() : data, word);
				} else {
					data = (data == null ? new Intent() : data).setData(word.contains(":") ? Uri.parse(word) : Uri.fromFile(new File(word)));
				}
			}
			shadowOf(runtime).receiveResult(started.intent, Integer.parseInt(answer[0]), data);
			return;
		case "push":
			Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
			for (String pair : rest.split("\\s+")) {
				put(push, pair);
			}
			Robolectric.buildService(TalrifenNotificationService.class, push).create().startCommand(0, 1);
			return;
		case "grant":
		case "deny":
			AppStart.answerPermissions(runtime, words[0].equals("grant"));
			return;
		case "pause":
			controller.pause().stop();
			background = true;
			return;
		case "resume":
			controller.restart().resume();
			background = false;
			return;
		case "destroy":
			(background ? controller : controller.pause().stop()).destroy();
			running = false;
			AppStart.waitFor(TalrifenAppHelper.getInstance()::isDestroyed, "the engine's shutdown");
			System.out.println("   engine shut down: isDestroyed() " + TalrifenAppHelper.getInstance().isDestroyed());
			return;
		case "press":
			Dialog dialog = ShadowDialog.getLatestDialog();
			int which = rest.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
					: rest.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
			(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
					: dialog.getWindow().getDecorView().getTouchables().get(0)).performClick();
			AppStart.waitFor(() -> pending == null || pending.getCount() == 0, "the call waiting on the dialog");
			return;
		case "notification":
			lastNotification.contentIntent.send();
			AppStart.idle();
			Intent tap = shadowOf(runtime).peekNextStartedActivity();
			if (tap != null && runtime.getComponentName().equals(tap.getComponent())) {
				controller.newIntent(tap);
				if (background) {
					controller.restart().resume();
					background = false;
				}
			}
			return;
		case "open":
			openedForResult = shadowOf(runtime).peekNextStartedActivityForResult();
			openedForResult = openedForResult != null && openedForResult.intent == lastStarted
					? shadowOf(runtime).getNextStartedActivityForResult() : null;
			opened = Robolectric.buildActivity(Class.forName(lastStarted.getComponent().getClassName())
					.asSubclass(Activity.class), lastStarted).setup();
			System.out.println("   opened:" + texts(opened.get().getWindow().getDecorView()));
			return;
		case "tap":
			if (closed()) {
				return;
			}
			find(opened.get().getWindow().getDecorView(), v -> rest.equals(idName(v))
					|| v instanceof TextView && rest.contentEquals(((TextView) v).getText())).performClick();
			shows();
			return;
		case "tap-item":
			Dialog menu = ShadowDialog.getLatestDialog();
			boolean onMenu = (opened == null || opened.get().isFinishing()) && menu instanceof AlertDialog && menu.isShowing()
					&& ((AlertDialog) menu).getListView() != null;
			if (!onMenu && closed()) {
				return;
			}
			AdapterView<?> list = onMenu ? ((AlertDialog) menu).getListView()
					: (AdapterView<?>) find(opened.get().getWindow().getDecorView(), v -> v instanceof AdapterView);
			int row = Integer.parseInt(rest);
			list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
			if (onMenu) {
				AppStart.idle();
				System.out.println("   picked: " + list.getAdapter().getItem(row)
						+ (menu.isShowing() ? "; the dialog still shows" : "; the dialog closed"));
			} else {
				shows();
			}
			return;
		case "sensor":
			String[] xyz = rest.split("\\s+");
			SensorManager sensors = runtime.getSystemService(SensorManager.class);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(System.nanoTime())
					.setValues(new float[] {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])}).build());
			return;
		case "accessibility":
			if (rest.equals("node") || rest.equals("next") || rest.equals("previous")) {
				TalrifenViewAccessHelper reader = layout.getMainView().getTalrifenViewAccessHelper();
				AccessibilityNodeProviderCompat nodes = reader.getAccessibilityNodeProvider(null);
				if (rest.equals("node")) {
					AccessibilityNodeInfoCompat node = nodes.findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY);
					if (node == null) {
						System.out.println("   no node has accessibility focus");
						return;
					}
					Rect bounds = new Rect();
					node.getBoundsInParent(bounds);
					System.out.println("   node: " + node.getClassName() + " \"" + node.getContentDescription() + "\" checked "
							+ node.isChecked() + " " + bounds.toShortString());
				} else {
					nodes.performAction(ReflectionHelpers.getField(reader, "mFocusedVirtualViewId"), rest.equals("next")
							? AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT : AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT, null);
				}
				return;
			}
			shadowOf(runtime.getSystemService(AccessibilityManager.class)).setEnabled(rest.equals("on"));
			shadowOf(runtime.getSystemService(AccessibilityManager.class)).setTouchExplorationEnabled(rest.equals("on"));
			return;
		case "hover":
			String[] point = rest.split("\\s+");
			for (int action : new int[] {MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_EXIT}) {
				MotionEvent hover = MotionEvent.obtain(now, now, action, Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0);
				hover.setSource(InputDevice.SOURCE_TOUCHSCREEN);
				((ViewGroup) layout.getMainView().getRenderer()).getChildAt(0).dispatchGenericMotionEvent(hover);
			}
			return;
		case "touch":
			String[] at = rest.split("\\s+");
			downTime = at[0].equals("DOWN") ? now : downTime;
			int action = at[0].equals("DOWN") ? MotionEvent.ACTION_DOWN : at[0].equals("MOVE") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			layout.getMainView().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, Float.parseFloat(at[1]), Float.parseFloat(at[2]), 0));
			return;
		case "key":
			new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(rest)).dispatch(layout.getMainView(), null, null);
			new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString(rest)).dispatch(layout.getMainView(), null, null);
			return;
		case "sms":
			String[] sms = rest.split("\\s+", 2);
			ContentValues inbox = new ContentValues();
			inbox.put("address", sms[0]);
			inbox.put("body", sms[1]);
			inbox.put("type", 1);
			inbox.put("date", System.currentTimeMillis());
			runtime.getContentResolver().insert(Uri.parse("content://sms/inbox"), inbox);
			byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, sms[0], sms[1], System.currentTimeMillis()).encodedMessage;
			byte[] pdu = new byte[tpdu.length + 1]; // no service centre address
			System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
			runtime.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
					.putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
			return;
		case "page-loaded":
			String[] page = rest.split("\\s+", 2);
			WebView web = webView(page[0]);
			String url = shadowOf(web).getLastLoadedUrl();
			shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
			if (page.length > 1) {
				shadowOf(web).getWebChromeClient().onReceivedTitle(web, page[1]);
			}
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			shadowOf(web).pushEntryToHistory(url);
			return;
		case "ble-found":
			String[] ble = rest.split("\\s+", 2);
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble[0]);
			shadowOf(device).setName(ble[1]);
			found.add(device);
			for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
				scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
			}
			return;
		case "sms-sent":
			ContentValues sent = new ContentValues();
			sent.put("address", smsDraft.getData().getSchemeSpecificPart());
			sent.put("body", smsDraft.getStringExtra("sms_body"));
			sent.put("type", 2);
			sent.put("date", System.currentTimeMillis());
			runtime.getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
			return;
		case "ui":
			callOn = Looper.getMainLooper();
			try {
				play(runtime, rest);
			} finally {
				callOn = null;
			}
			return;
		case "type":
			InputConnection input = layout.getMainView().onCreateInputConnection(new EditorInfo());
			for (int i = 1; i <= rest.length(); i++) {
				input.setComposingText(rest.substring(0, i), 1);
			}
			input.commitText(rest, 1);
			System.out.println("   committed: " + ReflectionHelpers.getField(input, "resultText"));
			return;
		case "map":
			String[] touch = rest.split("\\s+");
			Object mapView = ReflectionHelpers.getField(window(touch[0]), "talrifenMapView");
			GoogleMap map = (GoogleMap) ReflectionHelpers.getField(mapView, "googleMap");
			int logged = ShadowLog.getLogsForTag("TalrifenMapView").size();
			Marker marker = null;
			for (Map<?, ?> item : ReflectionHelpers.<List<Map<?, ?>>>getField(mapView, "MarkerItemList")) {
				marker = touch.length > 2 && item.containsKey(touch[2]) ? (Marker) item.get(touch[2]) : marker;
			}
			if (touch[1].equals("click")) {
				((GoogleMap.OnMapClickListener) ReflectionHelpers.getField(map, "mapClickListener")).onMapClick(latLng(touch[2]));
			} else if (touch[1].equals("longclick")) {
				((GoogleMap.OnMapLongClickListener) ReflectionHelpers.getField(map, "mapLongClickListener")).onMapLongClick(latLng(touch[2]));
			} else if (touch[1].equals("marker")) {
				System.out.println("   returned: " + ((GoogleMap.OnMarkerClickListener) ReflectionHelpers.getField(map, "markerClickListener")).onMarkerClick(marker));
			} else {
				GoogleMap.OnMarkerDragListener drag = (GoogleMap.OnMarkerDragListener) ReflectionHelpers.getField(map, "markerDragListener");
				drag.onMarkerDragStart(marker);
				ReflectionHelpers.setField(marker, "position", latLng(touch[3]));
				drag.onMarkerDrag(marker);
				drag.onMarkerDragEnd(marker);
			}
			List<ShadowLog.LogItem> mapLog = ShadowLog.getLogsForTag("TalrifenMapView");
			for (ShadowLog.LogItem item : mapLog.subList(logged, mapLog.size())) {
				System.out.println("   map view logged: " + item.msg);
			}
			return;
		case "bridge":
			String[] script = rest.split("\\s+", 3);
			WebView scripted = webView(script[0]);
			Object bridge = shadowOf(scripted).getJavascriptInterface("talrifen");
			for (Method method : bridge.getClass().getMethods()) {
				Object[] args = method.getName().equals(script[1]) && method.isAnnotationPresent(JavascriptInterface.class)
						? args(method, script.length > 2 ? script[2] : "") : null;
				if (args != null) {
					HandlerThread javaBridge = new HandlerThread("JavaBridge");
					javaBridge.start();
					callOn = javaBridge.getLooper();
					try {
						onPlatform(bridge, method, args);
					} finally {
						callOn = null;
						javaBridge.quitSafely();
					}
					return;
				}
			}
			throw new IllegalArgumentException("no such method: " + line);
		case "broadcast":
			Intent broadcast = new Intent(rest.split("\\s+")[0]);
			for (String pair : rest.split("\\s+")) {
				put(broadcast, pair);
			}
			runtime.sendBroadcast(broadcast);
			return;
		case "rotate":
			shadowOf(runtime.getWindowManager().getDefaultDisplay()).setRotation(Integer.parseInt(rest));
			return;
		case "picture":
			AppStart.PictureCamera.next = Files.readAllBytes(Path.of(rest));
			return;
		case "wait":
			runFor(Long.parseLong(rest));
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
		Object target = type.equals("TalrifenAppHelper") ? helper : type.equals("TalrifenLayout") ? layout
				: type.equals("TalrifenView") ? layout.getMainView()
				: type.startsWith("TalrifenView#") ? window(type.substring(12))
				: null;
		Class<?> cls = target != null ? target.getClass() : TalrifenPluginUtils.class;
		List<Method> methods = new ArrayList<>();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			methods.addAll(Arrays.asList(c.getDeclaredMethods()));
		}
		methods.sort(Comparator.comparingInt(Method::getParameterCount).reversed());
		for (Method method : methods) {
			Object[] args = method.getName().equals(name) ? args(method, rest) : null;
			if (args != null) {
				onPlatform(target, method, args);
				return;
			}
		}
		throw new IllegalArgumentException("no such method: " + line);
	}

	/**
	 * The devices' and the system's answers after a step: a finished opened activity's result goes back to the
	 * runtime; a found BLE device answers a new connection with its service and echoes a written value; the
	 * DownloadManager fetches each new request's URL to its destination, marks it successful or failed (with the
	 * HTTP status as its reason) and broadcasts ACTION_DOWNLOAD_COMPLETE.
	 */
	private void answer(TalrifenActivityExt runtime) {
		DownloadManager downloads = runtime.getSystemService(DownloadManager.class);
		for (DownloadManager.Request request; (request = shadowOf(downloads).getRequest(downloaded + 1)) != null; ) {
			Uri from = shadowOf(request).getUri();
			int code;
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(from.toString()).openConnection();
				code = http.getResponseCode();
				if (code / 100 == 2) {
					try (InputStream in = http.getInputStream()) {
						Files.copy(in, Path.of(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				code = DownloadManager.ERROR_HTTP_DATA_ERROR;
			}
			shadowOf(request).setStatus(code / 100 == 2 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
			AppStart.Downloads.REASONS.put(++downloaded, code / 100 == 2 ? 0 : code);
			System.out.println("   downloaded: " + from + " -> " + shadowOf(request).getDestination() + " (" + code + ")");
			runtime.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloaded));
		}
		if (opened != null && opened.get().isFinishing()) {
			if (openedForResult != null) {
				shadowOf(runtime).receiveResult(openedForResult.intent, shadowOf(opened.get()).getResultCode(),
						shadowOf(opened.get()).getResultIntent());
			}
			opened = null;
		}
		for (BluetoothDevice device : found) {
			for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
				if (!offered.containsKey(gatt)) {
					BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
							BluetoothGattService.SERVICE_TYPE_PRIMARY);
					BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
							BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
							| BluetoothGattCharacteristic.PERMISSION_WRITE);
					value.setValue(device.getName());
					service.addCharacteristic(value);
					offered.put(gatt, value);
					shadowOf(gatt).addDiscoverableService(service);
					shadowOf(gatt).allowCharacteristicNotification(value);
					shadowOf(gatt).notifyConnection(device.getAddress());
				}
				byte[] latest = shadowOf(gatt).getLatestWrittenBytes();
				if (latest != null && latest != written.put(gatt, latest)) {
					offered.get(gatt).setValue(latest);
					shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, offered.get(gatt));
				}
			}
		}
	}

	/** Lets the app run for that many milliseconds of real time, the main looper's clock keeping pace with it. */
	private static void runFor(long millis) {
		long start = System.currentTimeMillis();
		for (long moved = 0, to; moved < millis; moved = to) {
			AppStart.sleep(10);
			to = Math.min(millis, System.currentTimeMillis() - start);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(to - moved));
		}
	}

	/** Whether the activity the app started is closed or was never opened, said so instead of a tap. */
	private boolean closed() {
		if (opened == null || opened.get().isFinishing()) {
			System.out.println("   no activity open to tap: it closed or was not opened");
			return true;
		}
		return false;
	}

	/** After a tap: what the opened activity shows then, or that it closed. */
	private void shows() {
		AppStart.idle();
		System.out.println(opened.get().isFinishing() ? "   closed" : "   shows:" + texts(opened.get().getWindow().getDecorView()));
	}

	/** A LAT,LNG word as a point. */
	private static LatLng latLng(String word) {
		return new LatLng(Double.parseDouble(word.split(",")[0]), Double.parseDouble(word.split(",")[1]));
	}

	/** The window of handle H, named #H. */
	private static TalrifenWindow window(String word) {
		return TalrifenWindowManager.getInstance().getWindow(Long.parseLong(word.substring(1)));
	}

	/** The web view of the plugin window named #H. */
	private static WebView webView(String word) {
		return (WebView) find((View) window(word), v -> v instanceof WebView);
	}

	/** The first view shown in the tree that fits. */
	private static View find(View view, Predicate<View> fits) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (fits.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), fits);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view's resource id name, or null. */
	private static String idName(View view) {
		try {
			return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** Puts a key=value word as a string extra. */
	private static void put(Intent intent, String pair) {
		if (pair.contains("=")) {
			intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
	}

	/** The words converted to the method's parameter types, or null when they do not fit. */
	private static Object[] args(Method method, String rest) {
		Class<?>[] types = method.getParameterTypes();
		String[] words = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
		if (words.length != types.length || (types.length == 0 && !rest.isEmpty())) {
			return null;
		}
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = value(types[i], words[i]);
			if (args[i] == NO) {
				return null;
			}
		}
		return args;
	}

	/** The word as a value of the type: null, a number, a boolean, a Rect, a window, a variant array; NO when it does not fit. */
	private static Object value(Class<?> t, String w) {
		try {
			if (w.equals("null") && !t.isPrimitive()) {
				return null;
			}
			if (w.startsWith("#")) {
				Object window = window(w);
				return t.isInstance(window) ? window : NO;
			}
			if (t == Rect.class && w.matches("-?\\d+(,-?\\d+){3}")) {
				String[] n = w.split(",");
				return new Rect(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]));
			}
			if (t == TalrifenExAPIVariantArray.class && w.startsWith("[") && w.endsWith("]")) {
				TalrifenExAPIVariantArray array = new TalrifenExAPIVariantArray();
				for (String item : w.substring(1, w.length() - 1).split(",", -1)) {
					array.add(item);
				}
				return array;
			}
			return t == String.class ? w : t == int.class ? Integer.valueOf(w) : t == long.class ? Long.valueOf(w)
					: t == short.class ? Short.valueOf(w) : t == double.class ? Double.valueOf(w)
					: t == float.class ? Float.valueOf(w)
					: t == boolean.class && (w.equals("true") || w.equals("false")) ? Boolean.valueOf(w) : NO;
		} catch (NumberFormatException e) {
			return NO;
		}
	}

	/**
	 * Calls the method on the platform thread, as the engine does (or on {@link #callOn}), and prints what it
	 * returned or threw.
	 */
	private void onPlatform(Object target, Method method, Object... args) {
		CountDownLatch done = new CountDownLatch(1);
		Dialog before = ShadowDialog.getLatestDialog();
		method.setAccessible(true);
		new Handler(callOn != null ? callOn : ThreadUtils.platformHandler.getLooper()).post(() -> {
			try {
				Object result = method.invoke(target, args);
				if (method.getReturnType() != void.class) {
					System.out.println("   returned: " + show(result));
				}
			} catch (InvocationTargetException e) {
				System.out.println("   threw: " + e.getCause());
			} catch (IllegalAccessException e) {
				System.out.println("   threw: " + e);
			} finally {
				done.countDown();
			}
		});
		pending = done;
		AppStart.waitFor(() -> done.getCount() == 0 || ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().isShowing(), method.getName());
	}

	private static String show(Object result) {
		if (result instanceof TalrifenExAPIVariantArray) {
			List<Object> items = new ArrayList<>();
			for (int i = 0; i < ((TalrifenExAPIVariantArray) result).size(); i++) {
				items.add(((TalrifenExAPIVariantArray) result).get(i));
			}
			return items.toString();
		}
		return result instanceof int[] ? Arrays.toString((int[]) result)
				: result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result);
	}
}
