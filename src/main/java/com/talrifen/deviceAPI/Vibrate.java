package com.talrifen.deviceAPI;

import android.content.Context;
import android.os.Vibrator;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Vibrate extends TalrifenPlugin
{
	private static final String LOG_TAG = "Vibrator";
	private static android.os.Vibrator vibrator;
	
	public Vibrate(String strServiceID)
	{
		super(strServiceID);
    }
  
	private void executeVibrate( JSONObject paramObject)
	{
		Log.d(LOG_TAG, "execute paramObject:" + paramObject.toString());
		try 
		{
			String method = paramObject.getString("method");
			if(method.equals("play")){
				String turn = "";
				String delay ="";
				try{
					JSONObject pramsObject = paramObject.getJSONObject("params");
					turn = pramsObject.getString("turn");
					delay = pramsObject.getString("delay");
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				// If params fail to parse, play receives empty strings, not null.
				play(turn, delay);
		     }
			else if(method.equals("stop"))
			{
				stop();
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	
	}

	@Override
	public void init(JSONObject paramObject) 
	{
		
	}
	
	@Override
	public void execute(String serviceName, JSONObject paramObject) 
	{
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
        permissionManager.setClazz(this.getClass());
        if ( !permissionManager.hasPermissions())
        {
            permissionManager.permissionrunUiThread();
            return;
        }
        
        executeVibrate( paramObject );
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject)
    {
        executeVibrate(paramObject);
    }
	
	private void play(String turn, String delay)
	{
		Log.d(LOG_TAG, "play turn:" + turn + " delay :" );
		play_native(turn, delay);
	}
	
	/**
	 * Repeats the comma list strVibrateTime nTurnNumber times and plays it as alternating
	 * wait/vibrate durations. E.g. turn "2", delay "0,500" gives [0,500,0,500].
	 */
	public void play_native(String strTurnNumber, String strVibrateTime)
	{
		vibrator = (android.os.Vibrator)getManager().getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// "_onplay" is sent before any validation, even when nothing vibrates.
		Native.SendDeviceEvent(getObjectId(), "_onplay", "{}");
		//delay - turn_num 횟수 만큼 진동 반복

		if (strTurnNumber == null || strVibrateTime == null)
		{
			return;
		}
		// A non-numeric turn keeps 1.
		int nTurnNumber = 1;
		try 
		{
			nTurnNumber = Integer.valueOf(strTurnNumber.trim());
		}
		catch (NumberFormatException e) 
		{
			
		}

		StringBuilder sb = new StringBuilder(strVibrateTime);

		// A turn of 1 or less adds no copies, so zero or negative still plays the list once.
		for (int i = 0; i < nTurnNumber - 1; i++)
		{
			sb.append(",");
			sb.append(strVibrateTime);
		}

		String[] pattern = sb.toString().split(",");

		int length = pattern.length;
		long[] outputPattern =  new long[length];

		for (int i = 0; i < length; i++)
		{
			String number = pattern[i];
			// An unparsable entry becomes 0 ms; an empty delay gives [0].
			outputPattern[i] = 0;
			try 
			{
				outputPattern[i] = Long.valueOf(number.trim());
			}
			catch (NumberFormatException e) 
			{
				
			}
		}	
		// A positive turn plays once (repeat -1); zero or less loops from index 0 until stop.
		if (nTurnNumber > 0)
		{
			vibrator.vibrate(outputPattern,-1); 
		}
		else // infinite
		{
			vibrator.vibrate(outputPattern,0); 
		}
	}
	
	public void stop()
	{
		// Before any play the vibrator is null, and only "_onstop" is sent.
		if(vibrator != null)
		{
			vibrator.cancel();
		}
		Native.SendDeviceEvent(getObjectId(), "_onstop", "{}");
	}
	
	@Override
    public void release(JSONObject paramObject) 
	{
		
	}
}
