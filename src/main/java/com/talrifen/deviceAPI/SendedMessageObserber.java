package com.talrifen.deviceAPI;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talrifen.Native;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot observer for a cursor registered by SmsHandler.sendSMS. On the first change it detaches
 * itself, reads back the newest sent SMS or MMS text part, and reports it as "_onsendmessage".
 */
class SendedMessageObserber extends ContentObserver 
{
        private final String LOG_TAG = "SendedMessageObserber";
        Cursor c=null;
        ContentResolver contentResolver= null;
        String sendedMessageType ="";

        public SendedMessageObserber(Handler handler, ContentResolver cRe, Cursor cu, String type) 
        {
            super(handler);
            contentResolver = cRe;
            sendedMessageType = type;
            c=cu;
        }
        
        /**
         * Returns the address of the first row of the sent-MMS query in provider order. If no row
         * is found, the literal "address" is returned.
         */
        private String GetMMSAddress() 
        {
            String mmsAddress = "address";

            Uri uri = Uri.parse("content://mms/sent");
            Cursor cur = contentResolver.query(uri, null, null, null, null);
            if (cur.moveToNext())
            {
                int id_mms = cur.getColumnIndex("_id");
                String mmsId = cur.getString(id_mms);
                Uri uriAddr = Uri.parse("content://mms/" + mmsId + "/addr");
                Cursor curAddr = contentResolver.query(uriAddr, null, "type=137", null, null);
                if (curAddr.moveToNext())
                {
                    Log.d(LOG_TAG, "moveToNext");
                    int idAddr = curAddr.getColumnIndex("address");
                    mmsAddress = curAddr.getString(idAddr);
                    // When the stored address is the "insert-address-token" placeholder, falls
                    // back to the type=151 row of the same message.
                    if(mmsAddress.contentEquals("insert-address-token"))
                    {
                        Log.d(LOG_TAG, "equals insert-address-token");
                        Cursor curAddr2 = contentResolver.query(uriAddr, null, "type=151", null, null);
                        if (curAddr2.moveToNext())
                        {
                            int idAddr2 = curAddr2.getColumnIndex("address");
                            mmsAddress = curAddr2.getString(idAddr2);
                            Log.d(LOG_TAG, "checkMMSMessages address: " + mmsAddress);
                        }
                    }
                }
            }

            return mmsAddress;
        }

        /**
         * Reads an MMS part as UTF-8 text. readLine strips line terminators and the lines are
         * joined without a separator, so line breaks are lost. An IOException returns whatever was
         * read so far, possibly "".
         */
        private String getMmsText(String id) 
        {  
            Uri partURI = Uri.parse("content://mms/part/" + id);
            InputStream is = null;
            StringBuilder sb = new StringBuilder();  
            try 
            {  
                is = contentResolver.openInputStream(partURI);
                if (is != null) 
                {  
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    BufferedReader reader = new BufferedReader(isr);  
                    String temp = reader.readLine();  
                    while (temp != null) 
                    {  
                        sb.append(temp);  
                        temp = reader.readLine();  
                    }  
                }  
            } 
            catch (IOException e)
            {}  
            finally 
            {  
                if (is != null) 
                {  
                    try 
                    {  
                        is.close();  
                    } 
                    catch (IOException e) 
                    {}  
                }  
            }  
            return sb.toString();  
        }  

        @Override 
        public void onChange(boolean selfChange) 
        {  
            super.onChange(selfChange);

            // Unregister and close before doing anything else, so further changes from the same
            // write cannot trigger a second report through this cursor.
            c.unregisterContentObserver(this);
            c.close();
            Log.d(LOG_TAG, "onChange");

            String sort = "";
            Uri uri = null;
            // Only the exact string "MMS" selects the part table; any other type reads sent SMS.
            // The later branches match "SMS" and "MMS" exactly, so for any other type no event is
            // sent.
            if(sendedMessageType.equals("MMS"))
            {
                uri = Uri.parse("content://mms/part");
                // Parts are sorted by message id, descending, so parts of the newest MMS come
                // first.
                sort = "mid  DESC";
            }
            else
            {
                uri = Uri.parse("content://sms/sent");
                sort = "_id  DESC";
            }
            // Pauses 3000 ms before querying. The handler passed in by sendSMS is bound to the
            // main looper, so this wait happens on that thread.
            ThreadUtils.sleep(3000);
            Cursor cur = contentResolver.query(uri, null, null, null, sort);
            if(sendedMessageType.equals("SMS"))
            {
                // Clears the flag that sendSMS set when it registered this observer.
                SmsHandler.mSmsObserverFlag = false;
                JSONObject dataObject = new JSONObject();

                if(cur.moveToFirst())
                {
                    try
                    {
                        int idSms = cur.getColumnIndex("_id");
                        int Receivemessage = cur.getColumnIndex("body");
                        int iphone = cur.getColumnIndex("address");

                        dataObject.put("smsid", cur.getString(idSms));
                        dataObject.put("message", cur.getString(Receivemessage));
                        dataObject.put("phonenumber", cur.getString(iphone));
                    } 
                    catch (JSONException e) 
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "SMS cursor is empty!!");
                }

                // Sent even when the cursor is empty; the payload is then "{}".
                Native.SendDeviceEvent(SmsHandler._id, "_onsendmessage", dataObject.toString());
            }
            else if(sendedMessageType.equals("MMS"))
            {
                if(cur.moveToFirst())
                {
                    do 
                    {
                        JSONObject dataObject = new JSONObject();
                        String id_Mms = cur.getString(cur.getColumnIndex("_id"));
                        String ct = cur.getString(cur.getColumnIndex("ct"));

                        // Only the first text/plain part is reported, and break ends the loop
                        // after that one event. If the cursor has no text part, no
                        // "_onsendmessage" event is sent at all.
                        if ("text/plain".equals(ct))
                        {
                            String data = cur.getString(cur.getColumnIndex("_data"));
                            String body;
                            // A part with a _data file is read through its part URI; otherwise the
                            // inline "text" column holds the body.
                            if (data != null)
                            {
                                body = getMmsText(id_Mms);
                            }
                            else
                            {
                                body = cur.getString(cur.getColumnIndex("text"));
                            }
                            Log.d(LOG_TAG, "data: " + data);
                            Log.d(LOG_TAG, "body: " + body);

                            try 
                            {
                                // smsid here is the part row's _id, not the message id.
                                dataObject.put("smsid", id_Mms);
                                dataObject.put("message", body);
                                // The address comes from a separate unsorted query on sent MMS,
                                // independent of this part row.
                                dataObject.put("phonenumber", this.GetMMSAddress());
                            } 
                            catch (JSONException e) 
                            {
                                e.printStackTrace();
                            }
                            Native.SendDeviceEvent(SmsHandler._id, "_onsendmessage", dataObject.toString());
                            break;
                        }
                        else
                        {
                            Log.e(LOG_TAG, "ct type is not text/plain. ct type: " + ct);
                       }
                    }
                    while(cur.moveToNext());
                }
                else
                {
                    Log.e(LOG_TAG, "MMS cursor is empty!!");
                }
            }
            cur.close();  
        }
        
}
