package com.obtalor.ers.pentaone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.googlemap.TalrifenMapService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import stubs.server.ServerStandIn;

/**
 * Test support, not a test: starts the app as its user does and hands the running runtime to a test.
 * {@code AppStart.runtime()} gives the TalrifenActivityExt of the current test with the engine stand-in up: the
 * server stand-in (one per JVM, BaseApplication.serverUrl and TalrifenMapService.geocodeURL pointed at it), IntroActivity from the launcher intent
 * with the gate passed (policy access, overlay, location on, every permission granted), MainActivity's update, then
 * the runtime with its main window made and the splash closed. Each test gets a fresh app: the first call in a
 * test drops the process-wide singletons an earlier test left (TalrifenAppHelper and its managers) and quits its
 * platform thread, as if the process had restarted; the native library stays loaded; the device is set up as a
 * phone has it (install-time permissions, storage, providers: see device()), and {@link #services} plays the
 * system's part for the services the app starts. Robolectric's main looper
 * is paused, so use {@link #idle()} or {@link #waitFor} while the platform thread, HTTP or AsyncTasks work, and
 * {@link #platform()} to let the platform thread finish what was posted to it. {@link #mark()} and
 * {@link #engine()} read the lines the engine stand-in reported (tag talrifen17) since a mark. The steps of the
 * start ({@link #launch()}, {@link #answerPermissions}, {@link #next}) serve tests of the gate and the updater.
 */
public final class AppStart {

	/** The engine stand-in's log tag. */
	public static final String ENGINE = "talrifen17";
	/** How long {@link #waitFor} waits, in milliseconds of real time. */
	public static final long TIMEOUT = 20000;

	private static ServerStandIn server;
	private static Path settings;
	private static Context app;
	private static ActivityController<TalrifenActivityExt> runtime;
	private static int mark;
	/** Told each step of {@link #runtime()}'s start in this test (AppRunner prints them). */
	static Consumer<String> steps = step -> {
	};
	/** Whether the user grants the gate's permission request in {@link #runtime()}'s start in this test. */
	static boolean grantAtGate = true;
	/** The services the app started and did not stop, by class name. */
	private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
	private static int startId;

	/** The platform's normal (install-time) permissions among those the app asks for; Robolectric knows no protection levels. */
	private static final List<String> NORMAL = List.of(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.VIBRATE,
			Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.GET_TASKS,
			Manifest.permission.ACCESS_NOTIFICATION_POLICY);

	/** Classes whose self-typed static fields hold a process-wide instance (Retrofit clients too). */
	private static final String[] SINGLETONS = {"com.talrifen.TalrifenAppHelper", "com.talrifen.TalrifenActivity",
			"com.talrifen.TalrifenResourceManager", "com.talrifen.TalrifenUpdateManager",
			"com.talrifen.TalrifenExtendedAPIManager", "com.talrifen.plugin.TalrifenPluginManager",
			"com.talrifen.view.TalrifenWindowManager", "com.talrifen.view.TalrifenIntroView",
			"com.talrifen.view.googlemap.TalrifenMapEvent", "com.talrifen.view.googlemap.TalrifenMapService",
			"com.talrifen.common.SystemManager", "com.talrifen.common.AlertManager", "com.talrifen.timer.TimerManager",
			"com.talrifen.util.ResourceUtils", "com.talrifen.util.FileLog", "com.talrifen.util.ScreenOrientationListener",
			"com.talrifen.util.TalrifenApplicationScroll", "com.talrifen.permission.TalrifenPermissionManager",
			"com.talrifen.component.FileDownload", "com.talrifen.component.FileUpload", "com.talrifen.input.KeypadManager",
			"com.talrifen.notification.TalrifenNotificationManager", "com.talrifen.notification.XPushHandler",
			"com.obtalor.ers.pentaone.utils.Foreground", "com.obtalor.ers.pentaone.retrofit.RetrofitClient"};

