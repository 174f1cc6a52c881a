/*
 * Holds process-wide session state for the app: the signed-in engineer and partner identifiers,
 * the current reception and go-order numbers, the last known location, the GPS update interval,
 * the push token and a lazily created alert sound player. Other components reach it by casting the
 * application context to this class, change it through the setters, and call setLogout to return
 * the session fields to their empty defaults. onCreate sets the static DEBUG flag from the app's
 * debuggable state before starting foreground tracking.
 */
package com.obtalor.ers.pentaone;

import android.app.Application;
import android.content.res.Configuration;
import android.location.Location;
import android.media.MediaPlayer;

import com.obtalor.ers.pentaone.utils.CommonUtil;
import com.obtalor.ers.pentaone.utils.Foreground;
import com.obtalor.ers.pentaone.utils.LogUtil;

public class BaseApplication extends Application {
	private static final String TAG = BaseApplication.class.getName();
	/**
	 * Static and overwritten in onCreate, so it reads false until the application has been
	 * created.
	 */
	public static boolean DEBUG = false;
	public static String TMAP_API_KEY = "YOUR_TMAP_API_KEY";
	public static boolean isProd = true;

	/**
	 * MainActivity uses this to build the bootstrap address, and it is the first entry in
	 * MainActivity's list of accepted servers.
	 */
	public static String serverUrl = "https://mobile.example/";

	private String engineerCode = "";
	private String engineerName = "";
	private String partnerCode = "";
	private String partnerName = "";

	private boolean goReady = false;

	private String nowReceptionNumber = "";
	private String nowGoOrderNumber = "";

	/**
	 * Milliseconds. IntroActivity replaces it with the server's cycle in seconds times 1000, but
	 * only when that cycle is positive, so otherwise 30 seconds stays in force.
	 */
	private int gpsUpdatedTimeDefault = 30000;
	private Location beforeLocation = null;

	private String userToken = "";
	private String devUrl = "http://203.0.113.22:8085/";
	private String cloudDevUrl = "http://mobile-dev.example/";
	private String cloudProdUrl = "https://mobile.example/";
	MediaPlayer mp = null;

	public Location getBeforeLocation() {
		return this.beforeLocation;
	}

	public String getCloudDevUrl() {
		return this.cloudDevUrl;
	}

	public String getCloudProdUrl() {
		return this.cloudProdUrl;
	}

	public String getDevUrl() {
		return this.devUrl;
	}

	public String getEngineerCode() {
		return this.engineerCode;
	}

	public String getEngineerName() {
		return this.engineerName;
	}

	public int getGpsUpdatedTimeDefault() {
		return this.gpsUpdatedTimeDefault;
	}

	/**
	 * Builds the player from the raw push sound on first use and returns that same instance
	 * afterwards. MediaPlayer.create returns null when it fails, so the next call tries again, and
	 * callers must check for null before starting it.
	 */
	public MediaPlayer getMp() {
		if (mp == null) {
			mp = MediaPlayer.create(this.getApplicationContext(), R.raw.ers_push_new);
		}
		return mp;
	}

	public String getNowGoOrderNumber() {
		return this.nowGoOrderNumber;
	}

	public String getNowReceptionNumber() {
		return this.nowReceptionNumber;
	}

	public String getPartnerCode() {
		return this.partnerCode;
	}

	public String getPartnerName() {
		return this.partnerName;
	}

	public String getUserToken() {
		return this.userToken;
	}

	public boolean isGoReady() {
		return this.goReady;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 디버깅 인지 아닌지 평가
		DEBUG = CommonUtil.isDebuggable(this.getApplicationContext());

		// Runs once per process, because the Application's onCreate runs before any activity or
		// receiver of the app.
		Foreground.init(this);
	}

	@Override
	public void onLowMemory() {
		LogUtil.d(TAG, "###onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		LogUtil.d(TAG, "###onTerminate");
		super.onTerminate();

	}

	public void setBeforeLocation(Location beforeLocation) {
		this.beforeLocation = beforeLocation;
	}

	public void setCloudDevUrl(String cloudDevUrl) {
		this.cloudDevUrl = cloudDevUrl;
	}

	public void setCloudProdUrl(String cloudProdUrl) {
		this.cloudProdUrl = cloudProdUrl;
	}

	public void setDevUrl(String devUrl) {
		this.devUrl = devUrl;
	}

	public void setEngineerCode(String code) {
		this.engineerCode = code;
	}

	public void setEngineerName(String name) {
		this.engineerName = name;
	}

	public void setGoReady(boolean ready) {
		this.goReady = ready;
	}

	public void setGpsUpdatedTimeDefault(int gpsUpdatedTimeDefault) {
		this.gpsUpdatedTimeDefault = gpsUpdatedTimeDefault;
	}

	/**
	 * Clears only the session fields. The user token, the server addresses, the GPS interval and
	 * the media player are left as they are, so they survive a logout.
	 */
	public void setLogout() {
		this.beforeLocation = null;
		this.engineerCode = "";
		this.engineerName = "";
		this.partnerCode = "";
		this.partnerName = "";
		this.goReady = false;
		this.nowReceptionNumber = "";
		this.nowGoOrderNumber = "";
	}

	public void setMp(MediaPlayer mp) {
		this.mp = mp;
	}

	public void setNowGoOrderNumber(String nowGoOrderNumber) {
		this.nowGoOrderNumber = nowGoOrderNumber;
	}

	public void setNowReceptionNumber(String nowReceptionNumber) {
		this.nowReceptionNumber = nowReceptionNumber;
	}

	public void setPartnerCode(String parterCode) {
		this.partnerCode = parterCode;
	}

	public void setPartnerName(String parterName) {
		this.partnerName = parterName;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
}
