/*
 * Converts density-independent units to pixels using the metrics of the display an Activity is
 * shown on. Every method casts its Context to Activity, so any other context throws
 * ClassCastException.
 */
package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class AndroidDisplayUtils {
	private AndroidDisplayUtils() {
	}

	public static final float dipToPixcelFloat(Context context, float dip) {
		float density = getDisplayMetrics(context).density;
		return dip *density;
	}
	
	/**
	 * Rounds the scaled value, so 3 dip at density 1.5 gives 4.5 and then 5.
	 */
	public static final int dipToPixel(Context context, int dip) {
		return Math.round(dipToPixcelFloat(context, dip));
	}

	public static final DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dpiInfo = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dpiInfo);
		
		return dpiInfo;
	}

	public static synchronized float getScaledDensity(Context context) {
		return getDisplayMetrics(context).scaledDensity;
	}

}
