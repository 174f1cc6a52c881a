package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.ServiceState;

import com.talrifen.Native;
import com.talrifen.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS operations for one plugin instance. _id, contentResolver and the observer are static, so
 * each new instance overwrites them for all.
 */
public class SmsHandler 
{
    private static final String	LOG_TAG				= "SmsHandler";
    public Activity						_activity;
    private boolean						mReceiverFlag			= false;

    /**
     * The last request is remembered so errorSend can echo it; "-1" means no delete id.
     */
    private String						send_del_id				= "-1";
    private String						sendPhoneNum			= "";
    private String						sendMsg					= "";

    public static ContentResolver contentResolver = null;
    public static SendedMessageObserber sendedMessageObserver = null;
    public static String _id;
    public static int mCountQuery;
    public static boolean mSmsObserverFlag;
    public Cursor mObserverCur;
    public Uri URI = Uri.parse("content://sms/sent");

    public boolean mAirplaneMode = false;

    public SmsHandler(String serviceId, Activity activity)
    {
        mReceiverFlag	= false;

        send_del_id		= "-1";
        sendPhoneNum	= "";
        sendMsg			= "";

        mObserverCur	= null;

        _activity		= null;
        _id = serviceId;
        _activity = activity;
    }

    BroadcastReceiver airPlaneModeDetectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            // Any radio state other than STATE_POWER_OFF clears the flag, so airplane mode is
            // inferred from radio power alone.
            int bundle = intent.getExtras().getInt("state");
            if (bundle == ServiceState.STATE_POWER_OFF) 
            {
                mAirplaneMode = true;
            }
            else
            {
                mAirplaneMode = false;
            }
        }
    };

    BroadcastReceiver SmsReceiverHandler = new BroadcastReceiver()
    {
        // Created once and reused for every broadcast. Each put overwrites the previous value, and
        // a key not set this time keeps its earlier value.
        final JSONObject paramsObj = new JSONObject();
        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            String appPackageName = _activity.getPackageName() + ".";
            if (arg1.getAction().equals(appPackageName + "SMS_RECEIVED"))
            {
                try
                {
                    paramsObj.put("phonenumber", arg1.getStringExtra("phonenumber"));
                    paramsObj.put("message", arg1.getStringExtra("mmsg"));

                    // the last inbox row gives the id of the received message
                    Uri uri = Uri.parse("content://sms/inbox");
                    ContentResolver cr = _activity.getContentResolver();
                    String sort = "_id  ASC";
                    Cursor cur = cr.query(uri, null, null, null, sort);
                    // With ascending order every row overwrites smsid, e.g. ids 3, 7, 12 leave 12.
                    // The whole inbox is read on each broadcast.
                    if(cur.moveToFirst())
                    {
                        do 
                        {
                            String id  = cur.getString(cur.getColumnIndex("_id"));
                            paramsObj.put("smsid", id);
                        }
                        while(cur.moveToNext());
                    }
                    cur.close();
                }
                catch(JSONException je)
                {
                    Log.e(LOG_TAG, "Failed get smsid");
                }

                Log.d(LOG_TAG, "onReceive~~ :: " + paramsObj.toString());

                Native.SendDeviceEvent(_id, "_onrecvmessage", paramsObj.toString());
            }
        }
    };

    public void errorSend(String errorCode, String errorMsg)
    {
        JSONObject object = new JSONObject();

        try
        {
            // Each field is cleared once reported, so one error does not carry into the next.
            // smsid is always present; phonenumber and message appear only when non-empty.
            object.putOpt("smsid", send_del_id); send_del_id = "-1";
            if(sendPhoneNum.length() > 0)
            {
                object.putOpt("phonenumber", sendPhoneNum);
                sendPhoneNum = "";
            }
            if(sendMsg.length() > 0)
            {
                object.putOpt("message", sendMsg);
                sendMsg="";
            }
            object.putOpt("errorcode", errorCode);
            object.putOpt("errormsg", errorMsg);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Native.SendDeviceEvent(_id, "_onerror", object.toString());
    }

    public void recvStart()
    {
        String appPackageName = _activity.getPackageName() + ".";

        // The flag keeps registration single. A repeated recvStart does nothing, and recvStop
        // never unregisters a receiver that was not registered, which would throw.
        if(mReceiverFlag == false) 
        {
            IntentFilter recvFilter = new IntentFilter(appPackageName + "SMS_RECEIVED");
            // API 33+ requires an export flag; RECEIVER_NOT_EXPORTED keeps other apps from
            // delivering this package-prefixed action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                _activity.registerReceiver(SmsReceiverHandler, recvFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                _activity.registerReceiver(SmsReceiverHandler, recvFilter);
            }
            mReceiverFlag = true;
        }
    }

    public void recvStop()
    {
        if(mReceiverFlag == true) 
        {
            _activity.unregisterReceiver(SmsReceiverHandler);
            mReceiverFlag = false;
        }
    }

    public void sendSMS(String strPhoneNum, String strMessage)
    {
        Log.d(LOG_TAG, "sendSMS");
        send_del_id = "-1";
        sendPhoneNum = strPhoneNum;
        sendMsg = strMessage;
        
        
        // The flag is set only by airPlaneModeDetectionReceiver, which SmsManager.init registers.
        // Until its first broadcast it stays false.
        if(mAirplaneMode)
        {
            errorSend("2001", "Sending SMS Failure");
            return;
        }

        String sendedType = "";
        Uri uri = null;
        if(strPhoneNum.contains("@"))
        {
            uri=Uri.parse("content://mms");
            Log.d(LOG_TAG, "SET MMS");
            sendedType = "MMS";
        }else
        {
            uri=Uri.parse("content://sms/sent");
            Log.d(LOG_TAG, "SET SMS");
            sendedType = "SMS";
        }

        Handler mHandler = new Handler(Looper.getMainLooper());
        contentResolver = _activity.getContentResolver();

        // This cursor is what the observer watches, and onChange closes it. A replaced observer
        // stays registered on its own earlier cursor.
        mObserverCur = contentResolver.query(uri,null,null,null, null);
        if(sendedMessageObserver == null)
        {
            sendedMessageObserver = new SendedMessageObserber(mHandler, contentResolver, mObserverCur, sendedType);
        }
        else
        {
            sendedMessageObserver = null;
            sendedMessageObserver = new SendedMessageObserber(mHandler, contentResolver, mObserverCur, sendedType);
        }
        mObserverCur.registerContentObserver(sendedMessageObserver);
        mCountQuery = mObserverCur.getCount();
        mSmsObserverFlag = true;

        Uri smsUri = Uri.parse("smsto:" + strPhoneNum);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.putExtra("sms_body",	strMessage);
        sendIntent.setData(smsUri);
        // This only opens a messaging app with the text prefilled. The send result arrives later
        // through the observer, not from this call.
        _activity.startActivity(sendIntent);
    }

    public void smsDelete(int nRemoveId)
    {
        // Scans every row for a matching id. The first match whose delete removes exactly 1 row
        // reports and returns. An exception on any row skips that row. No match, or a delete count
        // other than 1, falls through to error 2000.
        send_del_id = Integer.toString(nRemoveId);
        sendPhoneNum = "";
        sendMsg = "";

        Uri uri = Uri.parse("content://sms");
        JSONObject object = new JSONObject();

        ContentResolver cr = _activity.getContentResolver();
        Cursor cur = cr.query(uri, null, null, null, null);

        if(cur.moveToFirst())
        {
            do 
            {
                try 
                {
                    int id = Integer.valueOf(cur.getString(cur.getColumnIndex("_id")));
                    if(id == nRemoveId) 
                    {
                        String number = cur.getString(cur.getColumnIndex("address"));
                        String body = cur.getString(cur.getColumnIndex("body"));

                        object.putOpt("smsid", id);
                        object.putOpt("phonenumber", number);
                        object.putOpt("message", body);

                        int checkForSms = _activity.getContentResolver().delete(Uri.parse("content://sms/"+id), null, null);

                        if(checkForSms==1)
                        {
                            Native.SendDeviceEvent(_id, "_ondeletemessage", object.toString());
                            cur.close();
                            return;
                        }
                    }
                }
                catch (Exception e) 
                {}
            }
            while (cur.moveToNext());
        }

        cur.close();
        errorSend("2000", "An Sms was not deleted. Wrong smsid");
    }

    public void smsList()
    {
        Log.d(LOG_TAG, "SamSung sms list start");
        // One object is reused across rows, and each row overwrites all five keys. The array
        // stores each object as a JSON string, not as a nested object.
        JSONObject object = new JSONObject();

        JSONArray iconsArray = new JSONArray();
        Uri uri = Uri.parse("content://sms");

        ContentResolver cr = _activity.getContentResolver();
        Cursor cur = cr.query(uri, null, null, null, null);
        // Uses the default time zone; the date column is epoch milliseconds, e.g. 0 formats as
        // "1970-01-01 00:00:00" under UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date realDate = new Date();

        if(cur.moveToFirst())
        {
            do 
            {
                int idSms = cur.getColumnIndex("_id");
                int sAddress = cur.getColumnIndex("address");
                int type = cur.getColumnIndex("type");
                int message = cur.getColumnIndex("body");
                int date = cur.getColumnIndex("date");

                String result = cur.getString(type);

                // only received (1) and sent (2) messages are listed
                if(!(result.equals("1") || result.equals("2")))
                {
                    // continue in a do-while jumps to the condition, so moveToNext still advances.
                    continue;
                }

                String dateString = cur.getString(date);

                Long longDate = Long.valueOf(dateString);
                realDate.setTime(longDate);
                dateString = formatter.format(realDate);

                String typeString = "";

                if(result.equals("1"))
                {
                    typeString = "receive";
                }
                else if(result.equals("2"))
                {
                    typeString = "send";
                }

                try
                {
                    object.put("id", cur.getString(idSms));
                    object.put("phonenumber", cur.getString(sAddress));
                    object.put("message", cur.getString(message));
                    object.put("date", dateString);
                    object.put("type", typeString);
                }
                catch (JSONException e)
                {
                    Log.d(LOG_TAG,"JSon exception :"+ e.toString());
                    e.printStackTrace();
                }

                if(object.length() > 0)
                {
                    iconsArray.put(object.toString());
                }
            }
            while(cur.moveToNext());
        }

        Log.d(LOG_TAG, "SmS list : " + iconsArray.toString());

        Native.SendDeviceEvent(_id, "_onreadmessagelist", iconsArray.toString());
        cur.close();
    }
}