	static {
		// Retrofit hands its callbacks to the main looper only when it sees Android's VM, as on a device.
		String vm = System.getProperty("java.vm.name");
		System.setProperty("java.vm.name", "Dalvik");
		try {
			Class.forName("retrofit2.Platform", true, AppStart.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} finally {
			System.setProperty("java.vm.name", vm);
		}
	}

	private AppStart() {
	}

	/** The running runtime of this test, started on first call; null when the start stopped at a gate dialog. */
	public static TalrifenActivityExt runtime() {
		ActivityController<TalrifenActivityExt> controller = runtimeController();
		return controller == null ? null : controller.get();
	}

	/** As {@link #runtime()}, as Robolectric's controller (pause, resume, destroy). */
	public static ActivityController<TalrifenActivityExt> runtimeController() {
		fresh();
		if (runtime == null) {
			steps.accept("IntroActivity from the launcher intent, with policy access, overlay and location allowed");
			IntroActivity intro = launch();
			boolean asked = shadowOf(intro).getLastRequestedPermission() != null;
			if (asked) {
				steps.accept("the gate got its config and asks for the runtime permissions: " + (grantAtGate ? "granted" : "denied"));
				answerPermissions(intro, grantAtGate);
			}
			if (!asked || !grantAtGate) {
				steps.accept("the gate stopped at a dialog");
				return null;
			}
			MainActivity main = next(intro, MainActivity.class).get();
			steps.accept("MainActivity updates from " + BaseApplication.serverUrl);
			runtime = next(main, TalrifenActivityExt.class);
			steps.accept("TalrifenActivityExt started with " + runtime.get().getIntent().getExtras());
			waitFor(() -> engine().stream().anyMatch(line -> line.startsWith("callThreadFunction 2")), "the main window");
			idle();
			steps.accept("the runtime runs: main window made, splash closed");
		}
		return runtime;
	}

	/** The server stand-in, started once per JVM on a free loopback port. */
	public static ServerStandIn server() {
		fresh();
		return server;
	}

	/** Sets what the server's getAutoGoConfig answers (decimal text) for the rest of this test. */
	public static void settings(String appVersion, String defaultCycle) {
		fresh();
		try {
			Files.write(settings, Arrays.asList("appVersion=" + appVersion, "defaultCycle=" + defaultCycle));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the launcher activity (IntroActivity) with notification-policy access and overlay allowed and location
	 * (GPS, network) on, and runs it until its gate asks for the runtime permissions or shows a dialog.
	 */
	public static IntroActivity launch() {
		fresh();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Dialog before = ShadowDialog.getLatestDialog();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
		waitFor(() -> shadowOf(intro).getLastRequestedPermission() != null || ShadowDialog.getLatestDialog() != before,
				"the gate's permission request or dialog");
		return intro;
	}

	/**
	 * Answers the activity's last permission request as the user would: all granted, or the first denied. The answer
	 * comes back as the result of the request, as Android delivers it, so the activity may ask again.
	 */
	public static void answerPermissions(Activity activity, boolean grantAll) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		if (grantAll) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		} else {
			results[0] = PackageManager.PERMISSION_DENIED;
		}
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
		idle();
	}

	/** Waits until {@code from} starts an activity of the given type, then creates, starts and resumes it. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
				&& started[0].getComponent() != null && started[0].getComponent().getClassName().equals(type.getName()),
				"the start of " + type.getSimpleName());
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	/**
	 * Plays the system's part for the services the app started or stopped since the last call: a service started
	 * with startService or startForegroundService is created once and gets its onStartCommand with that intent;
	 * stopService destroys it. Tells each.
	 */
	public static void services(Consumer<String> told) {
		ShadowApplication shadow = shadowOf((Application) app);
		for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (!SERVICES.containsKey(name)) {
				try {
					SERVICES.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			told.accept("service started: " + intent + " " + intent.getExtras());
			SERVICES.get(name).withIntent(intent).startCommand(0, ++startId);
		}
		for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
			ServiceController<?> service = SERVICES.remove(intent.getComponent().getClassName());
			told.accept("service stopped: " + intent);
			if (service != null) {
				service.destroy();
			}
		}
	}

	/** Runs the main looper, with its delayed work, until nothing is left for a short while. */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	/**
	 * Runs the main looper, moving its clock 100 ms for every 10 ms of real time, until the condition holds;
	 * fails after {@link #TIMEOUT} (real time) with what was awaited.
	 */
	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; engine reported " + engine());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(10);
		}
	}

	/** Waits until the platform thread has run everything posted to it so far, running the main looper meanwhile. */
	public static void platform() {
		CountDownLatch done = new CountDownLatch(1);
		new Handler(ThreadUtils.platformHandler.getLooper()).post(done::countDown);
		waitFor(() -> done.getCount() == 0, "the platform thread");
		idle();
	}

	/** Marks the engine stand-in's log: {@link #engine()} returns the lines after this point. */
	public static void mark() {
		fresh();
		mark = ShadowLog.getLogsForTag(ENGINE).size();
	}

	/** The lines the engine stand-in reported since the last {@link #mark()} (in this test). */
	public static List<String> engine() {
		fresh();
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(ENGINE);
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : items.subList(Math.min(mark, items.size()), items.size())) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Waits for an engine line since the mark that starts with the prefix, and returns it. */
	public static String engine(String prefix) {
		String[] found = new String[1];
		waitFor(() -> (found[0] = engine().stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null)) != null,
				"engine line " + prefix);
		return found[0];
	}

	/** On the first call in a test: drops what an earlier test's app left, and points the app at the server stand-in. */
	private static void fresh() {
		if (app == RuntimeEnvironment.getApplication()) {
			return;
		}
		app = RuntimeEnvironment.getApplication();
		runtime = null;
		mark = 0;
		steps = step -> {
		};
		grantAtGate = true;
		SERVICES.clear();
		PictureCamera.next = null;
		Downloads.REASONS.clear();
		if (ThreadUtils.platformHandler != null) {
			ThreadUtils.quitPlatformThread();
			try {
				ThreadUtils.platformThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ThreadUtils.platformThread = null;
			ThreadUtils.platformHandler = null;
		}
		for (String name : SINGLETONS) {
			try {
				for (Field field : Class.forName(name).getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
							&& (field.getType().getName().equals(name) || field.getType().getName().equals("retrofit2.Retrofit"))) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		try {
			if (server == null) {
				settings = Files.createTempFile("settings", ".properties");
				server = ServerStandIn.start(0, settings);
			}
			Files.copy(ServerStandIn.DIR.resolve("settings.properties"), settings, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		BaseApplication.isProd = true;
		BaseApplication.serverUrl = server.url();
		TalrifenMapService.geocodeURL = server.url() + "maps/api/geocode/json";
		device();
		// The runtime's bindService connects to the service the system would create.
		Intent bind = new Intent(app, BluetoothLEAdapterService.class);
		ServiceController<BluetoothLEAdapterService> ble = Robolectric.buildService(BluetoothLEAdapterService.class, bind).create();
		SERVICES.put(bind.getComponent().getClassName(), ble);
		shadowOf((Application) app).setComponentNameAndServiceForBindService(bind.getComponent(), ble.get().onBind(bind));
	}

	/**
	 * What a device has that Robolectric lacks: the manifest's install-time (normal) permissions granted, as the
	 * installer does; external storage mounted, its public folders (DCIM, Download...) at its root, the app's data
	 * under /data/ (see {@link #dataUnderData}); a default input method; media info for any source (playable, its
	 * length where javax.sound.sampled reads it, else 60 s; a file descriptor stands for its file); the runtime's task
	 * on top; a camera app for ACTION_IMAGE_CAPTURE; a back camera; an accelerometer; Bluetooth on; networks with
	 * their type names; a SIM with a number; the media, contacts and SMS providers. robolectric.properties puts the
	 * shadows below in place for every run: the microphone, the camera's picture, photos decoded, downloads' reasons,
	 * pending intents updated.
	 */
	private static void device() {
		PackageManager packages = app.getPackageManager();
		try {
			for (String permission : packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
				if (NORMAL.contains(permission)) {
					shadowOf((Application) app).grantPermissions(permission);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		dataUnderData();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
		DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo(length(ReflectionHelpers.getField(source, "dataSource")), 0));
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+821012345678");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, TalrifenActivityExt.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(packages).addActivityIfNotPresent(camera);
		IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capturing.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(packages).addIntentFilterForActivity(camera, capturing);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		for (NetworkInfo network : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		ProviderInfo providers = new ProviderInfo();
		providers.authority = MediaStore.AUTHORITY + ";" + ContactsContract.AUTHORITY + ";sms";
		Robolectric.buildContentProvider(DeviceProvider.class).create(providers);
	}

	/** The path of the file open at the descriptor, so that a media source given as a descriptor is that file. */
	private static String path(FileDescriptor fd) {
		try {
			return Files.readSymbolicLink(Path.of("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The length in milliseconds of the sound at the path or URL, as javax.sound.sampled reads it (a WAV); 60 s for others. */
	private static int length(String source) {
		try {
			AudioFileFormat sound = source.contains("://") ? AudioSystem.getAudioFileFormat(new URL(source))
					: AudioSystem.getAudioFileFormat(new File(source));
			return sound.getFrameLength() < 0 ? 60000 : (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
		} catch (IOException | UnsupportedAudioFileException e) {
			return 60000;
		}
	}

	/**
	 * Gives the app's data directory a path under /data/, as a phone has it: a link in /data/local/tmp to the one
	 * Robolectric made, dropped when the JVM ends. Where /data/local/tmp can't be made or written (not root), the data
	 * stays where Robolectric put it.
	 */
	private static void dataUnderData() {
		ApplicationInfo info = app.getApplicationInfo();
		Path link = Path.of("/data/local/tmp", RuntimeEnvironment.getTempDirectory().getBasePath().getFileName().toString());
		try {
			Files.createDirectories(link.getParent());
			Files.deleteIfExists(link);
			Files.createSymbolicLink(link, Path.of(info.dataDir));
		} catch (IOException e) {
			return;
		}
		link.toFile().deleteOnExit();
		info.dataDir = link.toString();
		Object loadedApk = ReflectionHelpers.getField(((ContextWrapper) app).getBaseContext(), "mPackageInfo");
		ReflectionHelpers.setField(loadedApk, "mDataDir", info.dataDir);
		ReflectionHelpers.setField(loadedApk, "mDataDirFile", link.toFile());
	}

	/**
	 * The device's microphone: Robolectric's recorder, which also writes its output file when it stops, a silent
	 * recording of the time it ran (16-bit PCM WAV at the recorder's sampling rate and channels).
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		private long started;

		@Override
		@Implementation
		protected void start() {
			super.start();
			started = System.nanoTime();
		}

		@Override
		@Implementation
		protected void stop() {
			super.stop();
			int rate = Math.max(getAudioSamplingRate(), 8000);
			int channels = Math.max(getAudioChannels(), 1);
			int bytes = (int) ((System.nanoTime() - started) / 1000000 * rate / 1000) * channels * 2;
			ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
			wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
					.putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
					.putShort((short) 16).put("data".getBytes()).putInt(bytes);
			try {
				Files.write(Path.of(getOutputPath()), wav.array());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** The device's camera as Robolectric plays it, but the picture it takes is the one a {@code picture} step gave (once). */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		static byte[] next;
		@RealObject
		private Camera camera;

		@Override
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			super.takePicture(shutter, raw, null);
			if (jpeg != null) {
				jpeg.onPictureTaken(next == null ? new byte[0] : next, camera);
			}
			next = null;
		}
	}

	/** MediaStore.Images.Media as the platform has it: getBitmap decodes the image at the URI (Robolectric's answers a fixed bitmap). */
	@Implements(MediaStore.Images.Media.class)
	public static class ImagesMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** PendingIntent as Robolectric plays it, but FLAG_UPDATE_CURRENT replaces the kept intent's extras, as Android does (Robolectric merges them). */
	@Implements(PendingIntent.class)
	public static class UpdatedIntents extends ShadowPendingIntent {
		@Implementation
		protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
			PendingIntent pending = ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
			if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
				shadowOf(pending).getSavedIntent().replaceExtras(intent);
			}
			return pending;
		}
	}

	/** Robolectric's DownloadManager, whose cursor also answers COLUMN_REASON: the HTTP status of a failed download. */
	@Implements(DownloadManager.class)
	public static class Downloads extends ShadowDownloadManager {
		static final Map<Long, Integer> REASONS = new HashMap<>();

		@Override
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					return column == getColumnIndex(DownloadManager.COLUMN_REASON)
							? REASONS.getOrDefault(getLong(getColumnIndex(DownloadManager.COLUMN_ID)), 0) : super.getInt(column);
				}
			};
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
