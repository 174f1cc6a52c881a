/*
 * Builds a vertical ScrollView and a HorizontalScrollView around a TalrifenView. Each one wraps a
 * LinearLayout holding one blank child view sized to the visible screen. The constructor measures
 * the screen first, then builds the vertical container and then the horizontal one. The horizontal
 * scroller's touch listener forwards every event to the main view and to the vertical scroller.
 * While mUserScalable is set, each blank child recomputes its margins when it draws, using the
 * zoom, initial scale and offset values that callers supply through the setters.
 */
package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talrifen.view.TalrifenView;

public class TalrifenApplicationScroll
{

    private static final String LOG_TAG = "TalrifenScroll";
    /**
     * Replaced on every createInstance call, and getInstance returns null until the first one.
     */
    private static TalrifenApplicationScroll INSTANCE;
    /**
     * Static, so it keeps the last Context passed to any constructor; getScreenSize casts it to
     * Activity.
     */
    private static Context context = null;
    private ScrollView mVscroll = null; // 세로 스크롤 뷰
    private HorizontalScrollView mHscroll = null; // 가로 스크롤 뷰
    private TalrifenView mainview;
    private InternalVerticalView ivv = null;
    private InternalHorizonView ihv = null;
    private LinearLayout.LayoutParams llLp = null;
    private LinearLayout hsll = null;
    private LinearLayout vsll = null;
    /**
     * Read in each blank child's onDraw, and while it is false the children keep the margins they
     * were built with.
     */
    private boolean mUserScalable = false;
    /**
     * mCurZoom over mInitScale gives the uiScale ratio that updateHScroll and updateVScroll use
     * for their margins.
     */
    private double mInitScale = 0, mMinScale = 0, mMaxScale = 0, mCurZoom = 1;
    // 가상 스크롤바의 정보를 계산.
    private double mRealOffsetX = 0, mRealOffsetY = 0;
    private boolean isCurZoom = false;

    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Attached only to mHscroll, so the main view and the vertical scroller also receive each
     * event the horizontal scroller gets.
     */
    View.OnTouchListener mHscrollTouchListener = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            mainview.onTouchEvent(event);
            mVscroll.onTouchEvent(event);

            // setScrollBarFadeDuration exists only from API level 16 on, which is why the version
            // is checked first.
            if (Build.VERSION.SDK_INT >= 16)
            {
                mHscroll.setScrollBarFadeDuration(1);
            }

