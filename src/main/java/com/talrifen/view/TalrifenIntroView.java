package com.talrifen.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class TalrifenIntroView extends ImageView implements ComponentCallbacks
{
	/**
	 * Created with the first context passed in, and again after destroy; otherwise later contexts are ignored.
	 */
	private static TalrifenIntroView sInstance;				

	private int ID_START_BG_IMG_P = 0;				//resource id for Intro Image on portrait mode
	private int ID_START_BG_IMG_L = 0; 				//resource id for Intro Image on landscape mode

	private Context mAppContext;  
	private boolean mDestroyed;

	/**
	 * Constructor
	 * @param context	Context
	 */
	public TalrifenIntroView(Context context) 
	{			
		super(context);

		mAppContext = context;

		// getIdentifier returns 0 when no drawable of that name exists.
		ID_START_BG_IMG_P 	= getResources().getIdentifier("splashimage_phone_portrait", "drawable", mAppContext.getPackageName());
		ID_START_BG_IMG_L 	= getResources().getIdentifier("splashimage_phone_landscape", "drawable", mAppContext.getPackageName());
	}

	public static TalrifenIntroView getInstance(Context context)
	{
		if (sInstance == null) {
			sInstance = new TalrifenIntroView(context);
		}

		return sInstance;
	}

	public void destroy() 
	{
		// Set first so that configuration changes arriving afterwards leave the image alone.
		mDestroyed = true;
		if (sInstance == this) {
			sInstance = null;
		}
		// The context must be an Activity whose layout holds a TalrifenLayout with id
		// talrifen_layout. Both show and destroy look it up.
		int nViewId = getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());

		((TalrifenLayout)(((Activity)mAppContext).findViewById(nViewId) )).removeView(this);
		this.setImageDrawable(null);

		// This is the same API 14 check as in show, so the callbacks are unregistered exactly when
		// they were registered.
		if (Build.VERSION.SDK_INT >= 14) {
			mAppContext.unregisterComponentCallbacks(this);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		setResource();
	}

	@Override
	public void onLowMemory() 
	{
	}

	public void setResource() 
	{
		if (mDestroyed) {
			return;
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//PORTRAIT

			this.setImageResource(ID_START_BG_IMG_P);
		} else {//LANDSCAPE
			this.setImageResource(ID_START_BG_IMG_L);
		}
	}

	public void show() 
	{
		setResource();

		this.setAdjustViewBounds(false);
		this.setScaleType(ScaleType.FIT_XY);

		int nViewId = getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());
		((TalrifenLayout)(((Activity)mAppContext).findViewById(nViewId) )).addView(this);

		if (Build.VERSION.SDK_INT >= 14) {
			mAppContext.registerComponentCallbacks(this);
		}

	}

}
