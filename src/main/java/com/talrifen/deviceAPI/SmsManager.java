package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin entry point that dispatches script calls to one shared SmsHandler.
 */
public class SmsManager extends TalrifenPlugin
{
    private static final String LOG_TAG = "SmsManager";
    /**
     * Static, so every SmsManager shares it, and the last init replaces it.
     */
    private static SmsHandler smsHandler = null;
    private String m_strModelNumber = "";
    private SmsHandler m_registeredHandler = null;

    public SmsManager(String serviceId)
    {
        super(serviceId);
    }
    
    /**
     * An unknown method is ignored. A missing "method" or params key logs and returns without
     * sending an error event.
     */
    private void executeMessage( JSONObject paramObject )
    {
        try
        {
            String strMethod = paramObject.getString("method");
            if (strMethod.equals("recvStart"))
            {
                smsHandler.recvStart();
            }
            else if (strMethod.equals("recvStop"))
            {
                smsHandler.recvStop();
            }
            else if (strMethod.equals("readMessageList"))
            {
                smsHandler.smsList();
            }
            else if (strMethod.equals("sendMessage"))
            {
                JSONObject pramsObject = paramObject.getJSONObject("params");
                String strPhoneNum = pramsObject.getString("number");
                String strMessage = pramsObject.getString("msg");
                smsHandler.sendSMS(strPhoneNum, strMessage);
            }
            else if (strMethod.equals("deleteMessage"))
            {
                JSONObject pramsObject = paramObject.getJSONObject("params");
                int nId = pramsObject.getInt("id");
                smsHandler.smsDelete(nId);
            }
        }
        catch (JSONException je)
        {
            Log.e(LOG_TAG, "param parsing error [" + je.toString() + "]");
            return;
        }
    }

    private boolean isSupportDevice()
    {
        // Prefix match on Build.MODEL, so "SM-T" excludes every model starting with it.
        List<String> arrNonSupportDevices = Arrays.asList("SHW-M380", "SM-T", "LG-SU760");
        boolean bRet = true;

        for(String strDevice : arrNonSupportDevices)
        {
            if(m_strModelNumber.startsWith(strDevice))
            {
                bRet = false;
                break;
            }
        }

        return bRet;
    }
    private void noSupportDevice(String m_serviceId)
    {
        JSONObject object = new JSONObject();

        try
        {
            object.putOpt("errorcode", "2002");
            object.putOpt("errormsg", "The phone does not support.");
                
        }
        catch(JSONException e)
        {
            Log.e(LOG_TAG, "json param create error [" + e.toString() + "]");
        }
        Native.SendDeviceEvent(m_serviceId, "_onerror", object.toString());
    }
    
    @Override
    public void execute(String method, JSONObject paramObject) 
    {
        // m_strModelNumber is set only in init. Before that it is "", which matches no prefix, so
        // support is assumed. init created smsHandler under the same check.
        if(isSupportDevice() == false)
        {
            noSupportDevice(getObjectId());
            return;
        }
        
        TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
        permissionManager.setClazz(this.getClass());
        if ( !permissionManager.hasPermissions())
        {
            // Requests permissions and returns; onPermissionGranted later runs the same request.
            permissionManager.permissionrunUiThread();
            return;
        }
        executeMessage( paramObject );
    }

    @Override
    public void init(JSONObject paramObject) 
    {
        m_strModelNumber = Build.MODEL;

        if(isSupportDevice())
        {
            smsHandler = new SmsHandler(getObjectId(), getManager().getActivity());
            m_registeredHandler = smsHandler;
            IntentFilter filter = new IntentFilter("android.intent.action.SERVICE_STATE");
            Activity activity = getManager().getActivity();
            activity.registerReceiver(smsHandler.airPlaneModeDetectionReceiver, filter);
        }
    }

    @Override
    public void onPermissionGranted(JSONObject paramObject)
    {
        Log.d(LOG_TAG, "onPermissionGranted()");
        executeMessage(paramObject);
    }

    @Override
    public void release(JSONObject paramObject) 
    {
        if(isSupportDevice())
        {
            // Unregisters under the same condition as init registered, since unregistering a
            // receiver that was never registered throws.
            getManager().getActivity().unregisterReceiver(m_registeredHandler.airPlaneModeDetectionReceiver);
        }
    }
}
