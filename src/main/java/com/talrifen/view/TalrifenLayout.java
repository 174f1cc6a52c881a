/*
 * Hosts the root FrameLayout that starts the application: at construction it copies startup
 * settings from the launching Activity's Intent into the resource manager and app helper, adds the
 * main TalrifenView at index 0, shows a splash over it and loads the application once the helper
 * reports it is initialized. Public methods taking long handles create, move and remove child
 * platform and plugin views on the UI thread, run timers keyed by handle and id, manage extended
 * API objects and push topic registrations, and cache a bitmap of the main window. The
 * view-creating tasks wait up to three seconds in their end step on a ConditionVariable that their
 * UI work opens when it finishes. The splash is either a status overlay or an older
 * progress-dialog style chosen by config, and both are driven through the SplashHandler interface
 * until closeSplash fades the splash out.
 */
package com.talrifen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.TalrifenExtendedAPIException;
import com.talrifen.TalrifenExtendedAPIManager;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.common.AlertManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.timer.MakeTimer;
import com.talrifen.timer.TimerException;
import com.talrifen.timer.TimerKey;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.TalrifenApplicationScroll;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Root container. The main TalrifenView sits at child index 0, and views added to this layout
 * later, such as child platform views and the splash, stack above it in FrameLayout drawing order.
 */
public class TalrifenLayout extends FrameLayout {
    private static final String LOG_TAG = "TalrifenLayout";

    /**
     * Main rendering view. It is created in the constructors, except in edit mode where it stays
     * null. PlatformViewTask reuses it as the main platform view, and createPluginView uses it as
     * the fallback parent.
     */
    private TalrifenView mainView;
    /**
     * Current splash, either SplashView or OldSplashView. It is always cast to SplashHandler, and
     * it is null once closeSplash has run.
     */
    private View splashView;

    /**
     * ARGB_8888 copy of the main window. buildWindowBitmapCache reuses it when its allocation is
     * large enough; it is null until the first build or after destroyWindowBitmapCache.
     */
    private Bitmap windowBitmapCache = null;
    /**
     * Running timers keyed by id string and handle, with MakeTimer values. The map is
     * synchronized, and the methods that change it are also synchronized on the layout, so the
     * check-then-put in insertNewTimer cannot interleave with deleteTimer.
     */
    private Map<TimerKey, Object> timerList = Collections.synchronizedMap(new HashMap<>());
    /**
     * Value of the Intent's script extra, passed to callScript after the application is loaded; it
     * is null when the extra is absent.
     */
    private String script;

    /**
     * Set true by SetConnectToXPushNative and false by SetDisconnectToXPushNative, whether or not
     * a matching handler entry was found.
     */
    boolean XPushNativeOnConnect = false;
    boolean XPushActivityOnConnect = false;

    /**
     * Programmatic constructor. setupJNI runs even in edit mode; every step after the edit-mode
     * check needs a real Activity context and the app singletons.
     */
    public TalrifenLayout(@NonNull Context context) {
        super(context);

        setupJNI();

        // Layout editors render the view without a running app, so bootstrap, the main view and
        // loading are skipped and mainView stays null.
        if (isInEditMode())
            return;

        // Must run before loadApplication so that the resource manager already holds the URLs that
        // the load reads.
        initBootstrapFromIntent(context);

        mainView = new TalrifenView(context);
        // Index 0 keeps the main view beneath the splash and any child views added afterwards.
        addView(mainView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Shows the splash, then loads at once or after initialization completes.
        loadApplication();
    }

    /**
     * XML inflation constructor. It delegates to the three-argument constructor with defStyle 0,
     * which does the full setup.
     */
    public TalrifenLayout(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);

        setupJNI();
    }


    /**
     * Copies startup settings carried as Intent extras into TalrifenResourceManager and
     * TalrifenAppHelper. The context must be an Activity, because it is cast without a check. An
     * absent extra leaves the manager's current value untouched, so values set elsewhere survive.
     */
    public void initBootstrapFromIntent(Context context) {
        Activity activity = (Activity) context;
        Intent intent = activity.getIntent();
        if (intent != null) {
            Log.d(LOG_TAG, "intent: " + intent.toString());

            String startupURL = intent.getStringExtra("StartupURL");
            String projectURL = intent.getStringExtra("ProjectURL");
            String bootstrapURL = intent.getStringExtra("BootstrapURL");
            String adlURL = intent.getStringExtra("AdlURL");
            String startupFilename = intent.getStringExtra("StartupFilename");
            // Kept for loadApplication_internal, which passes it to callScript.
            script = intent.getStringExtra("script");

            Log.i(LOG_TAG, "startupURL : " + startupURL);
            Log.i(LOG_TAG, "projectURL : " + projectURL);
            Log.i(LOG_TAG, "bootstrapURL : " + bootstrapURL);
            Log.i(LOG_TAG, "startupFilename : " + startupFilename);

            // A server update type switches the resource manager to direct mode. This must happen
            // before setBootstrapURL below, which receives the current isDirect value.
            String updateType = TalrifenUpdateManager.getInstance().getUpdateType();
            if (updateType.equals("server")) {
                TalrifenResourceManager.getInstance().setDirect(true);
                Log.i(LOG_TAG, "updateType : " + updateType + ", direct : " + TalrifenResourceManager.getInstance().isDirect());
            }

            if (startupURL != null) {
                TalrifenResourceManager.getInstance().setStartupURL(startupURL);
            }
            if (projectURL != null) {
                TalrifenResourceManager.getInstance().setProjectURL(projectURL);
            }
            if (startupFilename != null) {
                TalrifenResourceManager.getInstance().setStartupFilename(startupFilename);
            }
            if (bootstrapURL != null) {
                // Receives the direct flag, which is true when the update type is server or when
                // it was already set before this call.
                TalrifenResourceManager.getInstance().setBootstrapURL(bootstrapURL, TalrifenResourceManager.getInstance().isDirect());
            }
            if (adlURL != null) {
                TalrifenResourceManager.getInstance().setAdlURL(adlURL);
            }

            // The license domain prefers the bootstrap URL from the Intent. Without one, it uses
            // the startup URL the resource manager now holds, which is the Intent's value if one
            // was given above.
            TalrifenAppHelper applicationHelper = TalrifenAppHelper.getInstance();
            if (bootstrapURL == null) {
                applicationHelper.setLicenseDomainURL(TalrifenResourceManager.getInstance().getStartupURL());
            } else {
                applicationHelper.setLicenseDomainURL(bootstrapURL);
            }
            applicationHelper.setDeployUpdateType(TalrifenUpdateManager.getInstance().getUpdateType());
        }
    }

