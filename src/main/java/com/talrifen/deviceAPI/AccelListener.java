/*
 * Reads the device accelerometer for a plugin and sends low-pass-filtered readings to native code
 * as "_onrecvsuccess" events. Invalid parameters produce "_onrecverror" events with codes 5000 or
 * 5001. execute handles three commands: a one-shot read, a watch throttled by an interval, and a
 * stop. init must run before any reading arrives, because it allocates the gravity array the
 * listener writes into. Both the one-shot and the watch modes register the same listener and share
 * lastUpdate and m_lSetTime, and a one-shot read unregisters the listener after its first send.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelListener extends TalrifenPlugin {
	
	private static final String LOG_TAG = "AccelListener";
	
	/**
	 * Fetched in start, so stop does nothing until a read or watch has begun.
	 */
	private SensorManager sensorManager;
	/**
	 * -1 means the next reading is sent regardless of the interval.
	 */
	private long lastUpdate = -1;
	/**
	 * Minimum gap in milliseconds between two sent readings.
	 */
	private long m_lSetTime = 0;
	/**
	 * Static, so it is shared by every instance. It is reported as "accuracy" in each reading.
	 */
	private static int m_nSetAccuracy;
	/**
	 * One-shot flag: when set, the listener stops after the next reading it sends.
	 */
	private boolean m_bState;
	/**
	 * Set while a continuous watch is registered.
	 */
	private boolean m_bWatching;
	public JSONObject acceleration;
	public float []gravity;
	
	public AccelListener(String id) {
		super(id);
	}
	
	@Override
	public void onPermissionGranted(JSONObject obj) {
	}

	@Override
	public void init(JSONObject params) {
		gravity = new float[3];
		acceleration = new JSONObject();
	}

	@Override
	public void execute(String command, JSONObject joParam) {
		// Values arrive as strings under "params" and are parsed with Integer.valueOf, so a
		// non-numeric value throws NumberFormatException out of execute.
		if (command.equals("getCurrentAcceleration")) {
			String Accuracy = "";

			try {
				JSONObject jo = joParam.getJSONObject("params");
				Accuracy = jo.getString("Accuracy");
			} catch (JSONException e) {
				Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
				return;
			}

			getCurrent(Integer.valueOf(Accuracy));

		} else if (command.equals("watchStart")) {
			String IntervalTime = "";
			String Accuracy = "";

			try {
				JSONObject jo = joParam.getJSONObject("params");
				IntervalTime = jo.getString("IntervalTime");
				Accuracy = jo.getString("Accuracy");
				
			} catch (JSONException e) {
				Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
				return;
			}

			start(Integer.valueOf(IntervalTime), Integer.valueOf(Accuracy));

		} else if (command.equals("watchStop")) {
			stop();
		}
	}

	@Override
	public void release(JSONObject joParams) {
		stop();
	}
	
	/**
	 * The interval is validated before the accuracy, and each failure sends its own error event.
	 * Accuracy 0 to 3 maps to the FASTEST, GAME, UI and NORMAL sensor delays.
	 */
	private void start(int nIntevalTime, int nAccuracy) {		
		if (!timeCheck(nIntevalTime)) {
			return;
		}
		boolean bAccuracyCheck = accuracyCheck(nAccuracy);
		
		if (bAccuracyCheck) {
			m_nSetAccuracy = nAccuracy;
			// For a one-shot read, m_bState is already true, so the watching flag stays false.
			m_bWatching = !m_bState;
			sensorManager = (SensorManager) getManager().getActivity().getSystemService(Context.SENSOR_SERVICE);
			
			switch (nAccuracy) {
			case 0:
				sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);			
				break;

			case 1:
				sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
				break;
				
			case 2:
				sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
				break;
				
			case 3:
				sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				break;
			}
		}
	}

	/**
	 * One-shot read with a 1000 ms interval. The flag is set with the registration, so the first
	 * reading that is sent also stops the listener. While a watch runs, its next reading is sent
	 * at once instead.
	 */
	private void getCurrent(int nAccuracy) {
		// While a watch runs, clearing lastUpdate makes the watch's next reading go out at once,
		// without a second registration.
		if (m_bWatching) {
			lastUpdate = -1;
			return;
		}
		if (!accuracyCheck(nAccuracy)) {
			return;
		}
		m_bState = true;
		start(1000, nAccuracy);
	}
	
	/**
	 * The gravity filter restarts from zero, so the first readings after a restart are damped
	 * again.
	 */
	private void stop() {
		// AccelListener stop
		if (mListener != null && sensorManager != null) {
			sensorManager.unregisterListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			gravity = new float[3];
			m_bWatching = false;
		}
	}
	
	private boolean timeCheck(int nTime) {
		boolean bRet = true;
		
		if (nTime > 518400000) {
			errorSend("5000", "Interver Time Value Error");
			bRet = false;
		} else {
			m_lSetTime = nTime;
		}
		
		return bRet;
	}
	
	/**
	 * On success it also stores the accuracy as a side effect, before start stores it again.
	 */
	private boolean accuracyCheck(int nAccuracy) {
		boolean bRet = true;
		
		if (nAccuracy < 0 || nAccuracy > 3) {
			errorSend("5001", "Accuracy Value Error");
			bRet = false;
		} else {
			m_nSetAccuracy = nAccuracy;
		}
		
		return bRet;
	}
	
	private void errorSend(String strCode, String strMsg) {
		JSONObject joBuffer = new JSONObject();
		
		try {
			joBuffer.putOpt("errorcode", strCode);
			joBuffer.putOpt("errormsg", strMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Native.SendDeviceEvent(getObjectId(), "_onrecverror", joBuffer.toString());
	}
	
	private final SensorEventListener mListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			Sensor mySensor = event.sensor;
			
			// Only the accelerometer is registered, so this test filters nothing in practice.
			if (mySensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
				long curTime = System.currentTimeMillis();
				
				// With a 1000 ms interval and the last send at 5000, a reading at 5800 is dropped
				// and one at 6001 is sent. The comparison is strict, so a reading exactly at 6000
				// is dropped.
				if(lastUpdate == -1 || (curTime - lastUpdate) > m_lSetTime) {
					lastUpdate = curTime;
					
					JSONObject jobject = new JSONObject();
					try {
						String[] strFloat = new String[3];
						 // With alpha 0.8 and gravity starting at zero, a steady x of 9.8 gives
						 // 1.96 on the first reading and 3.528 on the second, so early values lag
						 // the real force.
						 float alpha = (float) 0.8;
						 // Isolate the force of gravity with the low-pass filter.
						 gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
						 gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
						 gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
						 // The format is left-justified, width 10, four decimals, so values carry
						 // trailing spaces, for example "1.9600    ". It also follows the default
						 // locale's decimal separator.
						 strFloat[0] = String.format("%-10.4f", gravity[0]);
						 strFloat[1] = String.format("%-10.4f", gravity[1]);
						 strFloat[2] = String.format("%-10.4f", gravity[2]);

						 jobject.put("xpos", strFloat[0]);
						 jobject.put("ypos", strFloat[1]);
						 jobject.put("zpos", strFloat[2]);
						 jobject.put("timestamp", System.currentTimeMillis());
						 jobject.put("accuracy", m_nSetAccuracy);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					 
					Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess", jobject.toString());
					 
					
					
					// A one-shot read unregisters the listener after this first send and clears
					// the flag for the next request.
					if (m_bState == true) {
						stop();
						m_bState = false;
					}
					
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		
    };
	
}
