/*
 * Hosts a web view inside a frame layout and exposes it to a native host as a plugin window. The
 * host first calls setup or setHandle to give it its handle, which every event sent back through
 * Native carries: page loads, notifications from page script, and key presses. The host drives
 * navigation through callMethod, places the view with updatePosition, and toggles state through
 * setVisible, setEnable, show and hide. Link clicks with other schemes and file downloads are
 * handed to other apps or to the system download service. The inner renderer records over-scroll
 * edges that the isEdge and isPacked accessors report.
 */
package com.talrifen.view.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talrifen.Native;
import com.talrifen.common.SystemManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each constructor builds the child web view through setupWebView; all of them except the one
 * taking a TalrifenView also make this layout non-focusable in touch mode and clear its focus.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TalrifenWebView extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener, DownloadListener {
	/**
	 * Group 1 captures an optional opening quote and the backreference requires the same quote at
	 * the end, so both attachment; filename="a.pdf" and attachment; filename=a.pdf give a.pdf in
	 * group 2.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN = 
			Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
	private static final String LOG_TAG = "TalrifenWebView";
	
	/**
	 * Native identifiers from setHandle; they stay 0 until that call, so events sent earlier carry
	 * handle 0.
	 */
	private long handle;
	private long parentHandle;
	private TalrifenView mainView;
	private WebView webView = null;
	/**
	 * Stored state that setProperty applies; isVisible reports this flag, which show and hide
	 * leave unchanged.
	 */
	private boolean visible = true;
	/**
	 * Applied by the touch and click listeners to every view they receive, so a change takes
	 * effect on the next touch or click.
	 */
	private boolean enable = true;

	public TalrifenWebView(Context context, TalrifenView mainView) {
		super(context);
		this.mainView = mainView;
		setupWebView();
	}

	public TalrifenWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusableInTouchMode(false);
		this.clearFocus();
		
		setupWebView();
		
	}
	
	public TalrifenWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		
		setFocusableInTouchMode(false);
		this.clearFocus();		
		
		setupWebView();
		
	}


	public TalrifenWebView(Context context) {
		super(context);

		setFocusableInTouchMode(false);
		this.clearFocus();
		
		setupWebView();
		
	}

	/**
	 * Reapplies the enable and visible flags to the given view: it installs fresh listeners and
	 * then sets visibility, reporting the change through onVisibilityChanged.
	 */
	@SuppressLint("NewApi")
	private void setProperty(TalrifenWebView winObj) {

		winObj.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);
				// Returning false leaves the touch unconsumed, so normal dispatch and the click
				// listener still run after the flags are set.
				return false;
			}
		});

		winObj.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);
			}
		});

		if (visible) {
			winObj.setVisibility(View.VISIBLE);
			this.onVisibilityChanged(winObj, View.VISIBLE);
		} else {
			// Hiding also drops activation on API 11+ and drops focusability, which matches what
			// hide does.
			if (Build.VERSION.SDK_INT >= 11) {
				winObj.setActivated(false);
			}
			winObj.setFocusable(false);
			winObj.setVisibility(View.INVISIBLE);
			this.onVisibilityChanged(winObj, View.INVISIBLE);
		}
	}
	
	/**
	 * Builds the child web view with script, zoom, DOM storage, database and geolocation enabled.
	 * It installs the clients, the download listener and the script bridge, then fills this layout
	 * with the view.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupWebView(){
		// Always a WebRenderer, which is what lets the edge and isPacked accessors cast the field
		// without a check.
		webView = new WebRenderer(getContext(), this);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClientClass(this));

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		
		// DownloadListener 설정
		webView.setDownloadListener(this);
				
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// Scrollbars stay hidden until the first page finishes loading; the client's
		// onPageFinished turns them on once.
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Page script reaches the bridge as window.talrifen, so talrifen.fireUserNotify(text)
		// forwards text to the host.
		webView.addJavascriptInterface(new JavascriptInterfaceClass(this), "talrifen");
		webView.setFocusableInTouchMode(false);
		webView.clearFocus();
		
		webView.setOnKeyListener(this);

		webView.setBackgroundColor(Color.TRANSPARENT);
		// On two manufacturer names the view falls back to a software layer for certain API
		// ranges: for the first, any API below 19; for the second, below 14 or from 16 through 18.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			String manufacturer = SystemManager.getDeviceModelName();
			
			// 특정 제조사/OS 버전에서는 SoftwareLayer를 사용함.
			if(manufacturer.equalsIgnoreCase("PANTECH")) {
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}				
			}
			
			if(manufacturer.equalsIgnoreCase("LGE")) {
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH || 
					(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)) {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);				
				}
			}
			
		}
		
		// The web view fills this layout here; updatePosition later replaces these params with
		// sized margins.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		addView(webView, params);
		
		// Listening on both this layout and the child makes back and menu presses reach onKey,
		// whichever of them holds focus.
		this.setOnKeyListener(this);	
	}
	
	
	public class JavascriptInterfaceClass {
		private TalrifenWebView talrifenView;

		public JavascriptInterfaceClass(TalrifenWebView talrifenView) {
			this.talrifenView = talrifenView;
		}

		@JavascriptInterface
		public void fireUserNotify(String userdata) {
			Log.d(LOG_TAG, "fireUserNotify userdata : " + userdata);

			// The page's string goes to the host unchanged, as a TitleChange plugin event tagged
			// with this view's handle.
			Native.SendWapperEvent(getHandle(), "_on_plugin_event", "TitleChange", userdata);

		}
	}

	/**
	 * Reports finished pages to the host, asks the user about certificate errors and sends non-web
	 * URLs to other apps.
	 */
	private class WebViewClientClass extends WebViewClient {
		/**
		 * Per-client flag so the scrollbar setup in onPageFinished runs only for the first
		 * finished page.
		 */
		private boolean setting = false;

		private TalrifenWebView talrifenView;

		public WebViewClientClass(TalrifenWebView talrifenView) {
			this.talrifenView = talrifenView;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void onPageFinished(WebView webView, String url) {
			Log.i(LOG_TAG, "onPageFinished url : " + url);
			if (!setting) {
				setting = true;
				 webView.setHorizontalScrollBarEnabled(true);
				 webView.setHorizontalScrollbarOverlay(true);
				 webView.setVerticalScrollBarEnabled(true);
				 webView.setVerticalScrollbarOverlay(true);
			}

			// Every finished page, including later ones, sends DocumentComplete with the URL to
			// this window and LocationURL to the device event channel.
			Native.SendWapperEvent(getHandle(), "_on_plugin_event", "DocumentComplete", url);

			Native.SendWapperDeviceEvent("LocationURL", url);
			super.onPageFinished(webView, url);
		}

 
	    /**
	     * The load waits until the user answers: OK calls proceed and Cancel calls cancel on the
	     * handler.
	     */
	    @Override 
	    public void onReceivedSslError(WebView webview, final SslErrorHandler handler, SslError error) { 
	    
	    	AlertDialog.Builder adb = new AlertDialog.Builder(talrifenView.getContext());
	        String message = "The SSL certificate is invalid. Continue?";
	        try {
	            // If the resource name is missing, NotFoundException leaves the English message
	            // built above in place.
	            message = ResourceUtils.getInstance().getStringFromResourceName("ssl_invalid");
	        } catch (Resources.NotFoundException e) { }

	    	
			adb.setMessage(message);

			String btnOKMsg = ResourceUtils.getInstance().getStringFromResourceName("ok");
			String btnCancelMsg = ResourceUtils.getInstance().getStringFromResourceName("cancel");
			
			adb.setPositiveButton(btnOKMsg, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed(); } 
			});

			adb.setNegativeButton(btnCancelMsg, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
	            handler.cancel(); 
	        } }); 
	    	
	    	adb.create().show();
	    } 
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return overrideUrlLoading(view, url);

		}
	}

	
	
	
	/**
	 * The web views' shouldOverrideUrlLoading: the web view loads what it can show itself,
	 * redirects too; other schemes (tel:, mailto: ...) go to the app that handles them.
	 */
	static boolean overrideUrlLoading(WebView view, String url) {
		// URLs that URLUtil accepts as valid (http, https, file and similar) return false, so the
		// web view loads them and follows their redirects itself.
		if (URLUtil.isValidUrl(url)) {
			return false;
		}
		// Any other scheme, such as tel: or mailto:, is opened with an ACTION_VIEW intent; if no
		// app can take it, the error is only printed.
		try {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// True in both branches above means the web view never tries to load these URLs itself.
		return true;
	}

	@Override
	public void setProperty(String propertyName, String value) throws TalrifenPluginException {

	}

	@Override
	public String getProperty(String propertyName) throws TalrifenPluginException {
		return null;
	}

	/**
	 * Runs one named command and returns the string "true" or "false". Names are matched exactly
	 * and case-sensitively, and methodName and, for Navigate, parameters must be non-null or the
	 * calls on them throw.
	 */
	@Override
	public String callMethod(String methodName, String parameters) throws TalrifenPluginException {
		Log.i(LOG_TAG, "callMethod name : " + methodName + " args : " + parameters);

		boolean bSuccess = false;

		if (methodName.equals("Navigate")) {
			if (webView != null) {
				// On API 19+ a javascript: URL runs through evaluateJavascript without loading a
				// page; on older APIs loadUrl runs it.
				if (parameters.startsWith("javascript:") && android.os.Build.VERSION.SDK_INT >= 19) {
					webView.evaluateJavascript(parameters, null);
				} else {
					webView.loadUrl(parameters);
				}
				bSuccess = true;
			}

		} else if (methodName.equals("GoBack")) {
			// GoBack and GoForward return "false" when history has no entry in that direction, so
			// the host can tell a refused step from a done one.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				bSuccess = true;
			}

		} else if (methodName.equals("GoForward")) {
			if (webView != null && webView.canGoForward()) {
				webView.goForward();
				bSuccess = true;
			}

		} else if (methodName.equals("Refresh")) {
			if (webView != null) {
				webView.reload();
				bSuccess = true;
			}

		} else {
			Log.i(LOG_TAG, "methodName : " + methodName);
		}
		// Unknown names fall through with bSuccess still false, so they also return "false".
		return bSuccess ? "true" : "false";

	}

	@Override
	public void init() {

	}

	/**
	 * Destroys the child web view and then empties this layout.
	 */
	@Override
	public void release() {
		if (webView != null) {
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
		}
		this.removeAllViews();
		this.destroyDrawingCache();
	}

	@SuppressLint("NewApi")
	@Override
	public void show() throws TalrifenPluginException {
		this.setVisibility(View.VISIBLE);
		this.onVisibilityChanged(this, View.VISIBLE);

	}

	/**
	 * Unlike show, this also drops activation on API 11+ and focusability; show restores only
	 * visibility.
	 */
	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {
		if (Build.VERSION.SDK_INT >= 11) {
			this.setActivated(false);
		}
		this.setFocusable(false);
		this.setVisibility(View.INVISIBLE);
		this.onVisibilityChanged(this, View.INVISIBLE);

	}

	@Override
	public void resize(Rect location) throws TalrifenWindowException {

	}

	@Override
	public void setup(long handle, long parentHandle) {
		this.setHandle(handle, parentHandle);

	}

	/**
	 * Handles set here tag every event this view sends: page finish, script notifications, focus
	 * logs and accessibility focus.
	 */
	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		Log.e(LOG_TAG, "setHandle handle : " + handle + " parentHandle : " + parentHandle);
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {

	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {

	}

	/**
	 * Acts only on a change: losing focus while focused clears the web view's focus, and gaining
	 * it while unfocused requests focus and tells the nearest TalrifenView ancestor.
	 */
	@Override
	public void setFocus(boolean focused, MotionEvent event) {
		if (this.hasFocus() && !focused) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + getHandle());
			webView.setFocusableInTouchMode(false);
			webView.clearFocus();
		} else if (!this.hasFocus() && focused) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + getHandle());

			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(View.FOCUS_DOWN);

			ViewParent temp = this.getParent();

			// Walks up from the direct parent until it finds a TalrifenView or runs out of
			// parents.
			do {
				if (temp instanceof TalrifenView) {
					// This is the caller's event object, not a copy, so the caller's event becomes
					// ACTION_DOWN too.
					MotionEvent focusEvent = event;
					focusEvent.setAction(MotionEvent.ACTION_DOWN);
					((TalrifenView) temp).childToParentNotify(true, focusEvent, 0);
					break;
				}
				temp = temp.getParent();
			} while (temp != null);
		}
	}

	@Override
	public void imeAction(int action, int repeat, long composition) {

	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return this.visible;
	}

	/**
	 * setEnable and setVisible store the flag and then reapply both flags through setProperty.
	 */
	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		this.enable = enable;
		setProperty(this);
	}

	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
		this.visible = visible;
		setProperty(this);
	}

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public void setObjectId(String objectId) {

	}

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public void setPluginName(String strPluginName) {

	}

	@Override
	public long getHandle() {
		return handle;
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}

	@Override
	public boolean isView() {
		return true;
	}

	/**
	 * Places this layout at the element's real bounds inside its parent, shifted up by the parent
	 * renderer's vertical scroll. The web view is then placed inside it at the element's rect
	 * relative to those bounds. An empty real bound hides this view, but layout still runs.
	 */
	@Override
	public void updatePosition() throws TalrifenPluginException {

		int scrollY = 0;

		if (this.getParent() instanceof TalrifenView) {
			TalrifenView parentView = (TalrifenView) this.getParent();
			if (parentView != null && parentView.getRenderer() != null) {

				scrollY = parentView.getRenderer().getScrollY();
			}
		}

		Rect realRect;

		// Missing rects become empty ones, so the arithmetic below still runs and the empty real
		// bounds trigger hide.
		Rect webPozition = TalrifenElementUtils.getRect(this.getHandle());
		Rect webViewRect = TalrifenElementUtils.getRealBoundRect(this.getHandle());

		if (webViewRect == null) {
			webViewRect = new Rect();
		}

		if (webPozition == null) {
			webPozition = new Rect();
		}
		
		if (webViewRect.isEmpty() == true) {
			this.hide();
		}

		realRect = webViewRect;

		// Example: scrollY 100, real bounds top 300 and element rect top 310, left 10 with real
		// left 0: after the offset the tops become 200 and 210, and offsetTo gives the web view
		// left 10 and top 10 inside this layout.
		if (scrollY != 0) {
			webPozition.offset(0, -scrollY);
			realRect.offset(0, -scrollY);
		}

		// layout offset 설정.
		webPozition.offsetTo(webPozition.left - realRect.left, webPozition.top - realRect.top);

		// XDL의 rect 로 마진 변경.
		FrameLayout.LayoutParams realRectLayoutparams = new LayoutParams(realRect.width(), realRect.height());
		// Margins carry the rect's right and bottom coordinates as well; width and height come
		// from the rect, and gravity pins the view to the top left.
		realRectLayoutparams.setMargins(realRect.left, realRect.top, realRect.right, realRect.bottom);
		realRectLayoutparams.gravity = Gravity.TOP | Gravity.LEFT;

		// This cast assumes the parent is a FrameLayout; a parent of another type throws
		// ClassCastException.
		FrameLayout viewParent = (FrameLayout) this.getParent();
		if (viewParent != null) {
			viewParent.updateViewLayout(this, realRectLayoutparams);
		}

		// 벨런스 offset 설정.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(webPozition.width(), webPozition.height());
		param.setMargins(webPozition.left, webPozition.top, webPozition.right, webPozition.bottom);
		param.gravity = Gravity.TOP | Gravity.LEFT;

		// The child is re-laid only while it is still attached to this layout, for example after
		// release removes it.
		if (webView != null && webView.getParent() == this) {
			updateViewLayout(webView, param);
		}
		
		
	}

	/**
	 * Only key-down presses of Back or Menu are handled, and they are forwarded to the nearest
	 * TalrifenView ancestor.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction() != KeyEvent.ACTION_DOWN) { 
			return false;
		}
		
		// Any other key, and any key-up, returns false so the web view handles it normally.
		if( keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU )
			return false;

		ViewParent parent = this.getParent();
		
		// The key is consumed even if no TalrifenView ancestor exists, so the web view never acts
		// on Back or Menu itself.
		while( !(parent instanceof TalrifenView) ) {
			parent = parent.getParent();
			if( parent == null ) {
				return true;
			}
		}
		
		((TalrifenView)parent).sendKeyEvent(event);
		

		return true;
	}




	/**
	 * Each touch first updates the window manager's focus record, then goes through normal
	 * dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		TalrifenWindowManager.getInstance().updateFocus(this, ev);
		return super.dispatchTouchEvent(ev);
	}
	

	/**
	 * Any hover over this view asks the window manager to move accessibility focus to this handle.
	 */
	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		TalrifenWindowManager.getInstance().requestAccessibilityFocus( getHandle());
		return super.dispatchHoverEvent(event);
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		return null;
	}

	@Override
	public void setCenterLocation(int nXPos, int nYPos) throws TalrifenWindowException {
		
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public void childToParentNotify(boolean dispatch, MotionEvent ev, long wParam) {
		
	}

	@Override
	public void clipboardAction(int nType, long wParam) {
		
	}

	
	/**
	 * Focus true makes the web view focusable and requests focus; false only removes focusability
	 * and does not clear current focus.
	 */
	@SuppressLint("NewApi")
	@Override
	public void setAccessibilityFocus(boolean focus) {
		if(webView == null) {
			return;
		}
		
		if(focus) {
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(View.FOCUS_DOWN);
		}
		else {
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
		}		
	}
	
	/**
	 * The edge flags reflect the last over-scroll event; before any over-scroll they are all
	 * false.
	 */
	public boolean isEdgeLeft() {
		return ((WebRenderer)webView).edge.left;
	}

	public boolean isEdgeRight() {
		return ((WebRenderer)webView).edge.right;
	}

	public boolean isEdgeBottom() {
		return ((WebRenderer)webView).edge.bottom;
	}

	public boolean isEdgeTop() {
		return ((WebRenderer)webView).edge.top;
	}	
	
	/**
	 * True when the content is exactly as wide and tall as the view, so there is nothing to scroll
	 * on either axis.
	 */
	public boolean isPacked() {
		return ((WebRenderer)webView).isPacked();
	}

	/**
	 * Holds which edges the last over-scroll reached.
	 */
	private class WebViewEdge {
		protected boolean bottom = false;
		protected boolean top = false;
		protected boolean right = false;
		protected boolean left = false;
		
		/**
		 * Resets all four flags to false.
		 */
		protected void set() {
			bottom = false;
			top = false;
			right = false;
			left = false;				
		}
	}

	/**
	 * Web view that keeps the edge flags up to date from its own over-scroll callbacks.
	 */
	private class WebRenderer extends WebView {
		private TalrifenWebView parent = null;
		
		protected WebViewEdge edge;


		public WebRenderer(Context context, TalrifenWebView view) {
			super(context);
			
			parent = view;
			edge = new WebViewEdge();
		}

		private boolean isPacked() {
			return (getWidth() == computeHorizontalScrollRange() && getHeight() == computeVerticalScrollRange());

		}

		/**
		 * Updates the flags after the base class has applied the scroll. A clamped axis marks an
		 * edge, and a free axis clears both of its edges.
		 */
		@Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);		

			// Example for a clamped X: content width equal to the view width marks both sides;
			// scrollX 0 or less marks only left, and a positive scrollX marks only right. The side
			// not marked keeps its previous value.
			if (clampedX) {
				if (getWidth() == computeHorizontalScrollRange()) {
					edge.left = true;
					edge.right = true;
				} else if(scrollX <= 0) {
					edge.left = true;
				} else {
					edge.right = true;
				
				}
			} else {
				edge.left = false;
				edge.right = false;				

			}

			// Same rules for Y: content height equal to the view height marks top and bottom,
			// scrollY 0 or less marks top, and any other value marks bottom.
			if (clampedY) {
				if (getHeight() == computeVerticalScrollRange()) {
					edge.top = true;
					edge.bottom = true;
				} else if(scrollY <= 0){
					edge.top = true;
				
				} else {
					edge.bottom = true;		
				}
			} else {
				edge.top = false;
				edge.bottom = false;				
			}
		}


	}


    /**
     * Works out a file name and MIME type, then either hands the URL to an app that can view that
     * type or enqueues it in DownloadManager under the public Downloads folder.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // 처리할 앱이 있으면 열고, 없으면 DownloadManager를 사용해서 다운로드해준다.

        Uri uri = Uri.parse(url);
        boolean needManualDownload = false;

        String filename = null;

        // Without a Content-Disposition header the name is the URL's last path segment, which is
        // null for a URL with no path.
        if (contentDisposition == null || contentDisposition.isEmpty()) {
            filename = uri.getLastPathSegment();
        } else {
            filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            try {
                // A header the pattern matches overrides URLUtil's guess; if it does not match,
                // the guess stands.
                Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
                if (m.find()) {
                    filename = m.group(2);
                    if (filename != null) {
                        // Keeps only the part after the last slash: dir/a.txt gives 4 and a.txt,
                        // while a name with no slash gives 0 and stays as it is.
                        int index = filename.lastIndexOf('/') + 1;
                        if (index > 0) {
                            filename = filename.substring(index);
                        }
                    }
                }
            } catch (IllegalStateException ex) {
                Log.e(LOG_TAG, "match operation failed.", ex);
            }
        }

        // A missing or generic type is inferred from the name. Example: report.PDF gives extension
        // pdf and, through MimeTypeMap, application/pdf; a name with no dot uses the whole name as
        // its extension.
        if (filename != null && !filename.isEmpty() &&
                    
                    (mimetype == null || mimetype.isEmpty() || mimetype.equalsIgnoreCase("application/octet-stream"))

                ) {
            String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        // If inference found nothing, the type falls back to the generic binary type, which always
        // takes the download path below.
        if (mimetype == null || mimetype.isEmpty()) {
            mimetype = "application/octet-stream";
        }

        Log.d(LOG_TAG, "onDownloadStart: filename = \"" + filename + "\", mimetype = " + mimetype);

        // Both opening and downloading go through the activity held by the plugin manager.
        final Activity activity = TalrifenPluginManager.getInstance().getActivity();

        if (!mimetype.equalsIgnoreCase("application/octet-stream")) {
            Intent contentIntent = new Intent(Intent.ACTION_VIEW);
            contentIntent.setDataAndType(uri, mimetype);
            // Checking resolveActivity first decides between opening and downloading; an
            // ActivityNotFoundException after a match is only printed, with no download started.
            ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(contentIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                try {
                    activity.startActivity(contentIntent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            } else {
                // 적합한 앱이 없으므로 다운로드로 띄운다.
                needManualDownload = true;
            }
        } else {
            // 파일 형식을 알 수 없으므로 다운로드로 띄운다.
            needManualDownload = true;
        }

        if (needManualDownload) {

            // DownloadManager needs a destination name, so a download with no file name is
            // abandoned after logging.
            if (filename == null) {
                Log.e(LOG_TAG, "onDownloadStart: filename is NULL.");
                return;
            }

            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request downloadManagerRequest = new DownloadManager.Request(uri);
            downloadManagerRequest.setTitle(filename);
            downloadManagerRequest.setDescription(url);
            downloadManagerRequest.setMimeType(mimetype);
            // The file goes to the public Downloads directory under the derived name, with the
            // source URL as the notification description.
            downloadManagerRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            // API 11+ sets notification visibility; older APIs fall back to the
            // running-notification flag.
            if (Build.VERSION.SDK_INT >= 11) {
                downloadManagerRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                downloadManagerRequest.setShowRunningNotification(true);
            }

            // Creates the Downloads directory if it does not exist, before the request is queued.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();


            downloadManager.enqueue(downloadManagerRequest);
        }
    }
	
}