    /**
     * Full setup: native hookup, bootstrap from the Intent, the main view at index 0, then
     * loading. The order matters because loadApplication shows the splash, which must be added
     * after the main view to draw on top of it.
     */
    public TalrifenLayout(@NonNull Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        setupJNI();

        if (isInEditMode())
            return;

        initBootstrapFromIntent(context);

        mainView = new TalrifenView(context);
        addView(mainView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadApplication();
    }

    /**
     * Native method; every constructor calls it before the edit-mode check.
     */
    private native void setupJNI();

    public TalrifenLayout getMainLayout() {
        return this;
    }

    public TalrifenView getMainView() {
        return mainView;
    }

    public void setMainView(TalrifenView mainView) {
        this.mainView = mainView;
    }

    /**
     * Current width and height in pixels as a two-element array; both are 0 before the first
     * layout pass.
     */
    public int[] getLayoutInfo() {
        int i[] = {
                getWidth(),
                getHeight()
        };
        return i;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = super.dispatchKeyEvent(event);
        // Tab key is consumed while this layout holds focus
        if (hasFocus() && event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            return true;
        }
        return handled;
    }

    /**
     * On API 17 and above, a TalrifenView is protected on its own by marking its SurfaceView
     * secure. Any other view, or an older platform, falls back to FLAG_SECURE on the whole
     * activity window.
     */
    public void setSecure(View view, boolean secure) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && view instanceof TalrifenView) {
            setSecure_internal((TalrifenView) view, secure);
        } else {
            setSecure_internal(secure);
        }
    }

    /**
     * Always applies to the whole window through FLAG_SECURE.
     */
    public void setSecure(boolean secure) {
        setSecure_internal(secure);
    }

    private void setSecure_internal(TalrifenView view, boolean secure) {
        // Checked again so this overload still falls back to the window flag when it runs on an
        // older platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.renderer.getSurfaceView().setSecure(secure);
        } else {
            setSecure_internal(secure);
        }
    }

    /**
     * Sets or clears FLAG_SECURE on TalrifenActivity's window, which keeps the whole window out of
     * screenshots and non-secure displays. Nothing happens when no activity instance exists.
     */
    private void setSecure_internal(boolean secure) {
        Activity activity = TalrifenActivity.getInstance();
        if (activity == null) {
            return;
        }
        if (secure) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Pushes the current zoom and real offsets into the scroll singleton; the call is ignored if
     * the singleton has not been created.
     */
    public void setScrollOffset(double zoom, double offsetX, double offsetY) {
        TalrifenApplicationScroll scroll = TalrifenApplicationScroll.getInstance();
        if (scroll != null) {
            scroll.setmCurZoom(zoom);
            scroll.setmRealOffsetX(offsetX);
            scroll.setmRealOffsetY(offsetY);
        }
    }

    /**
     * Stores the viewport scaling flag and limits on the scroll singleton; does nothing if the
     * singleton is absent.
     */
    public void setViewPort(boolean userScalable, double initScale, double maxScale, double minScale) {
        TalrifenApplicationScroll scroll = TalrifenApplicationScroll.getInstance();
        if (scroll != null) {
            scroll.setmUserScalable(userScalable);
            scroll.setmInitScale(initScale);
            scroll.setmMaxScale(maxScale);
            scroll.setmMinScale(minScale);
        }
    }

    /**
     * Stores the handler value on the XPushHandler singleton, creating the singleton on first use.
     * The other XPush methods call getInstance directly, so this must have run before them.
     */
    public void SetHandlerToXPushNative(long handler) {
        XPushHandler xpushHandler = XPushHandler.getInstance();
        if (xpushHandler == null) {
            xpushHandler = XPushHandler.createInstance();
        }
        xpushHandler.setXpushHandler(handler);
    }

    /**
     * Marks the native connection active and stores the credentials on the first topic entry whose
     * handler equals the given one. With no match, only the flag changes.
     */
    public void SetConnectToXPushNative(long handler, String id, String password) {
        XPushNativeOnConnect = true;
        ArrayList<XPushTopicInfo> handlerList = XPushHandler.getInstance().getHandlerList();
        int size = handlerList.size();
        for (int i = 0; i < size; i++) {
            XPushTopicInfo info = handlerList.get(i);
            if (info.getXpushHandler() == handler) {
                info.setId(id);
                info.setPassword(password);
                break;
            }
        }
    }

    /**
     * Marks the native connection inactive and clears every topic of the first matching handler
     * entry; the entry itself stays in the list.
     */
    public void SetDisconnectToXPushNative(long handler) {
        XPushNativeOnConnect = false;
        ArrayList<XPushTopicInfo> handlerList = XPushHandler.getInstance().getHandlerList();
        int size = handlerList.size();
        for (int i = 0; i < size; i++) {
            XPushTopicInfo info = handlerList.get(i);
            if (info.getXpushHandler() == handler) {
                info.delAllTopicList();
                break;
            }
        }
    }

    /**
     * Adds one topic to the first entry registered for this handler; does nothing when no entry
     * matches.
     */
    public void SetAddfToXPushNative(long handler, String topicType, String topicId) {
        ArrayList<XPushTopicInfo> handlerList = XPushHandler.getInstance().getHandlerList();
        int size = handlerList.size();
        for (int i = 0; i < size; i++) {
            XPushTopicInfo info = handlerList.get(i);
            if (info.getXpushHandler() == handler) {
                info.addTopicList(topicType, topicId);
                break;
            }
        }
    }

    /**
     * Removes one topic from the first entry registered for this handler; does nothing when no
     * entry matches.
     */
    public void SetDelfTpXPushNative(long handler, String topicType, String topicId) {
        ArrayList<XPushTopicInfo> handlerList = XPushHandler.getInstance().getHandlerList();
        int size = handlerList.size();
        for (int i = 0; i < size; i++) {
            XPushTopicInfo info = handlerList.get(i);
            if (info.getXpushHandler() == handler) {
                info.delTopicList(topicType, topicId);
                break;
            }
        }
    }

    /**
     * Removes the first list entry whose handler matches.
     */
    public void SetDeleteHandlerToXPushNative(long handler) {
        ArrayList<XPushTopicInfo> handlerList = XPushHandler.getInstance().getHandlerList();
        int size = handlerList.size();
        for (int i = 0; i < size; i++) {
            if (handlerList.get(i).getXpushHandler() == handler) {
                // Breaking right after the removal matters. The loop bound was read beforehand and
                // the list is now one shorter, so continuing would reach an index past its end.
                handlerList.remove(i);
                break;
            }
        }
    }

    /**
     * Starts a MakeTimer for the given handle and id. Because && binds tighter than ||, the entry
     * test reads as (timerId != -1 and interval != -1) or timerId is one of the listed negative
     * ids. For example, id 7 with interval 500 passes, id 7 with interval -1 is ignored, and id
     * -10002 passes even with interval -1.
     */
    public synchronized void insertNewTimer(long handle, int timerId, long interval) {
        if (timerId != -1 && interval != -1L || timerId == -10002 || timerId == -10003 || timerId == -10004
                || timerId == -10005 || timerId == -10006 || timerId == -10008) {
            TimerKey key = new TimerKey(Integer.toString(timerId), handle);
            // The lookup uses a freshly built key, so it relies on TimerKey equality over the id
            // string and handle. A duplicate is rejected, except for id -10008, whose map entry is
            // replaced by the new timer.
            if (timerList.containsKey(key)) {
                Log.e(LOG_TAG, "timerList\uc5d0 \uc774\ubbf8 \uc874\uc7ac\ud568.");
                if (timerId != -10008) {
                    return;
                }
            }
            // The timer receives the raw interval and handle; for the listed negative ids the
            // interval may be -1.
            MakeTimer timer = new MakeTimer(key, interval, handle);
            // Registered before execute so that the timer is in the map once it runs. If execute
            // throws, the entry is removed again so the key can be reused.
            timerList.put(key, timer);
            TimerManager timerManager = TimerManager.getInstance();
            try {
                timerManager.execute(timer);
            } catch (TimerException e) {
                e.printStackTrace();
                timerList.remove(key);
            }
        }
    }

    /**
     * Stops a timer by id and handle. The id test admits every id except -1, the listed negative
     * ids included. An empty map returns at once, and an unknown key only logs.
     */
    public synchronized void deleteTimer(long handle, int timerId) {
        if (timerList.isEmpty()) {
            return;
        }
        if (timerId != -1 || timerId == -10002 || timerId == -10003 || timerId == -10004 || timerId == -10005
                || timerId == -10006 || timerId == -10008) {
            TimerKey key = new TimerKey(Integer.toString(timerId), handle);
            if (timerList.get(key) != null) {
                // Values are always MakeTimer, since insertNewTimer is the only place that puts
                // into the map.
                MakeTimer timer = (MakeTimer) timerList.get(key);
                // The timer is marked not ready and removed from the map, then handed to
                // TimerManager.execute again. A TimerException there is only printed, and by then
                // the map entry is already gone.
                timer.SetReady(false);
                timerList.remove(key);
                TimerManager timerManager = TimerManager.getInstance();
                try {
                    timerManager.execute(timer);
                } catch (TimerException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(LOG_TAG, "timer not found. (h:" + handle + ", id:" + key.getTimer_id() + ")");
            }
        }
    }

    /**
     * Creates and registers an extended API object through the manager, then calls init on it.
     * Returns null when the manager returns null or throws TalrifenExtendedAPIException, which is
     * only logged. An IOException propagates to the caller.
     */
    public Object createExtendedAPI(String objectId, String className, long handle) throws IOException {
        TalrifenExtendedAPIManager manager = TalrifenExtendedAPIManager.getInstance();
        TalrifenExtendedAPI api = null;
        try {
            api = manager.newExtendedAPIObject(objectId, className, manager, handle);
            if (api != null) {
                api.init();
            }
        } catch (TalrifenExtendedAPIException e) {
            com.talrifen.util.Log.e(LOG_TAG, "Failed create PO[" + objectId + "@" + className + "]" + e);
        }
        return api;
    }

    /**
     * Releases the object and then drops it from the manager; an unknown id only logs a warning.
     * The final log line runs in both cases.
     */
    public void destroyExtendedAPI(String objectId) throws JSONException, IOException {
        TalrifenExtendedAPIManager manager = TalrifenExtendedAPIManager.getInstance();
        TalrifenExtendedAPI api = manager.getExtendedAPIObject(objectId);
        if (api != null) {
            api.release();
            manager.removeExtendedAPIObject(objectId);
        } else {
            com.talrifen.util.Log.w(LOG_TAG, "Not found PO[" + objectId + "@]");
        }
        com.talrifen.util.Log.e(LOG_TAG, "Hash Map Destroy!!!!!!");
    }

    /**
     * Runs the named object's execute with the given parameters and returns its result. Returns
     * null when no object is registered under objectId; exceptions from execute propagate.
     */
    public TalrifenExAPIVariantArray execExtendedAPI(String objectId, TalrifenExAPIVariantArray params)
            throws TalrifenExtendedAPIException {
        TalrifenExtendedAPI api = TalrifenExtendedAPIManager.getInstance().getExtendedAPIObject(objectId);
        TalrifenPermissionManager.getInstance();
        return api != null ? api.execute(params) : null;
    }

    /**
     * Moves and resizes an existing child on the UI thread through UpdatePositionTask; a
     * UiTaskException is wrapped in TalrifenWindowException.
     */
    public void updateChildPosition(final View childView, final Rect childRect) throws TalrifenWindowException {
        try {
            UpdatePositionTask task = new UpdatePositionTask(childView, childRect);
            task.excute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }
    }

    /**
     * Prepares the view for a native window on the UI thread. With isMain, the existing mainView
     * is set up and returned; otherwise a new TalrifenView is added as a child at the rect.
     * Returns whatever the task's UI work stored, so the result can be null if that work did not
     * run or failed before assigning.
     */
    public TalrifenView createPlatformView(long handle, long parentHandle, Rect rect, boolean isMain) throws TalrifenWindowException {
        PlatformViewTask task = new PlatformViewTask(this, handle, parentHandle, rect, isMain);
        try {
            task.excute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }
        return task.getPlatformView();
    }

    /**
     * UI task that builds a platform view. begin closes the condition, and excute opens it in a
     * finally block. end then waits on it, so the creating call returns only after the view is
     * ready or the wait times out.
     */
    class PlatformViewTask extends ThreadUtils.UiTask {
        protected TalrifenLayout layout;
        protected Context context;
        protected TalrifenView platformView;
        protected Rect rect = new Rect();
        protected long handle = 0;
        protected long parentHandle = 0;

        protected boolean isMain = false;
        /**
         * Shared by the delegate's begin, excute and end steps to signal that the UI work has
         * finished.
         */
        protected ConditionVariable condition;

        public PlatformViewTask(TalrifenLayout layout, long handle, long parentHandle, Rect rect, boolean isMain) {
            this.layout = layout;
            this.context = layout.getContext();
            this.handle = handle;
            this.parentHandle = parentHandle;
            this.rect = rect;
            this.isMain = isMain;

            this.condition = new ConditionVariable();

            setDelegate(new ThreadUtils.UiTaskDelegate() {
                @Override
                public boolean begin(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    condition.close();
                    return true;
                }

                @Override
                public boolean end(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    // Waits at most 3000 ms. ConditionVariable.block returns false on timeout, but
                    // that result is ignored and end still returns true, so a timeout raises no
                    // error.
                    condition.block(3 * 1000);
                    return true;
                }

                @Override
                public void excute(ThreadUtils.UiTask _task) {
                    final PlatformViewTask task = (PlatformViewTask) _task;

                    try {
                        // For the main window, the existing mainView is reused and no view is
                        // added. platformView here is this task's field, which getPlatformView
                        // returns.
                        if (task.isMain())
                            platformView = task.getLayout().getMainView();
                        else
                            platformView = new TalrifenView(context);
                        // Binds the view to its native handle and its parent's handle before any
                        // security or layout change.
                        platformView.setup(task.getHandle(), task.getParentHandle());

                        Log.d(LOG_TAG,
                                "PlatformViewTask RECT<" + task.getRect().left + ","
                                        + task.getRect().top + "," + task.getRect().right
                                        + "," + task.getRect().bottom + ">");

                        if (task.isMain()) {
                            // Main view only: when the native side asks to prevent screenshots,
                            // FLAG_SECURE is set on the whole window through the outer setSecure.
                            if (platformView.nativeIsPreventScreenshot()) {
                                setSecure(true);
                            }
                        } else {
                            // Child views draw their SurfaceView as a media overlay above the main
                            // surface and start hidden. UpdatePositionTask later makes a
                            // repositioned view visible.
                            platformView.renderer.getSurfaceView().setZOrderMediaOverlay(true);
                            platformView.setVisibility(View.INVISIBLE);
                        }

                        if (!task.isMain()) {
                            FrameLayout.LayoutParams params;
                            // An empty rect, meaning zero or negative width or height, gives a
                            // wrap-content size. Otherwise the view gets exactly the rect's width
                            // and height, placed with left and top margins from the top-left
                            // corner. For example, rect (10, 20, 310, 220) gives a 300 by 200 view
                            // with margins 10 and 20.
                            if (task.getRect().isEmpty()) {
                                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            } else {
                                params = new FrameLayout.LayoutParams(task.getRect().width(), task.getRect().height());
                            }
                            int leftMargin = task.rect.left;
                            int topMargin = task.rect.top;

                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            params.setMargins(leftMargin, topMargin, 0, 0);

                            // Added to the outer layout after mainView, so the child draws above
                            // it.
                            TalrifenLayout.this.addView(platformView, params);
                        }

                    } finally {
                        // Opened in finally so that end stops waiting even when the work throws.
                        condition.open();
                    }
                }
            });
        }

        public TalrifenLayout getLayout() {
            return layout;
        }

        public void setRect(Rect rect) {
            this.rect = rect;
        }

        public Rect getRect() {
            return rect;
        }

        public long getHandle() {
            return handle;
        }

        public long getParentHandle() {
            return parentHandle;
        }

        public boolean isMain() {
            return isMain;
        }

        public void setMain(boolean main) {
            isMain = main;
        }

        public TalrifenView getPlatformView() {
            return platformView;
        }
    }


    /**
     * Creates a plugin view on the UI thread and attaches it under a TalrifenView's renderer
     * container. A TalrifenPluginException from plugin creation is caught inside the task, so the
     * caller then receives null. UI-task failures are wrapped and thrown.
     */
    public TalrifenPluginView createPluginView(String pluginName, long handle, long parentHandle, Rect rect, TalrifenView parent) throws TalrifenPluginException {
        PluginViewTask task = new PluginViewTask(this, pluginName);
        task.setHandle(handle);

        // XXX parent 또는 parentHandle을 알 수 없는 경우를 대비하여 현재의 mainView를 부모로 사용
        TalrifenView realParent = parent;
        // The given parent is used only if parentHandle is non-zero, parent is non-null and the
        // parent's handle equals parentHandle. For example, parentHandle 0, or a parent whose
        // handle is 5 when 6 was passed, falls back to mainView.
        if (parentHandle == 0 || parent == null || parent.getHandle() != parentHandle) {
            realParent = this.getMainView();
        }

        // setParent also overwrites the task's parentHandle with the chosen parent's handle, so
        // the parentHandle argument only serves the check above.
        task.setParent(realParent);

        task.setRect(rect);

        try {
            task.excute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }

        return task.getPluginView();
    }

    /**
     * UI task for plugin views. It uses the same begin, excute and end ConditionVariable handshake
     * and the same 3000 ms wait as PlatformViewTask.
     */
    class PluginViewTask extends ThreadUtils.UiTask {
        protected TalrifenLayout layout;
        protected Context context;
        protected TalrifenPluginView pluginView;

        /**
         * Passed to the plugin manager. It stays null unless setObjectId is called, which
         * createPluginView does not do.
         */
        protected String objectId;
        protected String pluginName;

        protected TalrifenView parent;

        protected Rect rect = new Rect();
        protected long handle = 0;
        protected long parentHandle = 0;

        protected ConditionVariable condition;

        public PluginViewTask(TalrifenLayout layout, String pluginName) {
            this.layout = layout;
            this.context = layout.getContext();
            this.pluginName = pluginName;
            this.condition = new ConditionVariable();

            setDelegate(new ThreadUtils.UiTaskDelegate() {
                @Override
                public boolean begin(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    condition.close();
                    return true;
                }

                @Override
                public boolean end(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    condition.block(3 * 1000);
                    return true;
                }

                @Override
                public void excute(ThreadUtils.UiTask _task) throws ThreadUtils.UiTaskException {
                    final PluginViewTask task = (PluginViewTask) _task;

                    try {
                        // pluginName, objectId and context are read from the task. handle,
                        // parentHandle, rect and parent are this task's fields as set by
                        // createPluginView before excute.
                        pluginView = TalrifenPluginManager.getInstance().newPluginView(task.pluginName, task.objectId, task.context);
                        pluginView.setHandle(handle, parentHandle);
                        pluginView.init();

                        Log.d(LOG_TAG, "PluginViewTask RECT<" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + ">");

                        FrameLayout.LayoutParams params;
                        // Sizing follows PlatformViewTask: wrap content for an empty rect,
                        // otherwise exact width and height, with left and top as margins.
                        if (rect.isEmpty()) {
                            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        } else {
                            params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                        }

                        int leftMargin = rect.left;
                        int topMargin = rect.top;
                        int rightMargin = rect.right;
                        int bottomMargin = rect.bottom;

                        params.setMargins(leftMargin, topMargin, 0, 0);

                        // Registered with the window manager before being attached; the cast
                        // requires the plugin view to also be a TalrifenWindow.
                        TalrifenWindowManager.getInstance().addWindow((TalrifenWindow) pluginView);

                        // Attached to the parent's renderer container rather than to this layout,
                        // so the rect's margins are relative to that container.
                        parent.renderer.container.addView((View) pluginView, params);
                    } catch (TalrifenPluginException e) {
                        e.printStackTrace();
                    } finally {
                        condition.open();
                    }
                }
            });
        }

        public void setRect(Rect rect) {
            this.rect = rect;
        }

        public Rect getRect() {
            return rect;
        }

        public long getHandle() {
            return handle;
        }

        public long getParentHandle() {
            return parentHandle;
        }

        public TalrifenPluginView getPluginView() {
            return pluginView;
        }

        public String getPluginName() {
            return pluginName;
        }

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public void setParentHandle(long parentHandle) {
            this.parentHandle = parentHandle;
        }

        public void setHandle(long handle) {
            this.handle = handle;
        }

        /**
         * parent must be non-null, because its handle becomes the task's parentHandle.
         */
        public void setParent(TalrifenView parent) {
            this.parent = parent;
            this.parentHandle = parent.getHandle();
        }
    }

    /**
     * UI task that repositions an existing child. begin and end do nothing, so no waiting
     * handshake is involved.
     */
    class UpdatePositionTask extends ThreadUtils.UiTask {
        protected View view;
        protected Rect rect;

        public UpdatePositionTask(View view, Rect rect) {
            this.view = view;
            this.rect = rect;

            setDelegate(new ThreadUtils.UiTaskDelegate() {

                @Override
                public boolean begin(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    return true;
                }

                @Override
                public boolean end(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    return true;
                }

                @Override
                public void excute(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    final UpdatePositionTask updateTask = (UpdatePositionTask) task;

                    // Width and height come from the rect, and left and top become margins with
                    // top-left gravity. For example, rect (0, 50, 400, 350) yields a 400 by 300
                    // view at top margin 50. The view must already have a FrameLayout parent,
                    // since the parent is cast.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(updateTask.getRect().width(), updateTask.getRect().height());
                    params.setMargins(updateTask.getRect().left, updateTask.getRect().top, 0, 0);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    Log.d(LOG_TAG, "UpdatePositionTask VIEW RECT<" + updateTask.getRect().left + "," + updateTask.getRect().top + "," + updateTask.getRect().right + "," + updateTask.getRect().bottom + ">");
                    // The view is hidden during the layout change and shown again afterwards.
                    // bringToFront then raises it above its siblings in the parent's drawing
                    // order.
                    updateTask.getView().setVisibility(View.INVISIBLE);

                    ((FrameLayout) updateTask.getView().getParent()).updateViewLayout(updateTask.getView(), params);

                    updateTask.getView().setVisibility(View.VISIBLE);
                    updateTask.getView().bringToFront();
                }
            });
        }

        public View getView() {
            return view;
        }

        public Rect getRect() {
            return rect;
        }
    }

    /**
     * Finds the view's native handle, which is 0 for types other than TalrifenView and
     * TalrifenPluginView, then removes the view on the UI thread. UI-task failures are wrapped in
     * TalrifenPluginException.
     */
    public void destroyView(View v) throws TalrifenPluginException {
        long handle = 0;

        try {
            if (v instanceof TalrifenView) {
                handle = ((TalrifenView) v).getHandle();
            } else if (v instanceof TalrifenPluginView) {
                handle = ((TalrifenPluginView) v).getHandle();
            }

            RemoveViewTask task = new RemoveViewTask(v, handle);
            task.excute();
        } catch (ThreadUtils.UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }
    }

    /**
     * UI task that detaches a view; like UpdatePositionTask, it has no waiting handshake.
     */
    class RemoveViewTask extends ThreadUtils.UiTask {
        protected View view;
        protected long handle;

        public RemoveViewTask(View view, long handle) {
            this.view = view;
            this.handle = handle;

            setDelegate(new ThreadUtils.UiTaskDelegate() {

                @Override
                public boolean begin(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    return true;
                }

                @Override
                public boolean end(ThreadUtils.UiTask uiTask) throws ThreadUtils.UiTaskException {
                    return true;
                }

                @Override
                public void excute(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
                    TalrifenWindowManager windowManager = TalrifenWindowManager.getInstance();
                    RemoveViewTask remove = (RemoveViewTask) task;

                    // Unregisters the handle from the window manager first, then removes the view
                    // from its parent, which must be a FrameLayout. Plugin views are released
                    // last, after they are detached.
                    windowManager.removeWindow(remove.getHandle());

                    View v = remove.getView();
                    ((FrameLayout) v.getParent()).removeView(v);

                    if (v instanceof TalrifenPluginView) {
                        ((TalrifenPluginView) v).release();
                    }
                }

            });
        }

        public long getHandle() {
            return handle;
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Copies the main window's pixels into windowBitmapCache, sized to the native window bitmap
     * size. Nothing happens without a mainView or when the size is unknown.
     */
    public void buildWindowBitmapCache() {
        if (mainView == null) {
            return;
        }

        Point mainWindowSize = null;
        long mainWindowHandle = mainView.getHandle();
        mainWindowSize = TalrifenElementUtils.getWindowBitmapSize(mainWindowHandle);
        if (mainWindowSize == null) {
            Log.e(LOG_TAG, "Unknown window size");
            return;
        }

        // A cached bitmap of the right size is used as is. Otherwise, from API 19, it is
        // reconfigured in place if its allocation covers width × height × 4 bytes of ARGB_8888;
        // the long cast keeps that product from overflowing int. For example, a 1080×1920 cache
        // holds 8,294,400 bytes, so 720×1280 (3,686,400) reuses it, while 1440×2560 (14,745,600)
        // recycles it and allocates a new bitmap.
        if (windowBitmapCache != null) {
            if (windowBitmapCache.getWidth() != mainWindowSize.x || windowBitmapCache.getHeight() != mainWindowSize.y) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && windowBitmapCache.getAllocationByteCount() >= (long) mainWindowSize.x * mainWindowSize.y * 4) {
                    // Reuse bitmap
                    windowBitmapCache.reconfigure(mainWindowSize.x, mainWindowSize.y, Bitmap.Config.ARGB_8888);
                } else {
                    destroyWindowBitmapCache();

                    // Get bitmap
                    windowBitmapCache = Bitmap.createBitmap(mainWindowSize.x, mainWindowSize.y, Bitmap.Config.ARGB_8888);
                }
            }
        } else {
            windowBitmapCache = Bitmap.createBitmap(mainWindowSize.x, mainWindowSize.y, Bitmap.Config.ARGB_8888);
        }

        // The copy happens on every call, whether the bitmap was reused, reconfigured or newly
        // allocated. A null result is only logged, and the bitmap is kept.
        if (TalrifenElementUtils.copyWindowBitmap(mainWindowHandle, windowBitmapCache) == null) {
            Log.e(LOG_TAG, "Failed to copy bitmap");
        }
    }

    /**
     * Recycles the bitmap to free its pixel memory, then clears the field so the next build
     * allocates again. A bitmap obtained earlier from getWindowBitmapCache must not be drawn after
     * this.
     */
    public void destroyWindowBitmapCache() {
        if (windowBitmapCache != null) {
            windowBitmapCache.recycle();
            windowBitmapCache = null;
        }
    }

    /**
     * May return null. The same instance is reused and overwritten by later builds.
     */
    public Bitmap getWindowBitmapCache() {
        return windowBitmapCache;
    }

    /**
     * Registered by loadApplication when the helper is not yet initialized. Success continues with
     * loadApplication_internal, and failure replaces the splash with an error dialog.
     */
    private TalrifenAppHelper.ApplicationListener applicationListener = new TalrifenAppHelper.ApplicationListener() {
        @Override
        public void onInitialized() {
            loadApplication_internal();
        }

        @Override
        public void onError(int errorCode) {
            closeSplash();

            // show error message
            ResourceUtils resourceUtils = ResourceUtils.getInstance();
            // The dialog texts are looked up in resources by name. Back and outside touches cannot
            // dismiss the dialog, so OK is the only way out, and OK destroys the application
            // helper.
            String message = resourceUtils.getStringFromResourceName("loadingFail");
            TalrifenAppHelper app = TalrifenAppHelper.getInstance();
            TalrifenActivity activity = app.getMainActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            TalrifenAppHelper app = TalrifenAppHelper.getInstance();
                            app.destroy();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    };

    /**
     * Shows the splash first so it covers the main view during loading. When the helper is already
     * initialized, the internal load is posted to the UI thread. Otherwise the listener is
     * registered before initializeApplication is started.
     */
    protected void loadApplication() {
        TalrifenAppHelper application = TalrifenAppHelper.getInstance();
        showSplash();
        if (application.isInitialized()) {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    loadApplication_internal();
                }
            });
        } else {
            application.addApplicationListener(applicationListener);
            application.initializeApplication();
        }
    }

    /**
     * When an ADL URL is set, loads through it with the resource manager's key name and project
     * URL; otherwise uses the helper's default load. The Intent's script then goes to callScript,
     * possibly as null.
     */
    protected void loadApplication_internal() {
        String adlURL = TalrifenResourceManager.getInstance().getAdlURL();
        TalrifenAppHelper application = TalrifenAppHelper.getInstance();

        if (adlURL != null) {
            application.loadApplication(TalrifenResourceManager.getInstance().getKeyName(), adlURL, TalrifenResourceManager.getInstance().getProjectURL());
        } else {
            application.loadApplication();
        }

        application.callScript(script);
    }

    /**
     * Only logs the URL and reports it as handled by returning true.
     */
    public boolean webBrowserURL(String url) {
        Log.i(LOG_TAG, " webBrowserURL url : " + url);
        return true;
    }

    /**
     * Default splash: a full-size background image, possibly an animated drawable, with a status
     * overlay of a progress spinner and an optional message on top.
     */
    protected class SplashView extends FrameLayout implements SplashHandler {
        private int portraitImageId;
        private int landscapeImageId;
        private ImageView backgroundView;
        private StatusView statusView;

        private String message;

        public SplashView(@NonNull Context context) {
            super(context);
            setup();
        }

        public SplashView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            setup();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // On rotation, the running background animation is stopped on a later UI pass and the
            // image for the new orientation is applied. getBackground is null when the image was
            // set as a source rather than a background, and the null check skips that case.
            AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    // Stop the running animation.
                    if (frameAnimation != null)
                        frameAnimation.stop();
                }
            });

            splash_setup_internal();
        }

        /**
         * Order matters: the background is prepared and added first and the status view second, so
         * the status draws over the image in FrameLayout order.
         */
        protected void setup() {
            // Starts empty, so the status line shows no text until splashMessage sets one.
            message = new String("");

            ResourceUtils resourceUtils = ResourceUtils.getInstance();
            // Drawable ids for the two orientations. A value of 0 or less leaves the image unset
            // in splash_setup_internal.
            portraitImageId = resourceUtils.getResourceID(5, "drawable");
            landscapeImageId = resourceUtils.getResourceID(6, "drawable");


            backgroundView = new ImageView(getContext());
            splash_setup_internal();

            addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            statusView = new StatusView(getContext());
            statusView.setup(message);

            addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * Removes only the status overlay; the background stays until closeSplash removes the
         * whole splash.
         */
        public void splashEnd() {
            if (statusView != null) {
                removeView(statusView);
            }
        }

        /**
         * A null or empty message falls back to a default string resource. The text is stored even
         * without a status view, and it is shown only if a messageView exists, which is not the
         * case in quiet mode.
         */
        public void splashMessage(String message) {
            if (message != null && message.length() > 0) {
                this.message = message;
            } else {
                TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
                int id = resourceManager.getResourceID(3, "string");

                this.message = getContext().getString(id);
            }

            if (statusView == null) {
                return;
            }

            if (statusView.messageView != null) {
                statusView.messageView.setText(this.message);
                statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

        /**
         * Picks the drawable for the current orientation; any orientation other than portrait uses
         * the landscape id.
         */
        protected void splash_setup_internal() {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if ((portraitImageId > 0)) {
                    // The string Resources returns for the id decides how the drawable is applied.
                    // When .xml appears after its first character, the drawable becomes the
                    // background, where an AnimationDrawable can play; otherwise it becomes the
                    // image source. For example, a value ending in splash.png gives -1 and is set
                    // as the image, while one ending in anim.xml gives a positive index and
                    // becomes the background.
                    if (getContext().getResources().getString(portraitImageId).lastIndexOf(".xml") <= 0) {
                        backgroundView.setImageResource(portraitImageId);
                    } else {
                        backgroundView.setBackgroundResource(portraitImageId);
                    }
                }
            } else {
                if ((landscapeImageId > 0)) {
                    if (getContext().getResources().getString(landscapeImageId).lastIndexOf(".xml") <= 0) {
                        backgroundView.setImageResource(landscapeImageId);
                    } else {
                        backgroundView.setBackgroundResource(landscapeImageId);
                    }
                }
            }

            // FIT_XY stretches the image to fill the view without keeping its aspect ratio.
            backgroundView.setAdjustViewBounds(false);
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

            // The background is cast to AnimationDrawable and started in a posted runnable, after
            // the current setup finishes. It is null when only an image source was set, and the
            // null check then skips starting.
            AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    // Start the animation (looped playback by default).
                    if (frameAnimation != null)
                        frameAnimation.start();
                }
            });
        }

        /**
         * Vertical box with a top spacer and a centered row holding the progress spinner and,
         * unless quiet mode is on, a message line.
         */
        protected class StatusView extends LinearLayout {

            protected ProgressBar progressView;
            protected TextView messageView;

            public StatusView(Context context) {
                super(context);
            }

            public StatusView(Context context, @Nullable AttributeSet attrs) {
                super(context, attrs);
            }

            protected void setup(String message) {
                TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
                // Quiet mode in the application config omits the message view entirely, leaving
                // messageView null.
                boolean quiet = resourceManager.getConfig().getApplicationConfig().isQuiet();

                setOrientation(LinearLayout.VERTICAL);

                LinearLayout statusBox = new LinearLayout(getContext());
                statusBox.setOrientation(LinearLayout.VERTICAL);
                statusBox.setBackgroundColor(Color.TRANSPARENT);

                progressView = new ProgressBar(getContext());
                progressView.setIndeterminate(true);
                // The progress tint mode is set only above API 21.
                if (Build.VERSION.SDK_INT > 21) {
                    progressView.setProgressTintMode(PorterDuff.Mode.SRC_ATOP);
                }
                progressView.setBackgroundColor(Color.TRANSPARENT);

                statusBox.addView(progressView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                if (!quiet) {
                    messageView = new TextView(getContext());
                    messageView.setText(message);
                    messageView.setTextColor(Color.LTGRAY);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
                    messageView.setGravity(Gravity.CENTER_HORIZONTAL);
                    messageView.setBackgroundColor(Color.TRANSPARENT);

                    statusBox.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }

                // The status box sits between two empty spacers of equal weight, which keeps it
                // centered horizontally.
                LinearLayout courtain = new LinearLayout(getContext());
                courtain.setOrientation(LinearLayout.HORIZONTAL);
                courtain.setBackgroundColor(Color.TRANSPARENT);
                courtain.addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                courtain.addView(statusBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.8f));
                courtain.addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

                // A weighted empty view above the row pushes the status down from the top edge.
                addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.3f));
                addView(courtain, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
    }

    /**
     * Common contract for both splash styles; the layout casts splashView to it to end the splash
     * or update its message.
     */
    public interface SplashHandler {
        public void splashEnd();

        public void splashMessage(String message);
    }

    /**
     * Older splash style: the same orientation-dependent background, with loading messages shown
     * in a ProgressDialog instead of an overlay.
     */
    protected class OldSplashView extends FrameLayout implements SplashHandler {
        private int portraitImageId;
        private int landscapeImageId;
        private ImageView backgroundView;
        private ProgressDialog progressDialog;

        public OldSplashView(@NonNull Context context) {
            super(context);
            setup();
        }

        public OldSplashView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            setup();
        }

        protected void setup() {
            ResourceUtils resourceUtils = ResourceUtils.getInstance();
            portraitImageId = resourceUtils.getResourceID(5, "drawable");
            landscapeImageId = resourceUtils.getResourceID(6, "drawable");

            backgroundView = new ImageView(getContext());
            splash_setup_internal();

            addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * Dismisses the dialog but keeps the reference; closeSplash removes the background.
         */
        public void splashEnd() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        /**
         * An existing dialog only gets its message replaced, even with an empty one. Otherwise,
         * outside quiet mode, a non-cancellable indeterminate dialog is created with the message
         * or a default string resource.
         */
        public void splashMessage(String message) {
            if (progressDialog != null) {
                progressDialog.setMessage(message);
                return;
            }

            TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
            if (resourceManager.getConfig().getApplicationConfig().isQuiet()) {
                return;
            }

            progressDialog = new ProgressDialog(getContext());

            if (message != null && message.length() > 0) {
                progressDialog.setMessage(message);
            } else {
                TalrifenResourceManager resourceManager2 = TalrifenResourceManager.getInstance();
                int id = resourceManager2.getResourceID(3, "string");
                progressDialog.setMessage(getContext().getString(id));
            }

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            // config의 dialogPosition에 따라 gravity를 설정
            int dialogPosition = resourceManager.getConfig().getApplicationConfig().getDialogPosition();
            // Sets the dialog's vertical offset from the centered position, according to config.
            // Top moves it up by a third of the screen height and bottom moves it down by a
            // quarter; a 1920-pixel-high display gives -640 and 480. The attributes object is
            // changed in place before show, so the window is added with that offset.
            switch (dialogPosition) {
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP:
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams lpU = progressDialog.getWindow().getAttributes();
                    int offsetU = -(getResources().getDisplayMetrics().heightPixels / 3);
                    lpU.y = offsetU;
                    break;
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM:
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams lpL = progressDialog.getWindow().getAttributes();
                    int offsetL = getResources().getDisplayMetrics().heightPixels / 4;
                    lpL.y = offsetL;
                    break;
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_CENTER:
                default:
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    break;
            }
            progressDialog.show();
        }

        /**
         * Applies the drawable the same way as SplashView: background for values containing .xml,
         * image source otherwise, then starts any animation on a posted runnable.
         */
        protected void splash_setup_internal() {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if ((portraitImageId > 0)) {
                    if (getContext().getResources().getString(portraitImageId).lastIndexOf(".xml") <= 0) {
                        backgroundView.setImageResource(portraitImageId);
                    } else {
                        backgroundView.setBackgroundResource(portraitImageId);
                    }
                }
            } else {
                if ((landscapeImageId > 0)) {
                    if (getContext().getResources().getString(landscapeImageId).lastIndexOf(".xml") <= 0) {
                        backgroundView.setImageResource(landscapeImageId);
                    } else {
                        backgroundView.setBackgroundResource(landscapeImageId);
                    }
                }
            }

            backgroundView.setAdjustViewBounds(false);
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

            AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    // Start the animation (looped playback by default).
                    if (frameAnimation != null)
                        frameAnimation.start();
                }
            });
        }
    }

    /**
     * Replaces any current splash with a new one of the configured style; unknown styles fall back
     * to SplashView. It is added last at full size, so it covers the main view and earlier
     * children.
     */
    public void showSplash() {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();

        if (splashView != null) {
            closeSplash();
        }

        switch (resourceManager.getConfig().getApplicationConfig().getStyle()) {
            case TalrifenConfig.APPLICATION_STYLE_DEFAULT:
                splashView = new SplashView(getContext());
                break;
            case TalrifenConfig.APPLICATION_STYLE_OLD:
                splashView = new OldSplashView(getContext());
                break;
            default:
                splashView = new SplashView(getContext());
                break;
        }

        addView(splashView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ends the splash, fades it out and clears the field at once, so repeated calls do nothing. If
     * the fade animation cannot be loaded, the view is removed directly.
     */
    public void closeSplash() {
        if (splashView == null) {
            return;
        }
        ((SplashHandler) splashView).splashEnd();

        Animation fadeOut = null;
        try {
            fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        } catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG, "resource not found.", e);
        }
        if (fadeOut != null) {
            // Captured in a final local because the field is cleared before the animation starts.
            // Removal happens at animation start, but a ViewGroup keeps drawing a removed child
            // until its running animation ends, so the fade still shows.
            final View removedView = splashView;
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    removeView(removedView);
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                }
            });
            splashView.startAnimation(fadeOut);
        } else {
            removeView(splashView);
        }

        splashView = null;
    }

    /**
     * Runs on the UI thread and does nothing when no splash is showing.
     */
    private void showLoadingDialog_(final String message) {
        if(splashView != null) {
            ((SplashHandler)splashView).splashMessage(message);
        }
    }

    /**
     * Posts to the UI thread because the splash views must be changed there.
     */
    public void showLoadingDialog(final String message) {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog_(message);
            }
        });
    }

    private void dismissLoadingDialog_() {
        closeSplash();
    }

    /**
     * Posts closeSplash to the UI thread with a delay argument of 800 instead of closing at once.
     */
    public void dismissLoadingDialog() {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog_();
            }
        }, 800);
    }

    private void showLoadingMessage_(String message) {
        if(splashView != null) {
            ((SplashHandler)splashView).splashMessage(message);
        }
    }

    /**
     * Follows the same path as showLoadingDialog: forwards to the current splash's splashMessage
     * on the UI thread.
     */
    public void setLoadingMessage(final String message) {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingMessage_(message);
            }
        });
    }

    private void showMessage_(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
    /**
     * Shows a long Toast, using runOnUiThread rather than the post that the loading methods use.
     */
    public void showMessage(final String message) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage_(message);
            }
        });
    }

    /**
     * Shows an alert through the AlertManager singleton when one exists.
     */
    private void alert(String title, String message) {
        AlertManager currentAlertManager = AlertManager.getInstance();
        if (null != currentAlertManager) {
            currentAlertManager.alert(getContext(), title, message);
        }
    }

    /**
     * Returns false when no AlertManager exists; otherwise returns the manager's confirm result.
     */
    private boolean confirm(String title, String message, String option) {
        return null != AlertManager.getInstance() && AlertManager.getInstance().confirm(getContext(), title, message, option);
    }
}
