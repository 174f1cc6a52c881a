/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees. Start registers
 * one listener for both sensors, and each event stores a copy of the latest reading of its type.
 * Once both kinds exist, the listener derives the azimuth and saves it. getHeading returns that
 * value, which stays 0 until both sensors have reported, and Stop unregisters the listener.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Compass {
    
    private Context mCtx; 
    public static SensorManager mSensorManager;
    /**
     * Static, so all instances share one heading, and an event from any instance overwrites it.
     */
    private static float m_fHeading = 0;
    
    public Compass (Context ctx) {
        mCtx = ctx; 
    }
    
    
    float[] mGravity = null;
    float[] mGeoMagnetic = null;
    
    /**
     * For example, PI/2 radians gives 90 degrees.
     */
    float RadianDegree(float radian) {
        return radian * 180.0f / (float)Math.PI;
    }
    
    SensorEventListener SensorEventListener  = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
                        
            switch(sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                mGravity = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mGeoMagnetic = event.values.clone();
                break;
            }
            
            // Both readings are needed before the orientation can be computed.
            if ( mGravity == null || mGeoMagnetic == null) return;
            
            float[] R = new float[16];
            float[] I = null;
            float[] Values = new float[3];
            
            
            SensorManager.getRotationMatrix(R, I, mGravity, mGeoMagnetic);
            SensorManager.getOrientation(R, Values);
            m_fHeading = RadianDegree(Values[0]); // azimuth in degrees
            
            // Shifts the -180..180 result into 0..360, so -90 degrees becomes 270.
            if (m_fHeading < 0) m_fHeading += 360;
        }
    };
    
    public void Start(){
        
        mSensorManager = (SensorManager)mCtx.getSystemService(Context.SENSOR_SERVICE);  
        mSensorManager.registerListener(SensorEventListener, mSensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(SensorEventListener, mSensorManager.getDefaultSensor (Sensor.TYPE_MAGNETIC_FIELD ), SensorManager.SENSOR_DELAY_UI);
    }
    
    /**
     * One unregister call removes both sensor registrations. If no instance has called Start, the
     * manager is null and nothing happens.
     */
    public void Stop(){
        
        if(mSensorManager != null){
            mSensorManager.unregisterListener(SensorEventListener);
        }
    }
    
    public float getHeading(){
        return m_fHeading;
    }
}
