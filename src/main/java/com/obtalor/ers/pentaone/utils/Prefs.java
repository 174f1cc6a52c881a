package com.obtalor.ers.pentaone.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by file name. The first argument of each method names the preferences file
 * (for example "CONFIG"). A missing boolean reads as false and a missing string as "".
 */
public class Prefs {

	private final Context context;

	public Prefs(Context context) {
		this.context = context;
	}

	private SharedPreferences get(String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public boolean getBooleanPref(String file, String key) {
		return get(file).getBoolean(key, false);
	}

	public String getStringPref(String file, String key) {
		return get(file).getString(key, "");
	}

	public void setBooleanPref(String file, String key, boolean value) {
		get(file).edit().putBoolean(key, value).apply();
	}

	public void setStringPref(String file, String key, String value) {
		get(file).edit().putString(key, value).apply();
	}
}
