/*
 * Hosts a WebView inside a FrameLayout so the native Talrifen window system can drive a web page
 * as a plugin view addressed by a numeric handle. The native side calls in through callMethod,
 * setVisible, setEnable, setFocus and updatePosition. Page events flow back out through Native
 * calls from three places: the page client, the JavaScript bridge and SSL handling. Download
 * handling opens files in other apps or queues them with DownloadManager. Every constructor runs
 * setupWebView, so webView always holds a WebRenderer, which records the edges the content has
 * scrolled against for the isEdge getters. Events only carry a meaningful handle after setHandle
 * or setup has run.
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

@SuppressLint("SetJavaScriptEnabled")
public class TalrifenWebView2 extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener, DownloadListener {
	
	/**
	 * Four flags, one per side, that onOverScrolled sets to true while scrolling is clamped
	 * against that side; all start false.
	 */
	private class WebViewEdge {

		protected boolean	bottom;
		protected boolean	left;
		protected boolean	right;
		protected boolean	top;

		protected WebViewEdge() {

			this.bottom = false;
			this.top = false;
			this.right = false;
			this.left = false;
		}

		/**
		 * Resets all four flags to false, the same state the constructor sets up.
		 */
		protected void set() {

			this.bottom = false;
			this.top = false;
			this.right = false;
			this.left = false;
		}
	}
	
	/** 엣지 상태를 추적하는 웹뷰 */
	private class WebRenderer extends WebView {

		private TalrifenWebView2	parent;
		protected WebViewEdge	edge;

		public WebRenderer(Context context, TalrifenWebView2 parent) {

			super(context);
			this.parent = parent;
			this.edge = new WebViewEdge();
		}

		/** 콘텐츠 크기가 뷰 크기와 같은지 여부 */
		private boolean isPacked() {

			// True only when both scroll ranges equal the view size, so the page fits with no
			// scrolling; a page as wide as the view but taller than it gives false.
			if (this.getWidth() == this.computeHorizontalScrollRange()
					&& this.getHeight() == this.computeVerticalScrollRange()) {
				return true;
			}
			return false;
		}
		
		/** 웹뷰 4면 엣지 체크 */
		@Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            // clampedX means the horizontal scroll was stopped at a limit. If the content is
            // exactly as wide as the view, both sides count as reached; otherwise scrollX at or
            // below 0 marks left and any other value marks right. For a view 1000 wide over
            // content 3000 wide, clamped at scrollX 2000, only right is set. Any unclamped move
            // clears both horizontal flags, and the vertical axis below follows the same rules.
            if (clampedX == true) {
                    if (this.getWidth() == this.computeHorizontalScrollRange()) {
                        this.edge.left = true;
                        this.edge.right = true;
                    } else if (scrollX <= 0) {
                        this.edge.left = true;
                    } else {
                        this.edge.right = true;
                    }
            } else {
                this.edge.left = false;
                this.edge.right = false;
            }
            if (clampedY == true)  {
            	if (this.getHeight() == this.computeVerticalScrollRange()) {
                    this.edge.top = true;
                    this.edge.bottom = true;
                } else if (scrollY <= 0) {
                    this.edge.top = true;
                } else { 
                    this.edge.bottom = true;
            	}
             } else {
                 this.edge.top = false;
                this.edge.bottom = false;
             }
        }
	}

	/** 자바스크립트 인터페이스 */
	public class JavascriptInterfaceClass {
		
		private TalrifenWebView2	talrifenView;

		public JavascriptInterfaceClass(TalrifenWebView2 talrifenView) {
			this.talrifenView = talrifenView;
		}
		
		/** 
		 *  message 타입 처리.
		 * */
		@JavascriptInterface
		public void fireUserNotify(String userdata) {
			// Page scripts call this as talrifen.fireUserNotify(text), the name setupWebView
			// registers, and WebView invokes it on a background thread rather than the UI thread.
			// The text is forwarded unchanged to the native side as a TitleChange plugin event for
			// this view's handle.
			Log.d(LOG_TAG, "fireUserNotify userdata : " + userdata);
			
			Native.SendWapperEvent(TalrifenWebView2.this.getHandle(), "_on_plugin_event", "TitleChange", userdata);
			
		}
	}
	
	/** 웹 뷰 클라이언트 */
	private class WebViewClientClass extends WebViewClient {

		private TalrifenWebView2	talrifenView;
		/**
		 * False until the first page finishes, so onPageFinished turns scrollbars on once;
		 * setupWebView starts with them off.
		 */
		private boolean			setting	= false;

		public WebViewClientClass(TalrifenWebView2 talrifenView) {

			this.talrifenView = talrifenView;
		}

		/** Page 완료 이벤트 */
		@Override
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public void onPageFinished(WebView view, String url) {
			Log.i(LOG_TAG, "onPageFinished url : " + url);
			// DocumentComplete
			if (setting == false) {
				setting = true;
				view.setHorizontalScrollBarEnabled(true);
				view.setHorizontalScrollbarOverlay(true);
				view.setVerticalScrollBarEnabled(true);
				view.setVerticalScrollbarOverlay(true);
			}
			// Every finished load, including later navigations, reports DocumentComplete with the
			// URL for this handle and a device-wide LocationURL event.
			Native.SendWapperEvent(TalrifenWebView2.this.getHandle(),
					"_on_plugin_event", "DocumentComplete",
					url);
			Native.SendWapperDeviceEvent("LocationURL", url);
			super.onPageFinished(view, url);
		}


		/**
		 * SSL 인증서 오류 시 계속 진행할지 사용자에게 확인
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

			// Each SSL error shows a dialog: OK calls handler.proceed and Cancel calls
			// handler.cancel, so the load waits on the user's answer.
			AlertDialog.Builder builder = new AlertDialog.Builder(talrifenView.getContext());
			String defualtMsg = "The SSL certificate is invalid. Continue?";
			
			// Keeps the built-in English message when the ssl_invalid string resource is not
			// found.
			try {
				defualtMsg = ResourceUtils.getInstance().getStringFromResourceName(
						"ssl_invalid");
			} catch (Resources.NotFoundException e) {
				
			}
			
			builder.setMessage(defualtMsg);
			
			// Button labels come from the ok and cancel string resources.
			String okBtnResourceName = ResourceUtils.getInstance().getStringFromResourceName("ok");
			String cancelBtnResourceName = ResourceUtils.getInstance().getStringFromResourceName("cancel");
			builder.setPositiveButton(okBtnResourceName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface popDialog, int which) {

					handler.proceed();
				}
			});
			builder.setNegativeButton(cancelBtnResourceName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface popDialog, int which) {

					handler.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		/** URL 로딩 처리. */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Whether WebView loads the URL itself is decided by the static overrideUrlLoading of
			// TalrifenWebView.
			return TalrifenWebView.overrideUrlLoading(view, url);
		}
	}
	
	private static final String LOG_TAG = TalrifenWebView2.class.getSimpleName();
	/**
	 * Matches a header such as attachment; filename="report.pdf" and captures report.pdf in group
	 * 2. Group 1 captures an optional opening quote, and the \1 back-reference requires the same
	 * closing quote. The match ignores case and must run to the end of the header, so inline
	 * dispositions or parameters after filename do not match.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN =
	        Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Static, so the last instance built with the TalrifenView constructor sets it for every
	 * instance.
	 */
	private static TalrifenView	mainView;
	
	/**
	 * Native identifiers set through setHandle or setup; 0 until then, and every event this class
	 * sends carries handle.
	 */
	private long	handle;
	private long	parentHandle;
	private WebView webView = null;
	/**
	 * Visibility and enabled state pushed by the native side; both start true and are applied
	 * through setProperty.
	 */
	private boolean visible = true;
	private boolean enable = true;
		
	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {


	}
	
	@Override
	public String callMethod(String methodName, String args)
			throws TalrifenPluginException {

		Log.i(LOG_TAG, "callMethod name : " +methodName + " args : " +args);
		// Returns the string true or false. False comes from an unknown method name, a null
		// webView, or GoBack/GoForward with no history in that direction.
		boolean ret = true;
		if (methodName.equals("Navigate")) {
			if (webView != null) {
				int osVersion = android.os.Build.VERSION.SDK_INT;
				// A javascript: argument on API 19 or later runs through evaluateJavascript
				// without a navigation; on older APIs, or for any other argument, it goes through
				// loadUrl.
				if (args.startsWith("javascript:") && osVersion >= 19) {
					webView.evaluateJavascript(args, null);
				} else {
					webView.loadUrl(args);
				}
			} 
			else
				ret = false;
		}  else if (methodName.equals("GoBack")) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} 
			else
				ret = false;
		}  else if (methodName.equals("GoForward")) {
			if (webView != null && webView.canGoForward()) {
				webView.goForward();
			} 
			else
				ret = false;
		}  else if (methodName.equals("Refresh")) {
			if (webView != null) {
				webView.reload();
			} 
			else
				ret = false;
		} else {
			Log.i(LOG_TAG, "methodName : " + methodName);
			ret = false;
		}
		
		return ret ? "true" : "false";
	}

	@Override
	public void childToParentNotify(boolean parent, MotionEvent event,
			long handle) {


	}

	@Override
	public void clipboardAction(int action, long handle) {


	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {

		// Each hover, which accessibility touch exploration delivers, asks the window manager to
		// move accessibility focus to this handle before normal dispatch.
		TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
		
		return super.dispatchHoverEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Focus is updated in the window manager before the touch reaches the WebView.
		TalrifenWindowManager.getInstance().updateFocus(this, ev);
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {


	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {


		// Bitmap capture is not provided; callers get null.
		return null;
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {


		return null;
	}

	@Override
	public long getHandle() {

		return this.handle;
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
	public String getObjectId() {


		return null;
	}

	@Override
	public long getParentHandle() {

		return this.parentHandle;
	}

	@Override
	public String getPluginName() {


		return null;
	}

	@Override
	public String getProperty(String name) throws TalrifenPluginException {


		return null;
	}

	@Override
	public void show() throws TalrifenPluginException {


		// Does not restore the focusable or activated state that hide clears.
		setVisibility(View.VISIBLE);
		
		TalrifenWebView2.this.onVisibilityChanged(this, View.VISIBLE);
	}

	@Override
	public void imeAction(int type, int action, long handle) {


	}
	
	public TalrifenWebView2(Context context) {
		super(context);
		
		// The layout constructors keep the frame from taking focus in touch mode; focus is later
		// given to the inner WebView through setFocus or setAccessibilityFocus.
		setFocusableInTouchMode(false);
		clearFocus();
		
		setupWebView();
	}

	public TalrifenWebView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusableInTouchMode(false);
		clearFocus();
		
		setupWebView();
	}

	public  TalrifenWebView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setFocusableInTouchMode(false);
		clearFocus();
		
		setupWebView();
	}

	public TalrifenWebView2(Context context, TalrifenView mainView) {
		super(context);
		
		// Stores the TalrifenView in the static field shared by all instances and skips the focus
		// reset of the other constructors.
		TalrifenWebView2.mainView = mainView;
		setupWebView();
	}
	
	@Override
	public void init() {
	}

	public boolean isEdgeBottom() {

		// The edge getters cast webView to WebRenderer, which setupWebView always creates; the
		// flags reflect the most recent overscroll only.
		return ((WebRenderer) this.webView).edge.bottom;
	}

	public boolean isEdgeLeft() {

		return ((WebRenderer) this.webView).edge.left;
	}

	public boolean isEdgeRight() {

		return ((WebRenderer) this.webView).edge.right;
	}

	public boolean isEdgeTop() {

		return ((WebRenderer) this.webView).edge.top;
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

	public boolean isPacked() {

		// True when the page fits the view exactly in both axes.
		return ((WebRenderer) this.webView).isPacked();
	}

	@Override
	public boolean isView() {

		return true;
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		
		return visible;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
		
		// Picks a file name and MIME type, then either opens the URL in an app that handles the
		// type or queues it with DownloadManager into the public Downloads folder.
		Uri uri = Uri.parse(url);
		String filename = null;
		
		if (contentDisposition == null || contentDisposition.isEmpty()) {
			// Without a Content-Disposition header, the name is the last URL path segment, such as
			// report.pdf for /files/report.pdf; a URL with no path gives null.
			filename = uri.getLastPathSegment();
		} else {
			// guessFileName gives a default. The pattern below overrides it for an attachment with
			// an explicit filename and keeps only the part after the last slash, so dir/report.pdf
			// becomes report.pdf.
			filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

			try {
				Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
				if (m.find()) {
					filename = m.group(2);
					if (filename != null) {
						int last = filename.lastIndexOf('/') + 1;
						if (last > 0) {
							filename = filename.substring(last);
						}
					}
				}
			} catch (IllegalStateException ex) {
				Log.e(LOG_TAG, "match operation failed.", ex);
			}
		}
		
		// A missing or generic MIME type is replaced by one looked up from the extension:
		// report.pdf gives pdf and, through MimeTypeMap, application/pdf. A name without a dot
		// makes the whole lowercased name the extension.
		if (filename != null && filename.isEmpty() == false &&
				(mimetype == null || mimetype.isEmpty() || mimetype.equalsIgnoreCase("application/octet-stream"))) {
			String ext = filename.substring(filename.lastIndexOf(".")+1, filename.length()).toLowerCase();
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		// With no known type, the generic type is used, which always leads to the download branch
		// below.
		if (mimetype == null || mimetype.isEmpty()) mimetype = "application/octet-stream";
		Log.d(LOG_TAG, "onDownloadStart: filename = \"" + filename + "\", mimetype = " + mimetype);

		Activity activity = TalrifenPluginManager.getInstance().getActivity();
    	boolean isDownload = false;
    	
    	// A specific type is first offered to other apps with ACTION_VIEW, and the file is
    	// downloaded only when no activity resolves. If startActivity still fails, the failure is
    	// only printed and nothing is downloaded.
    	if (mimetype.equalsIgnoreCase("application/octet-stream") == false) {
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(uri, mimetype);
    	
    		ResolveInfo info = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    		if (info != null) {
    			try {
    				activity.startActivity(intent);
    			} catch (ActivityNotFoundException ex) {
    				ex.printStackTrace();
    			}
    		} else {
    			isDownload = true;
    		}
    	} else {
    		isDownload = true;
    	}
    	
    	if (isDownload) {
    			// DownloadManager needs a destination name, so a null name ends here with nothing
    			// queued.
    			if (filename == null) {
    				Log.e(LOG_TAG, "onDownloadStart: filename is NULL.");
    				return;
    			}
    			
    			DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
    			DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setTitle(filename);
				request.setDescription(url);
				request.setMimeType(mimetype);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
				// API 11 and later keep the notification after completion; older APIs use the
				// running-only notification call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				else
					request.setShowRunningNotification(true);
				
				// Creates the public Downloads folder if it is absent, before the request that
				// writes into it is enqueued.
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				
				manager.enqueue(request);
    		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// On Back key down, page history is used first; with no history, the event is passed to a
		// TalrifenView parent. Back and menu key downs are consumed even when no such parent
		// exists, while other keys and all key-up events return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) {
				webView.goBack();
			} 
			else {
				ViewParent p = getParent();
				if (p instanceof TalrifenView) {
					((TalrifenView)p).sendKeyEvent(event);
				}
			}
			return true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
			
			ViewParent p = getParent();
			if (p instanceof TalrifenView) {
				((TalrifenView)p).sendKeyEvent(event);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void release() {

		// Destroys the inner WebView and its children first, then empties this frame.
		if (this.webView != null) {
			this.webView.removeAllViews();
			this.webView.destroyDrawingCache();
			this.webView.destroy();
		}
		this.removeAllViews();
		this.destroyDrawingCache();
	}

	@Override
	public void resize(Rect pos) throws TalrifenWindowException {


	}

	@Override
	public void setAccessibilityFocus(boolean focus) {
		if (webView == null)
			return;
		// Gaining focus makes the WebView focusable and requests focus on it; losing focus only
		// clears focusability.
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

	@Override
	public void setCenterLocation(int latitude, int longitude)
			throws TalrifenWindowException {


	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {


		// Both setEnable and setVisible call setProperty, so either call reapplies visibility and
		// reinstalls the touch and click listeners.
		this.enable = enable;
		setProperty(this);
	}

	@Override
	public void setFocus(boolean focus, MotionEvent event) {
		// Acts only on a change. Focus is killed when the frame holds it and set when it does not,
		// so repeating the current state does nothing.
		if (hasFocus() && !focus) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + getHandle());
			webView.setFocusableInTouchMode(false);
			webView.clearFocus();
		} else if (!hasFocus() && focus) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + getHandle());
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(View.FOCUS_DOWN);
			
			// Walks up to the nearest TalrifenView and reports the touch to it as ACTION_DOWN,
			// changing the caller's event in place; event must be non-null here. If no
			// TalrifenView is found, the walk stops at the root with no report.
			ViewParent p = getParent();
			while (true) {
				if (p instanceof TalrifenView) {
					event.setAction(MotionEvent.ACTION_DOWN);
					((TalrifenView)p).childToParentNotify(true, event, 0);
					break;
				}
				p = p.getParent();
				if (p == null)
					break;
			}
		}
	}

	@Override
	public void setHandle(long handle, long parentHandle) {


		this.handle = handle;
		this.parentHandle = parentHandle;
		
		Log.e(LOG_TAG, "setHandle handle : " + handle + " parentHandle : " + parentHandle);
	}

	@Override
	public void setObjectId(String objectId) {


	}

	@Override
	public void setPluginName(String name) {


	}

	@Override
	public void setProperty(String name, String value)
			throws TalrifenPluginException {


	}
	
	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {

		this.visible = visible;
		setProperty(this);
	}

	@Override
	public void setup(long handle, long parentHandle) {


		// Only records the handles; the WebView was already built by the constructor.
		this.setHandle(handle, parentHandle);
	}

	@Override
	@SuppressLint("NewApi")
	public void hide() throws TalrifenPluginException {


		// Clears activation (API 11 and later) and focusability before hiding, the same steps as
		// the invisible branch of setProperty.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			TalrifenWebView2.this.setActivated(false);

		TalrifenWebView2.this.setFocusable(false);	
		
		setVisibility(View.INVISIBLE);
		
		TalrifenWebView2.this.onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void updatePosition() throws TalrifenPluginException {

		// The frame is sized to the element's visible bounds, and the WebView inside it to the
		// element's full bounds. Both come from the native element for this handle and are shifted
		// up by the parent renderer's vertical scroll.
		int contentScrollY = 0;

		if (getParent() instanceof TalrifenView) {
			TalrifenView parent = (TalrifenView) getParent();
			if (parent.getRenderer() != null) contentScrollY = parent.getRenderer().getScrollY();
		}

		Rect viewRect = TalrifenElementUtils.getRect(this.getHandle());
		Rect viewRealBoundRect = TalrifenElementUtils.getRealBoundRect(this.getHandle());
		if (viewRealBoundRect == null) viewRealBoundRect = new Rect();
		if (viewRect == null) viewRect = new Rect();
		// An empty visible area hides the view, but layout still goes ahead with the empty
		// rectangle.
		if (viewRealBoundRect.isEmpty()) this.hide();

		if (contentScrollY != 0) {
			viewRect.offset(0, -contentScrollY);
			viewRealBoundRect.offset(0, -contentScrollY);
		}

		// Makes the full rect relative to the visible one. With full (100,250)-(500,850) and
		// visible (100,300)-(500,750), the WebView sits at (0,-50), 400x600, inside a 400x450
		// frame, so only its visible part shows.
		viewRect.offsetTo(viewRect.left - viewRealBoundRect.left,
				viewRect.top - viewRealBoundRect.top);

		LayoutParams lp2 = new LayoutParams(viewRealBoundRect.width(), viewRealBoundRect.height());
		lp2.setMargins(viewRealBoundRect.left, viewRealBoundRect.top, viewRealBoundRect.right, viewRealBoundRect.bottom);
		lp2.gravity = Gravity.LEFT | Gravity.TOP;

		// Casts the parent to FrameLayout whenever a parent exists.
		FrameLayout currentViewParent = (FrameLayout) getParent();

		if (currentViewParent != null) {
			currentViewParent.updateViewLayout(this, lp2);
		}

		LayoutParams lp = new LayoutParams(viewRect.width(), viewRect.height());
		lp.setMargins(viewRect.left, viewRect.top, viewRect.right,
				viewRect.bottom);
		lp.gravity = Gravity.LEFT | Gravity.TOP;

		if (this.webView != null) {
			// The WebView's layout is updated only while it is still a child of this frame.
			if (this.webView.getParent() == this) {
				this.updateViewLayout(this.webView, lp);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void setProperty(TalrifenWebView2 pluginView) {
		
		// Listeners read the enable field when each event arrives, so the latest setEnable value
		// applies. The touch listener returns false, so touches still reach normal handling.
		pluginView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);
				return false;
			}
			
		});
		
		pluginView.setOnClickListener(new OnClickListener() {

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
		
		// Visible sets VISIBLE; otherwise the view is deactivated, made unfocusable and set
		// INVISIBLE, which keeps its layout space.
		if(visible == true) {
			pluginView.setVisibility(View.VISIBLE);
			onVisibilityChanged(pluginView, View.VISIBLE);
		} else {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				pluginView.setActivated(false);
			
			pluginView.setFocusable(false);	
			pluginView.setVisibility(View.INVISIBLE);
			onVisibilityChanged(pluginView, View.INVISIBLE);
		}
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupWebView() {
		// Runs from every constructor: creates the edge-tracking WebView, configures it, and adds
		// it to fill this frame.
		webView = new WebRenderer(getContext(), this);
		
		// Javascript
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClientClass(this));
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		
		webView.setDownloadListener(this);

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// Scrollbars start off; onPageFinished enables them after the first page loads.
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		// Exposes fireUserNotify to page scripts through the global object talrifen.
		webView.addJavascriptInterface(new JavascriptInterfaceClass(this), "talrifen");

		webView.setFocusableInTouchMode(false);
		webView.clearFocus();

		// Key events from both the WebView and this frame go to onKey.
		webView.setOnKeyListener(TalrifenWebView2.this);
		// Lets whatever is drawn behind the frame show through areas the page leaves transparent.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// 일부 제조사 단말에서는 소프트웨어 레이어로 렌더링
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// For two device names on the API ranges checked below, the WebView is rendered in a
			// software layer instead of a hardware one.
			String device = SystemManager.getDeviceModelName();
			if (device.equalsIgnoreCase("PANTECH") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			
			if (device.equalsIgnoreCase("LGE") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT))) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		addView(webView, lp);
		
		setOnKeyListener(this);
	}
}