            // Returning false leaves the event unconsumed, so mHscroll still performs its own
            // scrolling.
            return false;
        }
    };
    View.OnTouchListener mVscrollTouchListener = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            android.util.Log.e(LOG_TAG, "mVscrollTouchListener onTouch");
            return false;
        }
    };
    private static final boolean localLOG = false;

    /**
     * context must be an Activity and mainview must be non-null, because getScreenSize casts the
     * first and queries the second.
     */
    public TalrifenApplicationScroll(Context ctt, TalrifenView mainview)
    {
        context = ctt;
        this.mainview = mainview;
        // Runs before the init calls because they size their layouts from screenWidth and
        // screenHeight. The vertical scroller is built first, so mVscroll exists before the
        // horizontal listener can forward to it.
        getScreenSize();

        initVerticalScroll();
        initHorizontalScroll();
    }

    public void setScrollOffset(double offsetX, double offsetY, double zoom)
    {
    }

    /**
     * Rebuilds ihv at screen size and overwrites the shared llLp field, which InternalVerticalView
     * also reassigns.
     */
    private void InternalHorizonView()
    {
        ihv = new InternalHorizonView(context);
        llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        ihv.setLayoutParams(llLp);
    }

    private void InternalVerticalView()
    {
        ivv = new InternalVerticalView(context);
        llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        ivv.setLayoutParams(llLp);
    }

    /**
     * Each call builds a fresh instance with new scroll views and makes it the shared one.
     */
    public static synchronized TalrifenApplicationScroll createInstance(Context ctt, TalrifenView view)
    {
        INSTANCE = new TalrifenApplicationScroll(ctt, view);
        return INSTANCE;
    }

    public static synchronized TalrifenApplicationScroll getInstance()
    {
        return INSTANCE;
    }

    /**
     * For example, on API 11 or later a frame top of 75, a frame bottom of 1920 and a content top
     * of 200 give titleBarHeight 125 and screenHeight 1920 - 75 - 125 = 1720.
     */
    private void getScreenSize()
    {
        Rect rectgle = new Rect();
        mainview.getWindowVisibleDisplayFrame(rectgle);

        int top = rectgle.top;
        int contentViewTop = ((Activity) context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - top;

        screenWidth = rectgle.right - rectgle.left;
        // Below API 11 the frame top is subtracted a second time, so the same numbers give 1645.
        if (Build.VERSION.SDK_INT < 11)
        {
            screenHeight = rectgle.bottom - rectgle.top - titleBarHeight - top;
        } else
        {
            screenHeight = rectgle.bottom - rectgle.top - titleBarHeight;
        }

    }

    private void initHorizontalScroll()
    {
        mHscroll = new HorizontalScrollView(context);
        FrameLayout.LayoutParams flm = new FrameLayout.LayoutParams(screenWidth, screenHeight);

        hsll = new LinearLayout(context);
        hsll.setLayoutParams(flm);

        mHscroll.addView(hsll);
        mHscroll.setHorizontalScrollBarEnabled(true);
        mHscroll.setScrollbarFadingEnabled(false);
        mHscroll.setSmoothScrollingEnabled(true);
        // Must create ihv before the null check below, which adds it to hsll.
        InternalHorizonView();

        if (ihv != null)
        {
            hsll.addView(ihv);
        }

        mHscroll.setOnTouchListener(mHscrollTouchListener);
        mHscroll.setFocusable(false);
    }

    private void initVerticalScroll()
    {
        mVscroll = new ScrollView(context);
        FrameLayout.LayoutParams flm = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        vsll = new LinearLayout(context);
        vsll.setLayoutParams(flm);
        mVscroll.addView(vsll);
        mVscroll.setVerticalScrollBarEnabled(true);
        mVscroll.setScrollbarFadingEnabled(false);
        mVscroll.setSmoothScrollingEnabled(true);
        mVscroll.setFocusable(false);

        InternalVerticalView();
        android.util.Log.i("TalrifenScroll", "initVerticalScroll mUserScalable : " + mUserScalable);
        if (ivv != null)
        {
            vsll.addView(ivv);
        }
    }

    private void updateHScroll()
    {

        LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        // For example, mInitScale 1 and mCurZoom 2 give scale 100 and uiScale 2. With mRealOffsetX
        // 100 and screenWidth 1080, that makes the left margin 50 and the right margin 540. If
        // mInitScale is still 0, uiScale is infinite for a positive zoom, and each margin becomes
        // the whole offset or screen dimension.
        double scale = mInitScale * 100;
        double uiScale = mCurZoom * 100 / scale;

        // Left and top margins keep the part of each offset that remains after dividing by
        // uiScale; right and bottom margins do the same with the screen size.
        llLp.setMargins((int) (mRealOffsetX - (mRealOffsetX / uiScale)),
                (int) (mRealOffsetY - (mRealOffsetY / uiScale)),
                (int) (screenWidth - (screenWidth / uiScale)),
                (int) (screenHeight - (screenHeight / uiScale)));
        // Called from onDraw, so the params are replaced on every redraw while mUserScalable is
        // true.
        hsll.updateViewLayout(ihv, llLp);
    }

    private void updateVScroll()
    {
        // Same formula as updateHScroll, applied to ivv inside vsll.
        LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        double scale = mInitScale * 100;
        double uiScale = mCurZoom * 100 / scale;

        llLp.setMargins((int) (mRealOffsetX - (mRealOffsetX / uiScale)),
                (int) (mRealOffsetY - (mRealOffsetY / uiScale)),
                (int) (screenWidth - (screenWidth / uiScale)),
                (int) (screenHeight - (screenHeight / uiScale)));
        vsll.updateViewLayout(ivv, llLp);
    }

    public double getmCurZoom()
    {
        return mCurZoom;
    }

    public HorizontalScrollView getmHscroll()
    {
        return mHscroll;
    }

    public double getmInitScale()
    {
        return mInitScale;
    }

    public double getmMaxScale()
    {
        return mMaxScale;
    }

    public double getmMinScale()
    {
        return mMinScale;
    }

    public double getmRealOffsetX()
    {
        return mRealOffsetX;
    }

    public double getmRealOffsetY()
    {
        return mRealOffsetY;
    }

    public ScrollView getmVscroll()
    {
        return mVscroll;
    }

    public boolean isCurZoom()
    {
        return isCurZoom;
    }

    public boolean ismUserScalable()
    {
        return mUserScalable;
    }

    public void setCurZoom(boolean isCurZoom)
    {
        this.isCurZoom = isCurZoom;
    }

    /**
     * Takes effect on the blank children's next redraw, and only while mUserScalable is true.
     */
    public void setmCurZoom(double mCurZoom)
    {
        this.mCurZoom = mCurZoom;
    }

    /**
     * Only swaps the field, so the new view gets no child and no touch listener here.
     */
    public void setmHscroll(HorizontalScrollView mHscroll)
    {
        this.mHscroll = mHscroll;
    }

    public void setmInitScale(double mInitScale)
    {
        this.mInitScale = mInitScale;
    }

    public void setmMaxScale(double mMaxScale)
    {
        this.mMaxScale = mMaxScale;
    }

    public void setmMinScale(double mMinScale)
    {
        this.mMinScale = mMinScale;
    }

    public void setmRealOffsetX(double mRealOffsetX)
    {
        this.mRealOffsetX = mRealOffsetX;
    }

    public void setmRealOffsetY(double mRealOffsetY)
    {
        this.mRealOffsetY = mRealOffsetY;
    }

    public void setmUserScalable(boolean mUserScalable)
    {
        this.mUserScalable = mUserScalable;
    }

    public void setmVscroll(ScrollView mVscroll)
    {
        this.mVscroll = mVscroll;
    }

    /**
     * Draws nothing of its own; its layout params are the only thing updateHScroll changes.
     */
    private class InternalHorizonView extends View
    {
        String LOG_TAG = "InternalView";

        public InternalHorizonView(Context context)
        {
            super(context);
        }

        /**
         * Returning false lets touches fall through to the enclosing containers.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return false;
        }

        /**
         * Margins are recomputed before the default draw, but only while mUserScalable is true.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            if (mUserScalable)
            {
                updateHScroll();
            }
            super.onDraw(canvas);

        }
    }

    /**
     * Vertical counterpart of InternalHorizonView, placed in vsll and re-laid out by
     * updateVScroll.
     */
    private class InternalVerticalView extends View
    {

        String LOG_TAG = "InternalVerticalView";

        public InternalVerticalView(Context context)
        {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            if (mUserScalable)
            {
                updateVScroll();
            }
            super.onDraw(canvas);
        }
    }
}
