/*
 * Embeds a 360-degree video player in a FrameLayout that a plugin host positions, configures
 * through named string properties and drives through named string methods. Each constructor runs
 * setupVideoView, which creates the inner VrVideoGLSurfaceView, takes the activity from
 * TalrifenPluginManager and looks up the gyroscope. setup must then supply the native handles,
 * which updatePosition, setFocus and the event callbacks depend on. Playback commands go to the
 * surface view and are gated on its getCurrentState(), and the gyroscope listener is registered
 * only while playing so sensor events reach the surface then. A "vr360fullScreen" call builds a
 * separate VrVideoView, whose ActivityEventListener reports load, completion and pause events back
 * through Native.SendWapperEvent.
 */
package com.talrifen.view.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.vr.sdk.widgets.common.VrWidgetView;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.talrifen.Native;
import com.talrifen.common.SystemManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.io.IOException;

public class TalrifenVrVideoView extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener, SensorEventListener {
	private static String LOG_TAG = "TalrifenVrVideoView";

	/**
	 * Set only by the constructor that takes a TalrifenView; the other constructors leave it null.
	 */
	private TalrifenView mainView = null;
	private Activity  activity;
	/**
	 * handle identifies this element to the native side: it keys the TalrifenElementUtils rect
	 * lookups and is passed with every Native event; parentHandle finds the parent window in
	 * setFocus.
	 */
	private long   handle, parentHandle;

	/**
	 * Embedded player; every property and play, pause and stop command is routed to it, and touch
	 * and gyroscope events are forwarded to it.
	 */
	private VrVideoGLSurfaceView vrVideoGLSurfaceView = null;
	/**
	 * Full-screen widget, non-null only from a "vr360fullScreen" call until release, a later
	 * full-screen call, or a switch back to embedded mode shuts it down.
	 */
	private VrVideoView videoSDKView = null;
	/**
	 * One Options instance reused by every full-screen load; its inputType is reset to mono before
	 * each load.
	 */
	private VrVideoView.Options videoOptions = new VrVideoView.Options();
	/**
	 * visible and enable are applied together by setProperty(TalrifenVrVideoView) whenever either
	 * changes.
	 */
	private boolean visible = true;
	private boolean enable = true;

	/**
	 * Last value of the "URL" property; play reuses it from the idle state and the full-screen
	 * load reads it.
	 */
	public String sVideoURL = null;
	private TalrifenMediaController mMediaController = null;

	/**
	 * These codes are compared with vrVideoGLSurfaceView.getCurrentState(), so they only work
	 * while they match the values that view reports.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	private int PLAYER_STATE = 0;

	// Event Define
	public static final int PLAYER_READY = 101;
	public static final int PLAYER_PLAY = 102;
	public static final int PLAYER_PAUSE = 103;
	public static final int PLAYER_STOP = 104;

	// URL or LocalFile Define
	public static final int URL = 1;
	public static final int SDCARD = 2;

	public final static int LOAD_VIDEO_STATUS_UNKNOWN = 0;
	public final static int LOAD_VIDEO_STATUS_SUCCESS = 1;
	public final static int LOAD_VIDEO_STATUS_ERROR = 2;

	/**
	 * Written only by the full-screen load paths; on a load error its integer value is sent as the
	 * MediaError payload.
	 */
	private int loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;

	/**
	 * Paused state of the full-screen widget; reset to false each time a widget is created, so the
	 * first click on a new widget pauses it.
	 */
	private boolean isPaused = false;

	private SensorManager sensorManager = null;
	/**
	 * Stays null on devices without a gyroscope, which is why every register and unregister call
	 * checks it first.
	 */
	private Sensor gyroscopeSensor = null;

	/**
	 * Focus is cleared before setup so the view does not hold focus until the host grants it
	 * through setFocus.
	 */
	public TalrifenVrVideoView(Context context) {
		super(context);
		setFocusableInTouchMode(false);
		clearFocus();
		setupVideoView();
	}

