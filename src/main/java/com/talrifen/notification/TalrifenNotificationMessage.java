/*
 * Holds one push message as a sender plus a string-to-string map, built from a Bundle, a Firebase
 * RemoteMessage, or JSON text or objects. The notification code reads keys such as title and body
 * from this map. toBundle and toJSONObject turn the message back into intent extras or JSON, and
 * toBundle adds the KEY flag so the message is recognised when it returns in an intent.
 */
package com.talrifen.notification;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TalrifenNotificationMessage {
    private static final String LOG_TAG = new String("NXNotificationMessage");

    /**
     * ACTION is set on tap intents and KEY is a boolean extra; either one marks an intent as
     * carrying one of these messages.
     */
    public static final String ACTION = "OPEN_TALRIFEN_ACTIVITY";
    public static final String KEY    = "talrifen_notification_message";

    protected String                from          = null;
    protected Map<String, String>   messages      = null;
    /**
     * Set only by the RemoteMessage constructor; when present, toBundle takes its extras from it
     * instead of from the map.
     */
    protected RemoteMessage         remoteMessage = null;

    /**
     * Constructor for create message
     */
    public TalrifenNotificationMessage() {
        this.messages = new HashMap<String, String>();
    }

    /**
     *
     * @param extras the extras bundle object from RemoteMessage
     *
     */
    public TalrifenNotificationMessage(Bundle extras) {
        this.messages = new HashMap<String, String>();

        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only string extras are kept; booleans such as the KEY flag and values of other types
            // are skipped.
            if (!(value instanceof String)) {
                continue;
            }

            String strValue = (String) value;

            // "from" goes to the sender field, and Firebase transport keys (the google. and gcm.
            // prefixes, message_type, collapse_key) are dropped so the map holds only payload
            // keys.
            if (key.equals("from")) {
                this.from = strValue;
            } else if (key.startsWith("google.")) {
                // Ignore this message
            } else if (key.startsWith("gcm.")) {
                // Ignore this message
            } else if (key.equals("message_type")) {
                // Ignore this message
            } else if (key.equals("collapse_key")) {
                // Ignore this message
            } else {
                this.messages.put(key, strValue);
            }
        }
    }

    /**
     * Constructor for RemoteMessage instance.
     *
     * @param remoteMessage the RemoteMessage instance from Push Service
     *
     */
    public TalrifenNotificationMessage(RemoteMessage remoteMessage) {
        this.remoteMessage = remoteMessage;
        this.from =  this.remoteMessage.getFrom();
        // Only the data payload goes into the map; the sender is kept separately.
        this.messages =  this.remoteMessage.getData();
    }

    /**
     * Constructor for 2 strings (JSON format)
     *
     * @param from string format of sender
     * @param json string format of messages (ex: { "key" : "value", ... }
     *
     */
    public TalrifenNotificationMessage(String from, String json) {
        this.from = from;
        this.messages = new HashMap<String, String>();
        this.fromJSONString(json);
    }

    public TalrifenNotificationMessage(String from, JSONObject jsonObject) {
        this.from = from;
        this.messages = new HashMap<String, String>();
        this.fromJSONObject(jsonObject);
    }

    /**
     * Merges the object's keys into the existing map, overwriting equal keys; if getString throws
     * for a key, the key is still stored with a null value.
     */
    public void fromJSONObject(JSONObject jsonObject) {
        Iterator<String> it = jsonObject.keys();
        for (; it.hasNext();) {
            String key = it.next();
            String value = null;
            try {
                value = jsonObject.getString(key);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
            this.messages.put(key, value);
        }
    }

    /**
     * Null input leaves the map unchanged; a top-level value that is not an object, such as an
     * array, is ignored, and malformed text is only logged.
     */
    public void fromJSONString(String json) {
        if (json == null) {
            return;
        }
        JSONTokener t = new JSONTokener(json);
        try {
            Object v = t.nextValue();
            if (v instanceof JSONObject) {
                this.fromJSONObject((JSONObject) v);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage(), e);
        }
    }

    public String getFrom() {
        return this.from;
    }

    public Map<String, String> getMessages() {
        return this.messages;
    }

    public RemoteMessage getRemoteMessage() {
        return this.remoteMessage;
    }

    /**
     * Create Bundle object from inner Hash Map object or RemoteMessage
     *
     * @return Bundle
     */
    public Bundle toBundle() {
        Bundle bundle;
        if (this.remoteMessage != null) {
            bundle = this.remoteMessage.toIntent().getExtras();
        } else {
            bundle = new Bundle();
            if (this.from != null) {
                bundle.putString("from", this.from);
            }

            if (this.messages != null) {
                for (String key : this.messages.keySet()) {
                    bundle.putString(key, this.messages.get(key));
                }
            }
        }
        // Added on both paths, so an intent built from these extras passes the KEY check even
        // without the ACTION.
        bundle.putBoolean(TalrifenNotificationMessage.KEY, true);

        return bundle;
    }

    /**
     * Only the map is serialised: the sender is left out, and a null value puts no entry for its
     * key.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        for (String key : this.messages.keySet()) {
            String value = this.messages.get(key);
            try {
                jsonObj.put(key, value);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
        }
        return jsonObj;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }

}
