/*
 * Reports the display rotation to the engine as a string code whenever it changes. getInstance
 * lazily creates one listener whose backend is picked by API level: a display-change listener from
 * API 17 on, and an orientation-sensor listener below that. Both backends call updateOrientation,
 * which reads the current rotation, maps it to a code and sends it through Native.SendSystemEvent
 * only when the code differs from the last one sent. startListener must run before any callback,
 * since the backends and updateOrientation read the context it stores.
 */
package com.talrifen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.talrifen.Native;

/**
 * 디바이스의 Orientation을 Engine에 전송하기 위한 클래스.
 */
public class ScreenOrientationListener {
		
	private interface ScreenOrientationListenerBackend {
		public void startListening();
		public void stopListening();
	}
	
	private static ScreenOrientationListener sInstance;
	
	private ScreenOrientationListenerBackend mBackend;
	private Context mAppContext;
	/**
	 * Starting at "-1", which no rotation maps to, makes the first update always count as a change
	 * and be sent.
	 */
	private String mOrientation = "-1";	//-1 : default 

	private ScreenOrientationListener() {

		if(Build.VERSION.SDK_INT >= 17) {
			mBackend = new ScreenOrientationDisplayListener();
		}else {
			mBackend = new ScreenOrientationEventListener();  
		}    		
		
	}
	
	
	/**
	 * 인스턴스 반환 함수.
	 * @return 해당 클래스의 인스턴스를 리턴한다.
	 */
	public static ScreenOrientationListener getInstance() {
		// Created on first call; the constructor needs no context, because the context is supplied
		// later by startListener.
		if(sInstance == null)
			sInstance = new ScreenOrientationListener();
		
		return sInstance;
	}
	
	/**
	 * Screen의 Orientation을 업데이트하고 변경된 사항을 Engine에 전달하는 함수.
	 * 시스템에서 orientation 값이 바뀌면 호출된다.
	 */
	private void updateOrientation() {
		
		String oldOrientation = mOrientation;
		
		WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		
		// Rotations of 0, 90, 180 and 270 degrees map to the codes "0", "3", "1" and "2"; for
		// example, turning to ROTATION_270 stores "2".
		switch (rotation) {
			case Surface.ROTATION_0: 
				mOrientation = "0";
				break;
			case Surface.ROTATION_90:
				mOrientation = "3";
				break;
			case Surface.ROTATION_180:
				mOrientation = "1";
				break;
			case Surface.ROTATION_270:
				mOrientation = "2";
				break;
			default : throw new IllegalStateException("Display.getRotation() shouldn't return that value");
		} 
		
		// Sensor callbacks fire for small angle changes too, so this check keeps repeated
		// identical codes from reaching the engine.
		if(!oldOrientation.equals(mOrientation)){
			Native.SendSystemEvent("_setOrientation", mOrientation);	
		}
			
	}
	
	/**
	 * 해당 클래스의 리스너를 시작하는 함수.
	 * @param context 해당 클래스를 구성할 BackEnd의 Context.
	 */
	public void startListener(Context context) {
		// Only the first context passed is kept; later calls reuse it.
		if (mAppContext == null) {
			mAppContext = context;
		}
		mBackend.startListening();
	}
	
	/**
	 * 해당 클래스의 리스너를 종료하는 함수.
	 * @param context 해당 클래스를 구성할 BackEnd의 Context.
	 */
	public void stopListening(Context context) {
		if (mAppContext == null) {
			mAppContext = context;
		}
		mBackend.stopListening();
	}

	@SuppressLint("NewApi")
	private class ScreenOrientationDisplayListener implements ScreenOrientationListenerBackend,
													  DisplayManager.DisplayListener {
		
		@Override
		public void onDisplayAdded (int displayId) { }

		@Override
		public void onDisplayChanged (int displayId) {
			ScreenOrientationListener.this.updateOrientation();
		}

		@Override
		public void onDisplayRemoved(int displayId) { }

		@Override
		public void startListening() {
			DisplayManager dm = (DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE);
			// A null handler makes the callbacks run on the calling thread's looper.
			dm.registerDisplayListener(this, null);  
		}

		@Override
		public void stopListening() {
			DisplayManager dm = (DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE);
			dm.unregisterDisplayListener(this); 
		}
		
	}

	
	/**
	 * For API level < 17 (JBMR1)
	 */
	private class ScreenOrientationEventListener implements ScreenOrientationListenerBackend {
		
		OrientationEventListener orientationEventListener;

		@Override
		public void startListening() {
			if (orientationEventListener == null) {
				// The listener is created once and kept, so a stop followed by a start reuses the
				// same listener.
				orientationEventListener = new OrientationEventListener(mAppContext, SensorManager.SENSOR_DELAY_NORMAL) {
					@Override
					public void onOrientationChanged(int orientation) {
						ScreenOrientationListener.this.updateOrientation();
					}
				};
			}
			orientationEventListener.enable();
		}
		
		@Override
		public void stopListening() {
			orientationEventListener.disable();
		}
		
	}
}