	public TalrifenVrVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusableInTouchMode(false);
		clearFocus();
		setupVideoView();
	}

	public TalrifenVrVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusableInTouchMode(false);
		clearFocus();
		setupVideoView();
	}

	/**
	 * Calls setupVideoView, so the surface view, activity and sensor fields are set up as in the
	 * other constructors.
	 */
	public TalrifenVrVideoView(Context context, TalrifenView view) {
		super(context);
		setupVideoView();

		// Assigned after setupVideoView, so setup code cannot read it.
		mainView = view;
	}
	@SuppressLint("NewApi")
	private void setProperty(final TalrifenVrVideoView videoView){

		videoView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				videoView.setFocusable(enable);
				videoView.setFocusableInTouchMode(enable);
				videoView.setHapticFeedbackEnabled(enable);
				videoView.setLongClickable(enable);
				videoView.setClickable(enable);
				videoView.setPressed(enable);
				videoView.setSelected(enable);

				// Returning false leaves the touch unconsumed, so normal handling and onTouchEvent
				// still run.
				return false;
			}
		});

		videoView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				videoView.setFocusable(enable);
				videoView.setFocusableInTouchMode(enable);
				videoView.setHapticFeedbackEnabled(enable);
				videoView.setLongClickable(enable);
				videoView.setClickable(enable);
				videoView.setClickable(enable);
				videoView.setPressed(enable);
				videoView.setSelected(enable);
			}
		});

		// The visible branch matches show() and the hidden branch matches hide(), including
		// dropping focusability.
		if(visible == true)
		{
			videoView.setVisibility(View.VISIBLE);
			videoView.onVisibilityChanged(videoView, View.VISIBLE);
		}else{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				videoView.setActivated(false);
			}
			videoView.setFocusable(false);
			videoView.setVisibility(View.INVISIBLE);
			videoView.onVisibilityChanged(videoView, View.INVISIBLE);
		}

	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupVideoView() {
		// Each constructor calls this once, so there is exactly one surface child per instance
		// until release removes it.
		vrVideoGLSurfaceView = new VrVideoGLSurfaceView(getContext());

		vrVideoGLSurfaceView.requestFocus();
		vrVideoGLSurfaceView.bringToFront();

		// The activity comes from the plugin manager, not from the passed context; it is
		// dereferenced below to get the sensor service, so the manager must already hold an
		// activity when any constructor runs.
		activity = TalrifenPluginManager.getInstance().getActivity();

		// The surface first fills this layout; updatePosition later replaces these params with the
		// clip-rect size and offset.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		addView(vrVideoGLSurfaceView, lp);

		loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;

		// The requestFocus above is undone here, so the surface takes touch-mode focus only after
		// setFocus(true, ...) enables it.
		vrVideoGLSurfaceView.setFocusableInTouchMode(false);
		vrVideoGLSurfaceView.clearFocus();
		vrVideoGLSurfaceView.setOnKeyListener(this);

		vrVideoGLSurfaceView.setBackgroundColor(Color.TRANSPARENT);

		// Software layers are forced only for specific device names from SystemManager within
		// given API ranges; the names are compared ignoring case.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			String deviceName = SystemManager.getDeviceModelName();

			if(deviceName.equalsIgnoreCase("PANTECH") && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT ){
				vrVideoGLSurfaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			if(deviceName.equalsIgnoreCase("LGE")){
				if( (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
						|| (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT )){
					vrVideoGLSurfaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		}

		// Places the video surface above the window's own surface so the video frames are not
		// hidden by the host view drawing.
		vrVideoGLSurfaceView.setZOrderMediaOverlay(true);
		vrVideoGLSurfaceView.setZOrderOnTop(true);

		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when no gyroscope exists; later code checks for that
		// instead of failing.
		gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

	}

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public void setObjectId(String sId) {
	}

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public void setPluginName(String plugin_name) {
	}

	@Override
	public boolean isView() {
		return true;
	}

	@Override
	public void release() {
		// Sensor updates stop first so no event arrives mid-teardown; rendering is paused before
		// shutdown, and removeAllViews detaches the surface, which makes later updatePosition
		// calls skip its layout.
		if (gyroscopeSensor != null) {
			sensorManager.unregisterListener(this);
		}
		if (videoSDKView != null) {
			videoSDKView.pauseRendering();
			videoSDKView.shutdown();
			videoSDKView = null;
		}
		removeAllViews();
		destroyDrawingCache();
	}

	@Override
	public void setup(long handle, long parentHandle) {
		// Must run before updatePosition, setFocus or any Native event, since they all read the
		// handles stored here.
		setHandle(handle, parentHandle);
	}

	@Override
	public void init() {
	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {
	}

	@SuppressLint("NewApi")
	@Override
	public void show() throws TalrifenPluginException {
		this.setVisibility(View.VISIBLE);
		this.onVisibilityChanged(this, View.VISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.setActivated(false);
		}
		this.setFocusable(false);
		this.setVisibility(View.INVISIBLE);
		this.onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void setFocus(boolean isFocus, MotionEvent event) {

		// Acts only on a change: losing focus turns touch-mode focus off and clears it; gaining
		// focus enables it and tells the parent window, found by parent handle, which child is now
		// active.
		if (hasFocus() && !isFocus) {

			vrVideoGLSurfaceView.setFocusableInTouchMode(false);
			vrVideoGLSurfaceView.clearFocus();

		}
		else if (!hasFocus() && isFocus) {

			vrVideoGLSurfaceView.setFocusableInTouchMode(true);

			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(getParentHandle());
			Log.e(LOG_TAG, "parentWindow : " + parentWindow + " getParentHandle() : " + getParentHandle());
			if (parentWindow != null) {
				parentWindow.childToParentNotify(true, event, getHandle());
			}
		}
	}

	@Override
	public void updatePosition() throws TalrifenPluginException {
		// Example: bound (100,200,500,600), clip (100,250,500,600), scrollY 50 gives bound
		// (100,150,500,550) and clip (100,200,500,550); moving clip relative to bound gives
		// (0,50,400,400). This view becomes 400x400 at left 100, top 150, and the surface 400x350
		// at top 50.
		int scrollY =0;
		if(getParent() instanceof TalrifenView){
			TalrifenView talrifenParentSurface = (TalrifenView) getParent();
			if (talrifenParentSurface.getRenderer() != null) {
				scrollY = talrifenParentSurface.getRenderer().getScrollY();
			}
		}

		Rect clipRect = TalrifenElementUtils.getRect(getHandle());
		Rect boundRect = TalrifenElementUtils.getRealBoundRect(getHandle());

		// A missing rect becomes an empty Rect, so the arithmetic below runs on zeros instead of
		// throwing.
		if (boundRect == null) boundRect = new Rect();
		if (clipRect == null) clipRect = new Rect();

		// Hides but does not return, so the zero-size layout below is still applied; nothing in
		// this method shows the view again.
		if(boundRect.isEmpty()){
			hide();
		}

		// The native rects are in page coordinates; shifting both up by the renderer's scroll puts
		// them in the parent view's coordinates.
		if (scrollY != 0) {
			clipRect.offset(0, -scrollY);
			boundRect.offset(0, -scrollY);
		}

		// Surface position relative to this view's bounds
		clipRect.offsetTo(clipRect.left - boundRect.left, clipRect.top - boundRect.top);

		LayoutParams lp = new LayoutParams(boundRect.width(), boundRect.height());
		lp.setMargins(boundRect.left, boundRect.top, boundRect.right, boundRect.bottom);
		lp.gravity = Gravity.LEFT|Gravity.TOP;

		// The parent must be a FrameLayout or null; any other parent type throws
		// ClassCastException here.
		FrameLayout parent = (FrameLayout) getParent();
		if(parent != null){
			parent.updateViewLayout(this,lp);
		}

		LayoutParams lpglsurface = new LayoutParams(clipRect.width(), clipRect.height());
		lpglsurface.setMargins(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
		lpglsurface.gravity = Gravity.LEFT|Gravity.TOP;

		if(vrVideoGLSurfaceView != null){
			// Skipped once release has removed the surface, since updateViewLayout requires a
			// direct child.
			if (vrVideoGLSurfaceView.getParent() == this)
				updateViewLayout(vrVideoGLSurfaceView, lpglsurface);
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false lets every key event go on to the default handling.
		return false;
	}

	@Override
	public long getHandle() {
		return handle;
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		// The surface keeps its own copy of the handle, so setup is the one place both are set.
		vrVideoGLSurfaceView.setHandle(this.handle);
	}

	@Override
	public long getParentHandle() {
		return this.parentHandle;
	}

	@Override
	public String getProperty(String propertyName) throws TalrifenPluginException {
		// Ignores the property name and always returns the element handle as a string.
		return String.valueOf(handle);
	}

	@Override
	public void setProperty(String propertyName, String property) throws TalrifenPluginException {

		// A null name throws at the first equals; unknown names are only logged. parseFloat and
		// Float.valueOf throw NumberFormatException on bad text, while Boolean.valueOf gives false
		// for anything but "true" in any case.
		Log.i(LOG_TAG, "setProperty : name : "+propertyName+ " value : "+property);

		if (propertyName.equals("volume"))
		{
			vrVideoGLSurfaceView.setVolume(Float.parseFloat(property));
		}
		else if (propertyName.equals("mute"))
		{
			vrVideoGLSurfaceView.setMute(Boolean.valueOf(property));
		}
		else if (propertyName.equals("repeat"))
		{
			vrVideoGLSurfaceView.setLoop(Boolean.valueOf(property));
		}
		else if (propertyName.equals("currenttime"))
		{
			vrVideoGLSurfaceView.setCurrentTime(Float.valueOf(property));
		}
		else if (propertyName.equals("vr360mode"))
		{
			vrVideoGLSurfaceView.set360VRMode(Boolean.valueOf(property));
		}
		else if (propertyName.equals("URL"))
		{
			// Active playback is stopped first so the new source replaces it; in idle, preparing
			// or error state the URI is set directly.
			int mCurrentState = vrVideoGLSurfaceView.getCurrentState();

			if ((mCurrentState == STATE_PREPARED)
					|| (mCurrentState == STATE_PLAYING)
					|| (mCurrentState == STATE_PAUSED)
					|| (mCurrentState == STATE_PLAYBACK_COMPLETED)) {

				stopVideo();
			}

			sVideoURL = property;

			// An empty URL is still stored but loads nothing; a null value throws here.
			if(!sVideoURL.isEmpty()) {

				vrVideoGLSurfaceView.setVideoURI(Uri.parse(sVideoURL));

				vrVideoGLSurfaceView.requestFocus();
				vrVideoGLSurfaceView.bringToFront();
			}

		}

	}

	@Override
	public void setVisible(boolean isVisible) throws TalrifenPluginException {
		// Changing either flag reapplies both visibility and enable state through
		// setProperty(TalrifenVrVideoView).
		visible = isVisible;
		setProperty(this);
	}

	@Override
	public void setEnable(boolean isEnable) throws TalrifenPluginException {
		enable = isEnable;
		setProperty(this);
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return this.visible;
	}

	private void playVideo() {
		Log.i(LOG_TAG, "playVideo");
		// The gyroscope is registered at game rate only while playing; pauseVideo and stopVideo
		// unregister it so head-tracking stops with the video.
		vrVideoGLSurfaceView.start();

		if (gyroscopeSensor != null) {
			sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void pauseVideo() {
		vrVideoGLSurfaceView.pause();

		if (gyroscopeSensor != null) {
			sensorManager.unregisterListener(this);
		}
	}

	private void stopVideo() {

		vrVideoGLSurfaceView.stopPlayback();

		if (gyroscopeSensor != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public void setCenterLocation(int x, int y) throws TalrifenWindowException {
		// not used
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		return null;
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {

	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The window manager sees each touch before children do, so focus moves to this view
		// before the event is handled.
		TalrifenWindowManager.getInstance().updateFocus(this, event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		return super.dispatchHoverEvent(event);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility) {
		super.dispatchVisibilityChanged(changedView, visibility);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always consumes the touch and passes it to the surface, so touches inside this view do
		// not reach views behind it.
		if( vrVideoGLSurfaceView != null ) {
			vrVideoGLSurfaceView.setTouchEvent(event);
		}

		return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Locks on this view while passing the event so a sensor callback does not interleave with
		// another synchronized block on the same object.
		synchronized (this) {
			if (vrVideoGLSurfaceView != null) {
				vrVideoGLSurfaceView.setSensorEvent(event);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void childToParentNotify(boolean isShow, MotionEvent event, long handle) {
	}

	@Override
	public String callMethod(String memberId, String param) throws TalrifenPluginException {

		Log.i(LOG_TAG, "callMethod name : " + memberId  + " args : " + param);
		
		// The result is the string "true" or "false"; it stays "false" when the surface is null,
		// for "close" and for unknown method names.
		boolean bCallSuccessMethod = false;
		
		if(memberId.equals("play"))
		{

			if (vrVideoGLSurfaceView != null) {

				int mCurrentState = vrVideoGLSurfaceView.getCurrentState();

				switch (mCurrentState) {
					// From idle, play loads the stored URL and sets the target state to playing
					// rather than starting at once; with no URL it does nothing yet still reports
					// success.
					case STATE_IDLE:

						if (sVideoURL != null && !sVideoURL.isEmpty()){
							vrVideoGLSurfaceView.setVideoURI(Uri.parse(sVideoURL));
							vrVideoGLSurfaceView.requestFocus();
							vrVideoGLSurfaceView.bringToFront();
							vrVideoGLSurfaceView.setTargetState(STATE_PLAYING);
						}
						break;
					case STATE_PREPARED:
						playVideo();
						break;

					// Paused and completed both start playback and then share the playing state's
					// break; preparing and error states fall outside the switch and do nothing.
					case STATE_PAUSED:
					case STATE_PLAYBACK_COMPLETED:

						playVideo();
					case STATE_PLAYING:
						break;
				}

				bCallSuccessMethod = true;
			}
		}
		else if (memberId.equals("pause"))
		{
			if (vrVideoGLSurfaceView != null) {

				// Pause acts only while playing; in any other state it is a no-op that still
				// returns "true".
				if (vrVideoGLSurfaceView.getCurrentState() == STATE_PLAYING)
					pauseVideo();

				bCallSuccessMethod = true;
			}
		}
		else if(memberId.equals("stop"))
		{
			if (vrVideoGLSurfaceView != null) {

				int mCurrentState = vrVideoGLSurfaceView.getCurrentState();

				// Uses the same state set as the URL property, so stop is a no-op before
				// preparation or in error.
				if ((mCurrentState == STATE_PREPARED)
						|| (mCurrentState == STATE_PLAYING)
						|| (mCurrentState == STATE_PAUSED)
						|| (mCurrentState == STATE_PLAYBACK_COMPLETED)) {

					stopVideo();
				}
				bCallSuccessMethod = true;
			}
		}
		else if(memberId.equals("vr360fullScreen"))
		{
			if(vrVideoGLSurfaceView !=null ) {
				// The embedded player and its gyroscope are paused and any earlier full-screen
				// widget is shut down before a new one is built, so only one widget exists at a
				// time.
				pauseVideo();
				if (videoSDKView != null){
					videoSDKView.pauseRendering();
					videoSDKView.shutdown();
					videoSDKView = null;
				}

				videoSDKView = new VrVideoView(this.getContext());
				isPaused = false;
				videoSDKView.setEventListener(new ActivityEventListener());
				videoSDKView.setVisibility(View.VISIBLE);

				videoSDKView.setFullscreenButtonEnabled(true);
				videoSDKView.setStereoModeButtonEnabled(true);

				videoSDKView.setTouchTrackingEnabled(true);
				videoSDKView.setInfoButtonEnabled(false);

				videoSDKView.setTransitionViewEnabled(false);
				// Any param other than "360mono" or "360stereo", compared ignoring case, leaves
				// the widget's default display mode.
				if(param.equalsIgnoreCase("360mono"))
				{
					videoSDKView.setDisplayMode(VrWidgetView.DisplayMode.FULLSCREEN_MONO);
				}
				else if(param.equalsIgnoreCase("360stereo"))
				{
					videoSDKView.setDisplayMode(VrWidgetView.DisplayMode.FULLSCREEN_STEREO);
				}

				videoOptions.inputType = VrVideoView.Options.TYPE_MONO;

				try {
					videoSDKView.loadVideo(Uri.parse(sVideoURL), videoOptions);

				} catch (IOException e) {
					loadVideoStatus = LOAD_VIDEO_STATUS_ERROR;
					// The toast is posted to the widget so it runs on the UI thread; the status is
					// set to error before that.
					videoSDKView.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "Error opening file. ", Toast.LENGTH_LONG)
									.show();
						}
					});
					Log.e(LOG_TAG, "Could not open video: " + e);
				}

				bCallSuccessMethod = true;
			}

		}
		else if( memberId.equals("close") )
		{
			// Releases everything but leaves bCallSuccessMethod false, so "close" returns "false".
			release();
		}
		else
		{
			Log.i(LOG_TAG, "methodName : " + memberId);
		}
		
		return Boolean.toString(bCallSuccessMethod);
	}

	/**
	 * Receives callbacks from the full-screen widget and reports them to the native side under
	 * this view's handle, keeping loadVideoStatus in step.
	 */
	private class ActivityEventListener extends VrVideoEventListener {
		/**
		 * Called by video widget on the UI thread when it's done loading the video.
		 */
		@Override
		public void onLoadSuccess() {
			// The logged duration comes from the embedded surface view, not from the full-screen
			// widget.
			Log.i(LOG_TAG, "Sucessfully loaded video " + vrVideoGLSurfaceView.getDuration());
			loadVideoStatus = LOAD_VIDEO_STATUS_SUCCESS;
			Native.SendWapperEvent(handle,"_on_plugin_event", "PlayStateChange", "10" );
		}
		/**
		 * Called by video widget on the UI thread on any asynchronous error.
		 */
		@Override
		public void onLoadError(String errorMessage) {
			loadVideoStatus = LOAD_VIDEO_STATUS_ERROR;
			Toast.makeText(activity, "Error loading video: " + errorMessage, Toast.LENGTH_LONG).show();
			Log.e(LOG_TAG, "Error loading video: " + errorMessage);
			// The payload is loadVideoStatus just set above, so it is always
			// LOAD_VIDEO_STATUS_ERROR's value as a string.
			Native.SendWapperEvent(handle, "_on_plugin_event", "MediaError", Integer.toString(loadVideoStatus));
		}

		@Override
		public void onClick() {
			togglePause();
		}

		@Override
		public void onNewFrame() {
		}

		/**
		 * Called when the video finishes playing.
		 */
		@Override
		public void onCompletion() {

			Native.SendWapperEvent(handle, "_on_plugin_event", "PlayStateChange", "8" );
		}

		@Override
		public void onDisplayModeChanged(int newDisplayMode) {

			// Back to embedded mode: tear down the full-screen widget
			if (newDisplayMode == VrWidgetView.DisplayMode.EMBEDDED) {
				videoSDKView.pauseRendering();
				videoSDKView.shutdown();
				videoSDKView = null;
			}
		}
	}

	/**
	 * Toggles the full-screen video between playing and paused.
	 */
	private void togglePause() {
		// Only the pause branch sends an event; resuming sends none. The flag flips after the
		// call, so it tracks the state just requested.
		if (isPaused) {
			videoSDKView.playVideo();
		} else {
			// pause event send
			Native.SendWapperEvent(handle, "_on_plugin_event", "PlayStateChange", "2" );

			videoSDKView.pauseVideo();
		}
		isPaused = !isPaused;
	}

	@Override
	public void clipboardAction(int type, long handle) {
	}

	@Override
	public void imeAction(int action, int returnValue, long handle) {
	}

	private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// The reported width and height are ignored; the surface is simply reset to fill this
			// layout.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			vrVideoGLSurfaceView.setLayoutParams(lp);
		}
	};

	@Override
	public void setAccessibilityFocus(boolean isAccessibilityFocus) {
	}
}
