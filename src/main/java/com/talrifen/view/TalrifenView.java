/*
 * Hosts a natively drawn window inside an Android view tree and relays surface, touch, key, IME
 * and accessibility activity to native methods, posting most native calls onto the platform thread
 * through ThreadUtils. The outer view holds a scroll view (TalrifenRenderer), which holds a
 * FrameLayout (TalrifenContainer), which holds the SurfaceView the native side paints into; an
 * overlay that refuses touches and three selection-handle images sit above the scroll view. The
 * container's onTouchEvent feeds a GestureDetector, and its listener and the container together
 * turn gestures into native motion and gesture events. A startedTouchEvent flag on the container
 * is shared so that native code never gets a MOVE without a DOWN first. setup stores the native
 * handles, registers the window and passes the current surface; later surface holder callbacks
 * pass new surfaces or null and request redraws, while both nested onMeasure methods share the
 * recorded keypadHeight to size the drawing area.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrifen.TalrifenAppHelper;
import com.talrifen.clipboard.ClipboardContextMenu;
import com.talrifen.common.SystemManager;
import com.talrifen.input.CustomBaseInputConnection;
import com.talrifen.input.KeypadManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.systemUI.TalrifenDatePicker;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.webview.TalrifenWebView;

/**
 * Child order is set in initPlatformView: the renderer first, then a DummyView overlay, then the
 * three handle images. A FrameLayout draws later children on top and offers touches to them first,
 * so the handles sit above the content and get first chance at a touch; the overlay always returns
 * false, so touches fall through it.
 */
@SuppressLint("NewApi")
public class TalrifenView extends FrameLayout implements TalrifenWindow {

	private final static String LOG_TAG = "TalrifenView";

	/**
	 * Static, so it is shared by every instance in the process: only the first renderer ever built
	 * picks its pixel format by SDK level, and every later one uses RGBA_8888.
	 */
	private static boolean firstView = true;
	/**
	 * Created in initPlatformView, so it is set once construction ends, though several callers
	 * still check it for null.
	 */
	protected TalrifenRenderer renderer = null;
	protected GestureDetector detector;
	private boolean destroyed = false;
	private KeypadManager keypadManager = null;
	private ClipboardContextMenu clipboardContextMenu = null;
	private KeyCharacterMap keyMap;
	private Context mcontext;
	/**
	 * Native identifiers stored by setup; setFocus compares the two to tell whether this window is
	 * its own parent.
	 */
	private long handle;
	private long parentHandle;
	private SelectionHandles selectionHandles;
	/**
	 * Height of the soft keypad as last measured by either nested onMeasure. It is only assigned
	 * when the surface is taller than the main view by more than the bar tolerance, and it is then
	 * reused by later measures that see no clear change.
	 */
	private int keypadHeight;


	/**
	 * All three constructors end in initPlatformView, so every instance builds the same child
	 * hierarchy however it is created.
	 */
	public TalrifenView(Context context) {
		super(context);
		initPlatformView(context);
	}

	public TalrifenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPlatformView(context);
	}

	public TalrifenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPlatformView(context);
	}

	private native void accessibilityTouchMove(MotionEvent aEvent);

	/**
	 * Must run before the handle getters or the container's onInterceptTouchEvent are used,
	 * because both read selectionHandles without a null check.
	 */
	private void initSelectionHandles() {
		selectionHandles = new SelectionHandles(getContext());
		selectionHandles.setupHandlesEvent(TalrifenView.this);
	}

	private native void nativeDrawWindow(Rect rect);

	private native void nativeSendGestureEvent(MotionEvent aEvent, int aType);

	private native void nativeSendKeyEvent(KeyEvent aEvent);

	private native void nativeSendKeypadEvent(int aType, int aToVKCode, long aUnicode, KeyEvent aEvent);

	private native void nativeSendMotionEvent(MotionEvent aEvent);

	private native void nativeSetSurface(final Surface arg0);

	private native void paintWindow(final Surface aSurface, final Rect aRect);

	private native void sendFocusEvent(int aType, MotionEvent ev, long aBounds);

	@SuppressLint("NewApi")
	private void sendGestureEvent(final MotionEvent aEvent, final int aType) {
		// Masking drops the pointer index bits, so a secondary-pointer action compares only by its
		// base action type.
		final int action = aEvent.getAction() & MotionEvent.ACTION_MASK;

		float scrollX = getScrollX();
		float scrollY = getScrollY();
		// Works on a copy taken with obtain, because the event is used later on another thread
		// while the caller's event may be reused or recycled once this method returns; the copy is
		// recycled after the native call.
		final MotionEvent e = MotionEvent.obtain(aEvent);

		// Moves the copy into this view's scrolled coordinates before clamping.
		if (scrollX != 0 || scrollY != 0)
			e.offsetLocation(scrollX, scrollY);

		float x = e.getX();
		float y = e.getY();

		// Clamps to the renderer's visible size. Example: with a renderer 1080 wide, x = -12
		// becomes 0 and x = 1100 becomes 1080; y is treated the same with the height.
		if (x < 0)
			x = 0;

		if (x > renderer.getWidth())
			x = renderer.getWidth();

		if (y < 0)
			y = 0;

		if (y > renderer.getHeight())
			y = renderer.getHeight();

		// setLocation is called only when a coordinate was actually clamped.
		if (x != e.getX() || y != e.getY())
			e.setLocation(x, y);

		// A MOVE that arrives before any DOWN is rewritten as DOWN, so native code never sees a
		// move without a preceding press. The flag is cleared again on UP or CANCEL in
		// TalrifenContainer.onTouchEvent.
		if (!renderer.container.startedTouchEvent && action == MotionEvent.ACTION_MOVE) {
			e.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}

		// The copy is owned by this runnable, so it is recycled right after the native send.
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSendGestureEvent(e, aType);
				e.recycle();
			}
		});
	}

	/**
	 * The KeyEvent is passed as-is, not copied, to the platform thread; aEvent may be null when it
	 * comes from the three-argument imeAction.
	 */
	private void sendKeypadEvent(final int aType, final int aToVKCode, final long aUnicode, final KeyEvent aEvent) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSendKeypadEvent(aType, aToVKCode, aUnicode, aEvent);
			}
		});
	}

	/**
	 * Same copy, clamp and thread hand-off as sendGestureEvent, but with no scroll offset, and it
	 * clamps to the surface view's size, which can exceed the scrolled viewport. Example: with a
	 * surface 2400 tall, y = 2500 becomes 2400, while y = 1900 passes unchanged even if the
	 * renderer is only 1800 tall.
	 */
	private void sendMotionEvent(final MotionEvent aEvent) {
		final int action = aEvent.getAction() & MotionEvent.ACTION_MASK;
		final MotionEvent e = MotionEvent.obtain(aEvent);
		
		float x = e.getX();
		float y = e.getY();

		if (x < 0)
			x = 0;

		if (x > renderer.container.surfaceView.getWidth())
			x = renderer.container.surfaceView.getWidth();

		if (y < 0)
			y = 0;

		if (y > renderer.container.surfaceView.getHeight())
			y = renderer.container.surfaceView.getHeight();

		if (x != e.getX() || y != e.getY())
			e.setLocation(x, y);

		// Same MOVE-to-DOWN rewrite as in sendGestureEvent, sharing the container's flag.
		if (!renderer.container.startedTouchEvent && action == MotionEvent.ACTION_MOVE) {
			e.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}
		
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
			  nativeSendMotionEvent(e);
			  e.recycle();
			}
		});

	}

	private native void sendOnCommand(int avalue, long aHandle);

	private native void sendOnPaint(long aRect);

	private native void sendSelectionHandleCenterDragging(boolean bDrag);

	private native void sendSelectionHandleMovedPos(final int aOld, final int aNew, final int aScrollDragLine);

	private native void sendViewSize(int aWidth, int aHeight);

	/**
	 * Copies this view's visibility onto the given view; when this view is hidden, the other view
	 * is also deactivated and made unfocusable. The onVisibilityChanged call goes to this view's
	 * handler, so a VISIBLE result triggers drawWindow(null).
	 */
	private void setProperty(TalrifenView talrifenView) {
		if (this.isVisibility()) {
			talrifenView.setVisibility(VISIBLE);
			onVisibilityChanged(talrifenView, VISIBLE);
		} else {
			talrifenView.setActivated(false);
			talrifenView.setFocusable(false);
			talrifenView.setVisibility(INVISIBLE);
			onVisibilityChanged(talrifenView, INVISIBLE);

		}
	}

	private native void updateKeyState(KeyEvent aKeyEvent);
	public void accessibilityDrawFocusUI(Rect rect) {
	}

	public void callMethod(String[] aArguments) throws TalrifenWindowException {
	}

	public void caretInfoNotification(final int aType, final int aX, final int aY, final boolean isPassword) {

		// While the soft keypad shows, the middle marker follows the caret; otherwise the center
		// handle is hidden whenever it is not already GONE, which also covers INVISIBLE.
		if (isVisibleSoftInputKeypad())
			selectionHandles.updateMiddleMarker(aType, aX, aY, isPassword);
		else if (selectionHandles.getSelectionHandleCenter().getVisibility() != GONE)
			selectionHandles.setVisibilitySelectionHandleCenter(false);
	}

	@Override
	public void childToParentNotify(boolean source, MotionEvent event, long handle) {
		// Any pending IME composition is finished first, so it is committed before focus moves.
		KeypadManager keypadManager = KeypadManager.getInstance();
		keypadManager.forceFinishIfComposing();
		
		int action = MotionEvent.ACTION_DOWN;
		// When source is true, the caller's event is changed in place to DOWN and sent straight to
		// native on the calling thread; otherwise a focus event is sent with the given handle.
		if (source == true) {
			event.setAction(action);
			nativeSendMotionEvent(event);
		} else {
			sendFocusEvent(43523, event, handle);
		}
	}

	@Override
	public void clipboardAction(int aCommand, long aHandle) {
		sendOnCommand(aCommand, aHandle);
	}

	public void completeCompositeChar() {
		keypadManager.completeCompositeChar();
	}

	/**
	 * Runs on the UI thread because it uses the fragment manager. mcontext must be a
	 * FragmentActivity or the cast throws; the "datePicker" tag matches the one used by
	 * showCalendar, and nothing happens when no picker is showing.
	 */
	public void dismissCalendar() {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Fragment fmt = ((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentByTag("datePicker");
				if (fmt != null) {
					TalrifenDatePicker df = new TalrifenDatePicker();
					DialogFragment dialog = (DialogFragment) fmt;
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Native drawing is skipped until the app helper reports initialized and again once it reports
	 * destroyed. Callers pass null from visibility changes and surface redraw requests.
	 */
	public void drawWindow(Rect aRect) {
		if(!TalrifenAppHelper.getInstance().isInitialized() || TalrifenAppHelper.getInstance().isDestroyed()) {
			return;
		}			
		nativeDrawWindow(aRect);
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	public String getClipboard() {
		return clipboardContextMenu.getClipdata();
	}

	public ClipboardContextMenu getClipboardContextMenu() {
		return clipboardContextMenu;
	}

	public int[] getCompAttr() {
		return keypadManager.getCompAttr();
	}

	public String getCompStr() {
		return keypadManager.getCompStr();
	}

	public int getCursorPos() {
		return keypadManager.getCursorPos();
	}

	@Override
	public long getHandle() {
		return handle;
	}

	public KeyCharacterMap getKeyMap() {
		return keyMap;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	public TalrifenViewAccessHelper getTalrifenViewAccessHelper() {
		if (renderer != null) {
			TalrifenContainer container = renderer.container;
			if (container != null) {
				return container.getAccessibilityHelper();
			}
		}
		return null;
	}

	/**
	 * Returns a new Rect in the parent's coordinates on each call, so callers may change it
	 * freely.
	 */
	public synchronized Rect getRect() {
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	public TalrifenRenderer getRenderer() {
		return renderer;
	}

	public String getResultStr() {
		return keypadManager.getResultStr();
	}

	/**
	 * Converts to absolute screen coordinates. Example: on-screen location (0, 63) with size
	 * 1080x1800 gives left 0, top 63, right 1080, bottom 1863.
	 */
	public synchronized Rect getScreenRect() {
		int[] location = new int[2];
		getLocationOnScreen(location);

		int x = location[0];
		int y = location[1];

		Rect rect = new Rect(x, y, getWidth() + x, getHeight() + y);
		Log.d(LOG_TAG, "ScreenRect left = " + rect.left + ", top = " + rect.top + ", right = " + rect.right + ", bottom = " + rect.bottom);
		return rect;
	}

	public ImageView getSelectionHandleCenter() {
		return selectionHandles.getSelectionHandleCenter();
	}

	public ImageView getSelectionHandleLeft() {
		return selectionHandles.getSelectionHandleLeft();
	}

	public ImageView getSelectionHandleRight() {
		return selectionHandles.getSelectionHandleRight();
	}

	public SelectionHandles getSelectionHandles() {
		return selectionHandles;
	}

	public synchronized Surface getSurface() {

		return renderer.getSurfaceView().getHolder().getSurface();
	}

	/**
	 * aType 0 hides only the center handle, aType 3 hides only the left and right handles, and any
	 * other value hides all three. In every case an open clipboard menu is closed. The work is
	 * posted to the UI thread because it changes views.
	 */
	public void hideSelectionHandles(final int aType) {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (aType == 0) {
					selectionHandles.setEnableSelectionHandleCenter(false);
					selectionHandles.setVisibilitySelectionHandleCenter(false);
				} else {
					if (aType != 3) {
						selectionHandles.setEnableSelectionHandleCenter(false);
						selectionHandles.setVisibilitySelectionHandleCenter(false);
					}
					selectionHandles.setEnableSelectionHandleLeftRight(false);
					selectionHandles.setVisibilitySelectionHandleLeft(false);
					selectionHandles.setVisibilitySelectionHandleRight(false);

				}

				if (clipboardContextMenu.isVisible())
					clipboardContextMenu.close();

			}
		});
	}

	@Override
	public void imeAction(int type, int keyCode, long data) {
		imeAction(type, keyCode, data, null);
	}

	/**
	 * An enabled center handle is hidden first, because the input will move the caret away from
	 * it. The keypad event is then queued for the platform thread, and with accessibility on at
	 * API 16 or higher the view announces accessibility focus.
	 */
	public void imeAction(int type, int keyCode, long data, KeyEvent event) {

		if (selectionHandles.isEnabledCenterHandle())
			hideSelectionHandles(0);

		sendKeypadEvent(type, keyCode, data, event);
		if (SystemManager.getAccessbilityStatus() && Build.VERSION.SDK_INT >= 16)
			sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
	}

	/**
	 * Order matters here: keypadManager and clipboardContextMenu exist before the renderer is
	 * built, initRenderer builds the container and surface view, and the handles are created
	 * before they are added as the topmost children.
	 */
	protected void initPlatformView(Context context) {

		mcontext = context;
		detector = new GestureDetector(getContext(), new GestureListener(this));
		// The loaded map can later be replaced through setKeyMap.
		keyMap = KeyCharacterMap.load(4);
		keypadManager = new KeypadManager(context, this);
		clipboardContextMenu = new ClipboardContextMenu(context, this);
		
		/* init member variables */
		renderer = new TalrifenRenderer(context);
		renderer.initRenderer(TalrifenView.this);
		FrameLayout.LayoutParams rendererParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rendererParam.gravity = (Gravity.TOP | Gravity.LEFT);
		TalrifenView.this.addView(renderer, rendererParam);
		
		// Covers the whole view above the renderer; because its onTouchEvent returns false, it
		// never consumes a touch.
		DummyView dummyView = new DummyView(getContext());
		FrameLayout.LayoutParams dummyViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		TalrifenView.this.addView(dummyView, dummyViewParams);
		
		initSelectionHandles();
		TalrifenWindowManager.getInstance().updateFocus(TalrifenView.this, null);

		TalrifenView.this.addView(getSelectionHandleCenter());
		TalrifenView.this.addView(getSelectionHandleLeft());
		TalrifenView.this.addView(getSelectionHandleRight());
	}

	/**
	 * Plugin views are repositioned before invalidate, so the redraw sees their new positions.
	 */
	public void invalidateRect() throws TalrifenWindowException {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePluginView();
				invalidate();
			}
		});
	}

	public boolean isDestoryed() {
		return this.destroyed;
	}

	@Override
	public boolean isFocused() {
		return super.isFocused();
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
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both return false.
	 */
	public boolean isVisibility() {

		if (getVisibility() == VISIBLE)
			return true;
		else
			return false;
	}

	public boolean isVisibleClipboard() {
		return clipboardContextMenu.isVisible();
	}

	public boolean isVisibleSoftInputKeypad() {
		return keypadManager.isVisible();
	}

	public native void nativeAccessibilityGesture(int aDirection);

	public native void nativeAccessibilityHover(long aCurrentObjectHandle, Point aMouseLocation);

	public native void nativeCancelSelectionText();

	public native boolean nativeIsPreventCache(); 
	
	public native boolean nativeIsPreventClipboard();

	public native boolean nativeIsPreventCookie();
	
	public native boolean nativeIsPreventScreenshot();
	
	public native void nativeResetScroll(String aObjectId);

	/**
	 * Does nothing when there is no renderer, container or accessibility helper, for example while
	 * accessibility was never enabled.
	 */
	public void notifyAccessibilityEvent(int type, String objectId) {
		if (renderer != null) {
			TalrifenContainer container = renderer.container;
			if (container != null) {
				if (container.getAccessibilityHelper() != null)
					renderer.container.getAccessibilityHelper().parseAndExcute(type, objectId);
			}
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The IME talks to the connection that KeypadManager creates, so composition state lives
		// there rather than in this view.
		return keypadManager.createInputConnection(outAttrs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		int keys = 0;
		int type = 0;

		// Shift keys skip forceFinishIfComposing, so pressing shift alone leaves an active
		// composition open.
		if(keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
			KeypadManager keypadManager = KeypadManager.getInstance();
			keypadManager.forceFinishIfComposing();
		}

		/* keydown */
		updateKeyState(event);
		// Most cases only choose a type and code, which the single imeAction after the switch
		// sends. Back and Menu go to sendKeyEvent and consume the event, and every other key falls
		// back to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			sendKeyEvent(event);
			isHandled = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			sendKeyEvent(event);
			isHandled = true;
			break;
		// Enter produces two keypad events: one sent here with type 256, and one with type 258
		// from the call after the switch, both carrying code 13 and the event.
		case KeyEvent.KEYCODE_ENTER:
			keys = 13;
			imeAction(256, 13, 0, event);
			type = 258;
			break;
		case KeyEvent.KEYCODE_DEL:
			type = 256;
			keys = 8;
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			type = 256;
			keys = 46;
			break;
		case KeyEvent.KEYCODE_TAB:
			type = 256;
			keys = 9;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			type = 256;
			keys = 38;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			type = 256;
			keys = 40;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			type = 256;
			keys = 37;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			type = 256;
			keys = 39;
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			type = 256;
			keys = 27;
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			// Shift sends its keypad event directly without the KeyEvent and leaves type at 0, so
			// nothing more is sent after the switch.
			imeAction(256, 16, 0);
			break;
		case KeyEvent.KEYCODE_A:
		case KeyEvent.KEYCODE_C:
		case KeyEvent.KEYCODE_V:
		case KeyEvent.KEYCODE_X:
			if (event.isCtrlPressed()) {
				// getUnicodeChar(0) reads the key's character with no modifiers, so Ctrl does not
				// change which character is looked up. A result of 0 or 229 sends nothing, and the
				// break still stops the fall-through.
				keys = CustomBaseInputConnection.ascii2keycode((char)event.getUnicodeChar(0));
				if (keys != 0 && keys != 229)
					type = 256;
				break;
			}
			// without ctrl these are handled as ordinary characters
		default:
			// Characters produce two events. Example: 'a' with unicode 97 sends imeAction(256, 0,
			// 97, event) and then imeAction(258, 97, 0); type stays 0, so nothing follows the
			// switch. Keys with no character send nothing.
			int unicodeChar = event.getUnicodeChar();
			if (unicodeChar != 0) {
				imeAction(256, 0, unicodeChar, event);
				imeAction(258, unicodeChar, 0);
			}
			break;
		}

		if (type > 0)
			imeAction(type, keys, 0, event);

		if (isHandled)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		int keys = 0;
		int type = 0;

		// Releasing Back while a selection handle is enabled cancels the native text selection
		// before the usual key-up handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (selectionHandles.isEnabledSelectionHandle()) {
				nativeCancelSelectionText();
			}
		}

		/* keyup */
		updateKeyState(event);
		// Mirrors onKeyDown with type 257, but Enter sends just one event and plain characters
		// send one event each instead of two.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			isHandled = true;
			break;
		case KeyEvent.KEYCODE_ENTER:
			keys = 13;
			type = 257;
			break;
		case KeyEvent.KEYCODE_DEL:
			type = 257;
			keys = 8;
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			type = 257;
			keys = 46;
			break;
		case KeyEvent.KEYCODE_TAB:
			type = 257;
			keys = 9;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			type = 257;
			keys = 38;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			type = 257;
			keys = 40;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			type = 257;
			keys = 37;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			type = 257;
			keys = 39;
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			type = 257;
			keys = 27;
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			imeAction(257, 16, 0);
			break;
		case KeyEvent.KEYCODE_A:
		case KeyEvent.KEYCODE_C:
		case KeyEvent.KEYCODE_V:
		case KeyEvent.KEYCODE_X:
			if (event.isCtrlPressed()) {
				keys = CustomBaseInputConnection.ascii2keycode((char)event.getUnicodeChar(0));
				if (keys != 0 && keys != 229)
					type = 257;
				break;
			}
			// without ctrl these are handled as ordinary characters
		default:
			int unicodeChar = event.getUnicodeChar();
			if (unicodeChar != 0) {
				imeAction(257, 0, unicodeChar, event);
			}
			break;
		}

		if (type > 0)
			imeAction(type, keys, 0, event);

		if (isHandled)
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * The first parameter is the framework's layout-changed flag; on any changed layout the native
	 * scroll position is reset for a null object id.
	 */
	@Override
	protected void onLayout(boolean freeze, int x, int y, int width, int height) {
		super.onLayout(freeze, x, y, width, height);

		if (true == freeze)
			resetScroll(null);
	}

	/**
	 * Becoming VISIBLE, including through an ancestor's change, triggers a full native redraw with
	 * a null rect.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (visibility == VISIBLE) {
			drawWindow(null);
		}
	}

	/**
	 * The rect is ignored; postInvalidate invalidates the whole view and may be called off the UI
	 * thread.
	 */
	public void requestDraw(Rect aRect) throws TalrifenWindowException {
		postInvalidate();
	}
	
	public void resetScroll(final String aObjectId) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
					nativeResetScroll(aObjectId);
			}
		});
	}

	public void resetSoftInputKeypad() {
		keypadManager.resetSoftInputKeyboard();
	}

	/**
	 * A zero or negative dimension throws before native code is told. Example: 0x1800 throws,
	 * while 1080x1800 sends sendViewSize(1080, 1800). The container's onSizeChanged catches this
	 * exception.
	 */
	@Override
	public void resize(Rect rect) throws TalrifenWindowException {

		if (rect.width() <= 0 || rect.height() <= 0)
			throw new TalrifenWindowException("invalid width or height");

		sendViewSize(rect.width(), rect.height());
	}

	public void selectionHandleCenterDragging(boolean dragging) {
		sendSelectionHandleCenterDragging(dragging);

	}

	public void selectionHandleMovedPos(int x, int y, int type) {
		sendSelectionHandleMovedPos(x, y, type);

	}

	public void selectionInfoNotification(final int type, final int startX, final int startY, final int endX, final int endY, boolean isPassword) {
	
		// The enabled state is read before the left and right handles are enabled, so the
		// clipboard menu opens only when a selection first appears, not on each later update. The
		// menu uses its own password flag rather than isPassword.
		boolean activated = selectionHandles.isEnabledSelectionHandle();
		selectionHandles.setEnableSelectionHandleLeftRight(true);
		selectionHandles.updateSelectionHandle(type, startX, startY, endX, endY, isPassword);
	
		if (!activated)
			showClipboard(true, clipboardContextMenu.isPassword());
	}

	public void sendKeyEvent(final KeyEvent aEvent) {

		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSendKeyEvent(aEvent);
			}
		});
	}

	/**
	 * Turning focus on also requests focus moving downward; turning it off only removes
	 * focusability and does not clear existing focus.
	 */
	@Override
	public void setAccessibilityFocus(boolean focus) {
		if (focus) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus(View.FOCUS_DOWN);
		} else {
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
	}

	@Override
	public void setCenterLocation(int rmin, int rmax) throws TalrifenWindowException {
	}

	/**
	 * An empty string leaves the clip data unchanged; a null argument throws NullPointerException
	 * from length().
	 */
	public void setClipboard(String cliptext) {
		if (cliptext.length() > 0)
			clipboardContextMenu.setClipdata(cliptext);
	}

	public void setDestoryed(boolean destroyed) {
		this.destroyed = destroyed;
	}

	/**
	 * With no event, focus is always taken. With an event, false clears focus, and true takes
	 * focus and, when this window is its own parent, also sends a focus event through
	 * childToParentNotify.
	 */
	@Override
	public void setFocus(boolean activated, MotionEvent event) {
		if (event == null)
		{
			setFocusableInTouchMode(true);
			requestFocus();
		} 
		else 
		{
			if (!activated) 
			{
				setFocusableInTouchMode(false);
				clearFocus();
			} 
			else if (activated == true) 
			{
				setFocusableInTouchMode(true);
				requestFocus();

				if (handle == parentHandle)
				{
					childToParentNotify(false, event, handle);
				}
			}
		}
	}

	public void setKeyMap(KeyCharacterMap map) {
		keyMap = map;
	}

	/**
	 * Sends the surface to native on the platform thread; surfaceDestroyed passes null here.
	 */
	protected void setSurface(final Surface surface) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
			  nativeSetSurface(surface);
			}
		});
	}

	/**
	 * Overload separate from View.setVisibility(int): it posts a Visibilityrun to the UI thread,
	 * so the change happens later and the lock covers only the posting.
	 */
	public synchronized void setVisibility(final boolean nVisibility) throws TalrifenWindowException {
		Log.d(LOG_TAG, "visibility = " + nVisibility);
		ThreadUtils.runOnUiThread( new Visibilityrun(this, nVisibility));
	}

	@Override
	public void setup(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		TalrifenWindowManager.getInstance().addWindow(this);

		if (renderer != null){
			TalrifenContainer rendererContainer = renderer.container;
			if(rendererContainer != null){
				SurfaceView container = renderer.container.surfaceView;
				if(container != null){
					setSurface(container.getHolder().getSurface());
				}
			}
		}
	}

	/**
	 * mcontext must be a FragmentActivity. The picker is shown under the "datePicker" tag that
	 * dismissCalendar looks for, and the soft keypad is hidden while it shows.
	 */
	public void showCalendar(final String dateValue) {
		ThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TalrifenDatePicker date = new TalrifenDatePicker(dateValue);
				date.show(((FragmentActivity) mcontext).getSupportFragmentManager(), "datePicker");
				keypadManager.showSoftInputKeypad(false, 0, 0);
			}
		});
	}

	/**
	 * The menu opens 500 ms later on the UI thread, and the native prevent-clipboard flag is read
	 * when it opens, not when this is called.
	 */
	public void showClipboard(final boolean isSelected, final boolean isPassword) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
			    clipboardContextMenu.show(isSelected, isPassword, nativeIsPreventClipboard());
			}
		}, 500);
	}

	/**
	 * The text-edit check follows activated unless the four-argument form is used.
	 */
	public void showSoftInputKeypad(boolean activated, int keytype, int keypadid) {
		showSoftInputKeypad(activated, keytype, keypadid, activated);
	}

	public void showSoftInputKeypad(boolean activated, int keytype, int keypadid, boolean checkTextEdit) {
		keypadManager.showSoftInputKeypad(activated, keytype, keypadid, checkTextEdit);
		// The center handle is enabled whether the keypad is being shown or hidden.
		selectionHandles.setEnableSelectionHandleCenter(true);
	}

	/**
	 * Only direct children of the container that are TalrifenPluginView are repositioned; a
	 * failure is printed and the loop moves on to the next child.
	 */
	public void updatePluginView() {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (renderer != null){
					FrameLayout rendererContainer = renderer.container;
					if(rendererContainer != null){
						int count = renderer.container.getChildCount();
						for (int i = 0; i < count; ++i) {
							View child = renderer.container.getChildAt(i);
							if (child != null) {
								if (child instanceof TalrifenPluginView) {
									TalrifenPluginView v = (TalrifenPluginView) child;
									try {
										v.updatePosition();
									} catch (TalrifenPluginException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		});
	}

	public class DummyView extends View {
		public DummyView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public DummyView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public DummyView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return false;
		}
	}

	/**
	 * Scroll view around the container that also receives the SurfaceHolder callbacks for the
	 * surface the native side draws into.
	 */
	public class TalrifenRenderer extends ScrollView implements SurfaceHolder.Callback2 {
		protected TalrifenContainer container;
		protected TalrifenView talrifenView;
		private int touchSlop = 0;
		private int activePointerId = -1;
		private int lastMotionX = 0;
		private int lastMotionY = 0;
		/**
		 * Kept up to date by the scroll listener in initRenderer and read by onTouchEvent to
		 * decide whether touches also go to native.
		 */
		private boolean reachedVerticalEdge = false;
		private boolean reachedHorizonEdge = false;
		
		public TalrifenRenderer(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		public TalrifenRenderer(final Context context) {
			super(context);
		}

		public TalrifenRenderer(final Context context, final AttributeSet attrs, final int defStyle) {
			super(context, attrs, defStyle);
		}

		protected SurfaceView getSurfaceView() {
			return container.surfaceView;
		}

		protected void initRenderer(final TalrifenView aTalrifenView) {
			talrifenView = aTalrifenView;
			// The ScrollView is set up before the container is built; the container fills the
			// viewport through setFillViewport even when it is shorter.
			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

			this.setFillViewport(true);
			this.setSmoothScrollingEnabled(true);
			this.setVerticalScrollBarEnabled(true);
			this.setScrollbarFadingEnabled(true); /* default smart fading */
			this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
			
			container = new TalrifenContainer(getContext());
			container.initContainer(TalrifenRenderer.this);
			SurfaceHolder holder = container.surfaceView.getHolder();
			
			// Only the first renderer in the process uses RGBX_8888 below Ice Cream Sandwich; the
			// flag is cleared at once, so every later renderer uses RGBA_8888.
			if(TalrifenView.firstView){
				holder.setFormat(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? PixelFormat.RGBX_8888 : PixelFormat.RGBA_8888);
				TalrifenView.firstView = false;
			}else{
				holder.setFormat(PixelFormat.RGBA_8888);				
			}
			// Registering this renderer as the holder callback routes surface changes, destruction
			// and redraw requests back through talrifenView.
			holder.addCallback(this);
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParam.gravity = (Gravity.TOP | Gravity.LEFT);
			addView(container, layoutParam);
			final TalrifenRenderer scrollView = this;
			getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					// The edge flag is true whenever at least one direction cannot scroll.
					// Example: at the very top canScrollVertically(-1) is false, so it becomes
					// true; content that fits the viewport sets it true as well.
					if (scrollView.canScrollVertically(1) && scrollView.canScrollVertically(-1)) 
						reachedVerticalEdge = false;
					else
						reachedVerticalEdge = true;
					
					if (scrollView.canScrollHorizontally(1) && scrollView.canScrollHorizontally(-1)) 
						reachedHorizonEdge = false;
					else
						reachedHorizonEdge = true;
					
				}
			});
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			if (container != null && container.surfaceView != null) {
				TalrifenViewAccessHelper helper = container.getAccessibilityHelper();
				if (helper != null) {

					// When the keypad toggle is set and the height grows by more than 200 pixels,
					// edit focus is restored for accessibility and the toggle is cleared. Example:
					// a height going from 1000 to 1800 qualifies.
					if (talrifenView.keypadManager.getToggle() && h - oldh > 200) {
						container.getAccessibilityHelper().setRestoreEditFocus(true);
						container.getAccessibilityHelper().requestAccessibilityFocus();
						talrifenView.keypadManager.setToggle(false);
					}

					// oldw is 0 on the first size change, so the accessibility scroll is reset
					// only on real width changes after that.
					if (oldw != 0 && w != oldw)
						container.getAccessibilityHelper().resetScroll();
				}
				// When the viewport is at least as large as the surface in both directions, only
				// plugin positions are refreshed and the scroll is left alone.
				if (getWidth() >= container.surfaceView.getWidth() && getHeight() >= container.surfaceView.getHeight()) {
					updatePluginView();
				}
				else if (container != null && container.surfaceView != null && getHeight() != container.surfaceView.getHeight()) {
					// keep the focused element in the upper two thirds of the visible area
					int top=0;
					// Uses integer math. Example: viewport height 1000 gives a limit of 333*2 =
					// 666; an element top at 1066 scrolls to 400, and the result is capped at
					// surface height minus viewport height, so with a surface of 1200 the 400
					// becomes 200. An element top within the limit scrolls to 0; a handle of 0
					// causes no scroll.
					long handle = TalrifenElementUtils.getFocusedElementHandle(talrifenView.getHandle());
					if (handle != 0) {
						Rect rect = TalrifenElementUtils.getRealBoundRect(handle);
						if (rect != null && rect.top > getHeight() / 3 * 2) {
							top = rect.top - getHeight() / 3 * 2;
							if (top > container.surfaceView.getHeight() - getHeight()) {
								top = container.surfaceView.getHeight() - getHeight();
							}
						}
						talrifenView.renderer.smoothScrollTo(getScrollX(), top);
					}
				}
				else
					talrifenView.renderer.smoothScrollTo(getScrollX(), 0);
			}
			
			if (talrifenView.keypadManager != null && isVisibleSoftInputKeypad()) {
				talrifenView.keypadManager.setKeypadName();
			}

			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			 		 
			// A touch reaching here is forwarded to native only while the scroll view sits at a
			// vertical edge, so past the edge the drag also reaches the native content. super
			// still scrolls, and false is returned whatever super reports.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				activePointerId = -1;
					
			if (reachedVerticalEdge)
				container.renderer.talrifenView.sendMotionEvent(ev);
				
			super.onTouchEvent(ev);
			return false;	
		}


		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Called at least once after creation and on every format or size change, so native
			// code always gets the current surface; surfaceCreated can stay empty.
			talrifenView.setSurface(holder.getSurface());
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Native code is given null so it stops using a surface that is going away.
			talrifenView.setSurface(null);
		}

		@SuppressLint("NewApi")
		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder) {

			// Skipped once the view is flagged destroyed through setDestoryed.
			if (!talrifenView.isDestoryed())
				talrifenView.drawWindow(null);
		}
	}

	/**
	 * SurfaceView the native side paints into. It never consumes touches, builds its accessibility
	 * helper lazily and sizes itself around keypad and rotation changes in onMeasure.
	 */
	@SuppressLint("NewApi")
	public class TalrifenSurfaceView extends SurfaceView {
		protected TalrifenRenderer renderer;
		private TalrifenViewAccessHelper accessibilityHelper;
		private AccessibilityManager.AccessibilityStateChangeListener accessibilityStateListener;
		private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;

		public TalrifenSurfaceView(final Context context) {
			super(context);
		}

		public TalrifenSurfaceView(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		public TalrifenSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
			super(context, attrs, defStyle);
		}

		public TalrifenViewAccessHelper getAccessibilityHelper() {
			return accessibilityHelper;
		}

		public TalrifenView getMainView() {
			if (renderer != null) {
				return renderer.talrifenView;
			}
			return null;
		}

		/**
		 * Must run before measuring, since onMeasure reads renderer and getMainView. The listeners
		 * are only created here and are added on attach and removed on detach; the
		 * touch-exploration listener exists only on API 19 and up, so it stays null below that.
		 */
		protected void initView(final TalrifenRenderer parent) {
			renderer = parent;

			accessibilityStateListener = new AccessibilityManager.AccessibilityStateChangeListener() {
				@Override
				public void onAccessibilityStateChanged(boolean enabled) {
					updateAccessibilityStatus();
				}
			};

			if (Build.VERSION.SDK_INT >= 19) {
				touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
					@Override
					public void onTouchExplorationStateChanged(boolean b) {
						updateAccessibilityStatus();
					}
				};
			}

			updateAccessibilityStatus();
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			AccessibilityManager accessManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			// Added on attach and removed on detach, so the accessibility manager holds this view
			// only while it is in a window. The status is checked again on attach in case
			// accessibility changed while detached.
			if (accessibilityStateListener != null)
				accessManager.addAccessibilityStateChangeListener(accessibilityStateListener);
			if (touchExplorationListener != null)
				accessManager.addTouchExplorationStateChangeListener(touchExplorationListener);
			updateAccessibilityStatus();
		}

		@Override
		protected void onDetachedFromWindow() {
			AccessibilityManager accessManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			if (accessibilityStateListener != null)
				accessManager.removeAccessibilityStateChangeListener(accessibilityStateListener);
			if (touchExplorationListener != null)
				accessManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
			super.onDetachedFromWindow();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
			int specWidth = MeasureSpec.getSize(widthMeasureSpec);
			int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
			int specHeight = MeasureSpec.getSize(heightMeasureSpec);

			int surfaceWidth = getWidth();
			int surfaceHeight = getHeight();
			
			int rendererWidth = renderer.container.getWidth();
			int rendererHeight = renderer.container.getHeight();

			// An unchanged spec keeps the current size with no further checks.
			if (specWidth == surfaceWidth && specHeight == surfaceHeight) {
				setMeasuredDimension(specWidth, specHeight);
				return;
			}

			// The tolerance is the status bar size plus the navigation bar size, except on Android
			// N and up when the navigation bar is off and reports no size. Example: 63 + 126 =
			// 189.
			int statusBarMinusSize = SystemManager.getStatusBarSize();
			int navigationBarSize = SystemManager.getNavigationBarSize();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !SystemManager.getNavigationBarStatus() && navigationBarSize <= 0) {

			} else
				statusBarMinusSize += navigationBarSize;

			boolean isLandscapeMode = false;
			boolean isPortraitMode = false;
			// Landscape means an exact width that differs from the current width by more than the
			// tolerance. Example: 1080 to 2340 differs by 1260 > 189.
			if (specWidthMode == MeasureSpec.EXACTLY) {
				if (specWidth != 0 && specWidth != surfaceWidth) {
					int minus = Math.abs(specWidth - surfaceWidth);
					if (minus > statusBarMinusSize) {
						isLandscapeMode = true;
					}
				}
			}

			// The main view shrinks while the keypad shows, so a surface taller than it by more
			// than the tolerance is taken as a keypad. Example: surface 2200 and main view 1400
			// record 800.
			int keypadY = getMainView().getHeight();
			int keypadHeight = 0;
			// When the surface is taller than the main view by more than the tolerance, the
			// difference is stored in TalrifenView.keypadHeight and used by later measures.
			if (surfaceHeight > keypadY) {
				keypadHeight = surfaceHeight - keypadY;
				if (keypadHeight > statusBarMinusSize) {
					TalrifenView.this.keypadHeight = keypadHeight;
					isPortraitMode = true;
				}
			}

			// Without landscape, any height change larger than the tolerance also counts as
			// portrait.
			if (!isLandscapeMode && Math.abs(specHeight - surfaceHeight) > statusBarMinusSize) {
				isPortraitMode = true;
			}

			// Fallback when nothing was clear: a recorded keypad height, or else 15 percent of the
			// surface height, must fit between the spec and the surface. Example with tolerance
			// 400: surface 2000 and spec 1650 differ by only 350, but 1650 + 300 = 1950 <= 2000,
			// so portrait is set.
			if ((!isLandscapeMode && !isPortraitMode)) {
				if (TalrifenView.this.keypadHeight > 0) {
					if (surfaceHeight >= specHeight + TalrifenView.this.keypadHeight) {
						isPortraitMode = true;
					}
				} else {
					if (surfaceHeight >= specHeight + 0.15 * surfaceHeight) {
						isPortraitMode = true;
					}
				}
			}

			// Only unbounded or at-most heights, such as the unspecified height a ScrollView gives
			// its child, are replaced. In landscape the height becomes the container's width minus
			// the tolerance (1080 - 189 = 891); otherwise it keeps the container's current height.
			if (specHeightMode == MeasureSpec.UNSPECIFIED || specHeightMode == MeasureSpec.AT_MOST) {
				if (isPortraitMode) {
					if (rendererWidth != 0 && isLandscapeMode) {
						int frameHeight = rendererWidth - statusBarMinusSize;
						specHeight = frameHeight;
					} else
						specHeight = rendererHeight;
				}
			}

			setMeasuredDimension(specWidth, specHeight);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			return false;
		}

		/**
		 * The helper is created once, when accessibility is on at API 16 or higher, and installed
		 * as this view's accessibility delegate; nothing in this class clears it afterwards.
		 */
		public void updateAccessibilityStatus() {
			if (accessibilityHelper == null && SystemManager.getAccessbilityStatus() && Build.VERSION.SDK_INT >= 16) {
				accessibilityHelper = new TalrifenViewAccessHelper(this);
				ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
			}
		}
	}

	/**
	 * FrameLayout holding the surface view. It decides which drags its children keep, turns
	 * touches into native events and reports its size to native as the window size.
	 */
	protected class TalrifenContainer extends FrameLayout {
		protected TalrifenRenderer renderer;
		protected TalrifenSurfaceView surfaceView;
		private int spaceWidth = 0;
		private int spaceHeight = 0;
		private int touchSlop = 0;
		private int activePointerId = -1;
		private int lastMotionX = 0;
		private int lastMotionY = 0;
		/**
		 * Read and written by the outer class's sendMotionEvent and sendGestureEvent; set on DOWN
		 * and cleared on UP or CANCEL in onTouchEvent.
		 */
		private boolean startedTouchEvent = false;
		public TalrifenContainer(final Context context) {
			super(context);
		}

		public TalrifenContainer(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		public TalrifenContainer(final Context context, final AttributeSet attrs, final int defStyle) {
			super(context, attrs, defStyle);
		}

        @Override
        protected boolean dispatchHoverEvent(MotionEvent event) {
        	Log.d(LOG_TAG, "dispatchHoverEvent");
        	// With accessibility active, hover events also drive the helper and ask the window
        	// manager to move accessibility focus to this window's handle; the normal dispatch
        	// still runs afterwards.
        	if(getAccessibilityHelper() != null){
	        	getAccessibilityHelper().dispatchHoverEvent(event);
	        	TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());  
        	}
            return super.dispatchHoverEvent(event);
        }
        
		public TalrifenViewAccessHelper getAccessibilityHelper() {
			if (surfaceView != null) {
				return surfaceView.getAccessibilityHelper();
			}
			return null;
		}
		
		/**
		 * Bounds are half-open, so the right and bottom edges lie outside. Example: a child
		 * spanning x 0 to 100 rejects x = 100. Non-visible children never match.
		 */
		private boolean inChild(View v, int root_x, int root_y) {
			final int visibility = v.getVisibility();
			if (visibility != View.VISIBLE)
				return false;

			if (root_y < v.getTop() || root_y >= v.getBottom())
				return false;

			if (root_x < v.getLeft() || root_x >= v.getRight())
				return false;

			return true;
		}
		    
		public TalrifenView getMainView() {
			if (renderer != null) {
				return renderer.talrifenView;
			}
			return null;
		}

		public TalrifenSurfaceView getSurfaceview() {
			if (surfaceView != null) {
				return surfaceView;
			}
			return null;
		}

		protected void initContainer(final TalrifenRenderer parent) {

			renderer = parent;

			surfaceView = new TalrifenSurfaceView(getContext());
			surfaceView.initView(renderer);
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParam.gravity = (Gravity.TOP | Gravity.LEFT);
			addView(surfaceView, layoutParam);
			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}
		
		/**
		 * Returning true takes the rest of the gesture away from the children and sends it to this
		 * container's onTouchEvent. A touch starting on any visible selection handle is never
		 * taken.
		 */
		@Override
		public  boolean onInterceptTouchEvent(MotionEvent ev) {
			final View[] children = new View[3];
			children[0] = selectionHandles.getSelectionHandleCenter();
			children[1] = selectionHandles.getSelectionHandleLeft();
			children[2] = selectionHandles.getSelectionHandleRight();
	        
			boolean bContinue = false;
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
	        boolean isHandles = false;
	        
	        for (View c : children) {
	            if (c != null && c.getVisibility() == View.VISIBLE 
	            		&& inChild(c, (int) ev.getX(), (int) ev.getY())) {
	            	isHandles = true;
	            	break;
	            }
	        }
	        if (isHandles) {
	        	return false;
	        }
	        
	        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	// The press point is recorded only on DOWN, so later deltas are measured from
	        	// where the finger first landed, not from the previous move.
	        	activePointerId = ev.getPointerId(0);
	        	lastMotionX = (int) ev.getX();
	        	lastMotionY = (int) ev.getY();
	        	break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        	activePointerId = -1;
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	// Without a tracked pointer, or once that pointer has left the event, nothing is
	        	// intercepted.
	        	if (activePointerId == -1) {
	        		return bContinue;
	        	}
				
	        	final int pointerIndex = ev.findPointerIndex(activePointerId);
				if (pointerIndex < 0) {
					return bContinue;
				}
				final int moveX = (int) ev.getX(pointerIndex);
				final int moveY = (int) ev.getY(pointerIndex);
				// Positive deltaY means the finger moved up. Example: press at y 500, move to 470
				// gives 30; with touchSlop 24 the child under the finger is checked.
				int deltaX = lastMotionX - moveX;
				int deltaY = lastMotionY - moveY;
	            if (Math.abs(deltaY) > touchSlop) {
	                int count = getChildCount();
	                for (int i = 0; i < count; ++i) {
	                    View child = getChildAt(i);
	                    if (inChild(child, moveX, moveY)) {
	                    	boolean isPlugin = child instanceof TalrifenPluginView;
	                    	// A plugin whose native element can still scroll that way by the
	                    	// native check is skipped.
	                    	if (isPlugin && !TalrifenElementUtils.canScrollVertically(((TalrifenPluginView) child).getHandle(), deltaY, true))
	                    		continue;
			                if (child instanceof TalrifenWebView) {
			                	TalrifenWebView v = (TalrifenWebView)child;
								// A web view keeps the drag unless it is at the edge in the drag
								// direction or is packed; then the container takes over.
								if (deltaY >= 0 && v.isEdgeBottom() || deltaY <= 0 && v.isEdgeTop() || v.isPacked()) {
			                		bContinue = true;
			                		break;							
								}
			                } else if (isPlugin) {
			                	// Below Ice Cream Sandwich, reaching a plugin ends the search
			                	// without intercepting.
			                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			                		break;
			                	if (!child.canScrollVertically(deltaY)) {
			                		bContinue = true;
			                		break;
			                	}
			                }
	                    }
	                }
	            }
				if (bContinue) {
					return bContinue;
				}
				
				// The horizontal check runs only when the vertical check did not already
				// intercept, using the same rules with the left and right edges.
				if (Math.abs(deltaX) > touchSlop) {
					int count = getChildCount();
					for (int i = 0; i < count; ++i) {
						View child = getChildAt(i);
						if (inChild(child, moveX, moveY)) {
							boolean isPlugin = child instanceof TalrifenPluginView;
							if (isPlugin && !TalrifenElementUtils.canScrollHorizontally(((TalrifenPluginView) child).getHandle(), deltaX, true))
								continue;
							if (child instanceof TalrifenWebView) {
								TalrifenWebView v = (TalrifenWebView)child;
								if (deltaX >= 0 && v.isEdgeRight() || deltaX <= 0 && v.isEdgeLeft() || v.isPacked()) {
									bContinue = true;
									break;									
								}
							} else if (isPlugin) {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
									break;
								if (!child.canScrollHorizontally(deltaX)) {
									bContinue = true;
									break;
								}
							}
						}
					}
				}				
				break;
	        
	        default:
	        	break;
	        }
	        
			return bContinue;
		}
		
		/**
		 * Same decision as TalrifenSurfaceView.onMeasure. In the fallback, the height kept is this
		 * container's own current size.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
			int specWidth = MeasureSpec.getSize(widthMeasureSpec);
			int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
			int specHeight = MeasureSpec.getSize(heightMeasureSpec);

			int surfaceWidth = getWidth();
			int surfaceHeight = getHeight();

			if (specWidth == surfaceWidth && specHeight == surfaceHeight) {
				setMeasuredDimension(specWidth, specHeight);
				return;
			}

			int statusBarMinusSize = SystemManager.getStatusBarSize();
			int navigationBarSize = SystemManager.getNavigationBarSize();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !SystemManager.getNavigationBarStatus() && navigationBarSize <= 0) {

			} else
				statusBarMinusSize += navigationBarSize;

			boolean isLandscapeMode = false;
			boolean isPortraitMode = false;
			if (specWidthMode == MeasureSpec.EXACTLY) {
				if (specWidth != 0 && specWidth != surfaceWidth) {
					int minus = Math.abs(specWidth - surfaceWidth);
					if (minus > statusBarMinusSize) {
						isLandscapeMode = true;
					}
				}
			}
			int keypadY = getMainView().getHeight();
			int keypadHeight = 0;
			if (surfaceHeight > keypadY) {
				keypadHeight = surfaceHeight - keypadY;
				if (keypadHeight > statusBarMinusSize) {
					TalrifenView.this.keypadHeight = keypadHeight;
					isPortraitMode = true;
				}
			}

			if (!isLandscapeMode && Math.abs(specHeight - surfaceHeight) > statusBarMinusSize) {
				isPortraitMode = true;
			}

			if ((!isLandscapeMode && !isPortraitMode)) {
				if (TalrifenView.this.keypadHeight > 0) {
					if (surfaceHeight >= specHeight + TalrifenView.this.keypadHeight) {
						isPortraitMode = true;
					}
				} else {
					if (surfaceHeight >= specHeight + 0.15 * surfaceHeight) {
						isPortraitMode = true;
					}
				}
			}
			
			if (specHeightMode == MeasureSpec.UNSPECIFIED || specHeightMode == MeasureSpec.AT_MOST) {
				if (isPortraitMode) {

					// Unlike the surface view's version, the landscape branch here subtracts the
					// tolerance from this container's own width.
					if (surfaceWidth != 0 && isLandscapeMode) {
						int frameHeight = surfaceWidth - statusBarMinusSize;
						specHeight = frameHeight;
					} else
						specHeight = surfaceHeight;
				}
			}

			setMeasuredDimension(specWidth, specHeight);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			// Only real size changes are reported. The gaps to the full screen are stored, with
			// the navigation bar added to the height gap, and resize sends the new size to native;
			// a zero dimension makes resize throw, and that exception is printed.
			if (w != oldw || h != oldh) {
				try {
					int screenInfo[];
					screenInfo = SystemManager.getScreenInfo();
					spaceWidth = screenInfo[0] - w;
					spaceHeight = screenInfo[1] - h + SystemManager.getNavigationBarSize();
					Rect currentScreenSize = new Rect(0, 0, w, h);
					renderer.talrifenView.resize(currentScreenSize);

				} catch (TalrifenWindowException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {

			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			final int pointerCount = event.getPointerCount();
			// Any IME composition is committed and window focus is updated before the touch is
			// handled.
			KeypadManager keypadManager = KeypadManager.getInstance();
			keypadManager.forceFinishIfComposing();
			TalrifenWindowManager.getInstance().updateFocus(renderer.talrifenView, event);

			// With accessibility active, CANCEL is rewritten in place as an UP at (0, 0).
			if (getAccessibilityHelper() != null) {
				getAccessibilityHelper().performActionForVirtualViewId(0, 0, null);
				if ((event.getAction() == MotionEvent.ACTION_CANCEL)) {
					event.setAction(MotionEvent.ACTION_UP);
					event.setLocation(0, 0);
				}
			}
			
			// The detector sees every event because it is called first. A raw UP goes to native
			// only when the detector did not handle it, and any multi-touch event goes raw.
			// Example: a tap's UP is handled by onSingleTapUp and returns true, so it is not sent
			// twice; a slow drag release that is no fling is sent raw. CANCEL is always sent as
			// UP.
			if (!TalrifenView.this.detector.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) || pointerCount > 1) {
				if (action == MotionEvent.ACTION_CANCEL) {
					event.setAction(MotionEvent.ACTION_UP);
				} 
				renderer.talrifenView.sendMotionEvent(event);
			}
			
			
			// The selection handles also see every touch on the content.
			renderer.talrifenView.selectionHandles.parentEvent(event);
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				startedTouchEvent = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				activePointerId = -1;
				startedTouchEvent = false;
				break;
			}
			
			// Always consumes the event, so this container receives the whole gesture after DOWN.
			return true;
		}
	}

	/**
	 * Rewrites each detector callback's event in place and sends it to native: down, tap-up, fling
	 * and scroll go as DOWN, UP, UP and MOVE motion events, and double tap and long press go as
	 * gesture events. Returning true makes the detector report the event as handled, which stops
	 * the container from forwarding the same UP raw.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		protected TalrifenView talrifenView;

		protected GestureListener(final TalrifenView aTalrifenView) {
			talrifenView = aTalrifenView;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			// The gesture event uses a copy; on the UP of the double tap the same event is also
			// sent as a plain motion event.
			talrifenView.sendGestureEvent(event, 4353);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				event.setAction(MotionEvent.ACTION_UP);
				talrifenView.sendMotionEvent(event);
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			event.setAction(MotionEvent.ACTION_DOWN);
			talrifenView.sendMotionEvent(event);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			e2.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(e2);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Long press is only sent as a gesture event; no motion event follows from here.
			talrifenView.sendGestureEvent(e, 4354);
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			e2.setAction(MotionEvent.ACTION_MOVE);
			talrifenView.sendMotionEvent(e2);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			
			event.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(event);
			return true;
		}
	}
	/**
	 * Run as a Runnable on the UI thread by setVisibility(boolean), never started as a thread.
	 * Hiding also removes focusability, and the outer onVisibilityChanged is then called so that
	 * showing the view triggers a redraw.
	 */
	private  class Visibilityrun extends Thread
	{
		private boolean visibility;
		private TalrifenView view;
		private ConditionVariable cv;
		
		public Visibilityrun(TalrifenView aView, boolean aVisibility)
		{
			view = aView;
			visibility = aVisibility;
			cv = new ConditionVariable();
		}

		public ConditionVariable getCondition() {
			return cv;
		}
		public void run(){

			 int id = VISIBLE;
			   if(visibility == true)
				   view.setVisibility(VISIBLE);
			   else
			    {
			    	view.setFocusable(false);
			    	view.setVisibility(INVISIBLE);
			    	id = INVISIBLE;
			    }

			   onVisibilityChanged(view,id);

		}

	}
}
