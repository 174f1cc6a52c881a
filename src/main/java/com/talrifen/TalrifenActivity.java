/*
 * The activity hosts the native platform and passes lifecycle changes to native code through
 * resumePlatform and pausePlatform. It also routes Bluetooth LE service messages, file and camera
 * results, notification intents and push reconnections to that native side. onCreate applies the
 * configured theme, inflates the layout, gives the launch intent to the notification manager and
 * binds BluetoothLEAdapterService; the service connection then hands the service a handler that
 * turns its messages into JSON device events. onResume registers the connectivity and download
 * receivers and reconnects push topics. onPause stops orientation listening, pauses the platform,
 * unregisters the download receiver and disconnects push with a bye message; the connectivity
 * receiver is unregistered only in onDestroy. Push work is posted to the platform thread and runs
 * under the lock of the push handler list.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadReceiver;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.deviceAPI.BluetoothLEConstants;
import com.talrifen.deviceAPI.CameraListener;
import com.talrifen.event.TalrifenEventHandler;
import com.talrifen.event.TalrifenEventManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Log;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ScreenOrientationListener;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;

@SuppressLint("InlinedApi")
public class TalrifenActivity extends FragmentActivity {
	private static final String LOG_TAG = "TalrifenActivity";
	
	/**
	 * Set to true in onPause and onDestroy and to false in onResume; the connectivity receiver
	 * reads it to choose between recovering and disconnecting push.
	 */
	private boolean paused;
	/**
	 * Created on the first onResume and kept across pauses, so it is registered at most once until
	 * onDestroy unregisters it.
	 */
	XPushNetworkConnectionIntentReceiver xPushNetworkConnectionIntentReceiver = null;
	/**
	 * Non-null only between an onResume that found a FileDownload instance and the next onPause,
	 * which unregisters it and resets it to null so the following onResume registers a new one.
	 */
	FileDownloadReceiver fileDownloadReceiver = null;
	/**
	 * Static list of the receivers this class registered; each unregisterReceiver call is guarded
	 * by a membership check on it, and being static it is shared by every instance.
	 */
	private static List<BroadcastReceiver> receivers = new ArrayList<>();

	/**
	 * Assigned in the constructor, so getInstance returns the most recently constructed activity,
	 * even before onCreate has run; onDestroy does not reset it.
	 */
	private static TalrifenActivity INSTANCE = null;
	public TalrifenActivity() {
		INSTANCE = this;
	}
	public static TalrifenActivity getInstance(){
		return INSTANCE;
	}

	/**
	 * Returns true only on API 24 or later when reflection finds both a static constant field and
	 * an instance field on the Configuration class and their int values are equal. A missing or
	 * inaccessible field yields false. onResume calls this last and switches native code into
	 * desktop mode on true.
	 */
	private boolean IsDesktopMode() {

		if ( Build.VERSION.SDK_INT >= 24) {
			Configuration config = getResources().getConfiguration();
			try{
				Class configClass = config.getClass();
				if(configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass)
						== configClass.getField("semDesktopModeEnabled").getInt(config))
				{
					Log.d(LOG_TAG,"TalrifenActivity SEM_DESKTOP_MODE_ENABLED");
					return true;
				} else {
					return false;
				}
			}catch(NoSuchFieldException e) {
				return false;
			}catch(IllegalAccessException e){
				return false;
			}

		} else {
			return false;
		}
	}


	/**
	 * Called in onResume after the connectivity receiver is registered and before the layout is
	 * redrawn.
	 */
	private native void resumePlatform();

	/**
	 * Called in onPause after the soft keyboard is hidden and orientation listening has stopped.
	 */
	private native void pausePlatform();

	
	Timer initBLEMessageTimer = new Timer();
	/**
	 * Set when the bound service connects and cleared on disconnect and in onDestroy; the handler
	 * and isEnabledTXNotification dereference it directly, so both need the connection to be up.
	 */
	private BluetoothLEAdapterService bluetooth_le_adapter_service;
	/**
	 * The cast requires the binder to be BluetoothLEAdapterService.LocalBinder; after storing the
	 * service, the handler is passed to it so the service can post messages back to this activity.
	 */
	private final ServiceConnection service_connection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName componentName, IBinder service) {
			setBluetoothLEadapterService(((BluetoothLEAdapterService.LocalBinder) service).getService());
			bluetooth_le_adapter_service.setActivityHandler(bluetoothLE_Message_handler);
	    }

	    // Only the field is cleared; the service keeps whatever handler it was given.
	    public void onServiceDisconnected(ComponentName componentName) {
		bluetooth_le_adapter_service = null;
	    }
	};

	/**
	 * Created at field initialisation and holding this activity weakly, so messages still queued
	 * do not keep a destroyed activity alive.
	 */
	private final BluetoothLEMessageHandler bluetoothLE_Message_handler = new BluetoothLEMessageHandler(this);
	/**
	 * Converts each service message into a JSON payload and sends it through
	 * Native.SendDeviceEvent to the object id stored in the message's PARCEL_OBJECTID; message
	 * kinds not listed are ignored.
	 */
	static class BluetoothLEMessageHandler extends Handler {

		private final WeakReference<TalrifenActivity> mWeakTalrifenActivity;

		public BluetoothLEMessageHandler(TalrifenActivity activity) {
			mWeakTalrifenActivity = new WeakReference<TalrifenActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			String s;
			String objectid;
			TalrifenActivity nexacroactivity = mWeakTalrifenActivity.get();
			// Once the activity has been collected, incoming messages are dropped.
			if (nexacroactivity == null){
				return;
			}
	        switch (msg.what) {
						case BluetoothLEAdapterService.MESSAGE_TOAST: // toast
							s = msg.getData().getString(BluetoothLEAdapterService.PARCEL_TEXT);
							Toast.makeText(nexacroactivity, s, Toast.LENGTH_SHORT).show();
							break;
						// Connected and disconnected both fire "_onsuccess" with eventid
						// "onsuccess" and differ only in the reason constant.
						case BluetoothLEAdapterService.MESSAGE_CONNECTED: // device connected
							objectid = msg.getData().getString(BluetoothLEAdapterService.PARCEL_OBJECTID);
							try {
								org.json.JSONObject jobj = new org.json.JSONObject();
								jobj.put("eventid", "onsuccess");
								jobj.put("reason", BluetoothLEConstants.REASON_CONNECTED);
								Native.SendDeviceEvent(objectid, "_onsuccess", jobj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						case BluetoothLEAdapterService.MESSAGE_DISCONNECTED: // device disconnected
							objectid = msg.getData().getString(BluetoothLEAdapterService.PARCEL_OBJECTID);
							try {
								org.json.JSONObject jobj = new org.json.JSONObject();
								jobj.put("eventid", "onsuccess");
								jobj.put("reason", BluetoothLEConstants.REASON_DISCONNECTED);
								Native.SendDeviceEvent(objectid, "_onsuccess", jobj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						// Sends one "_onsuccess" event per GATT service, each with its UUID
						// upper-cased; for example, three services yield three events. Below
						// KitKat the message is ignored.
						case BluetoothLEAdapterService.MESSAGE_SERVICES_DISCOVERED: // services discovered
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                List<BluetoothGattService> gattServices = nexacroactivity.bluetooth_le_adapter_service.getSupportedGattServices();
								objectid = msg.getData().getString(BluetoothLEAdapterService.PARCEL_OBJECTID);
								for (BluetoothGattService service : gattServices) {
									try {
										org.json.JSONObject jobj = new org.json.JSONObject();
										jobj.put("eventid", "onsuccess");
										jobj.put("reason", BluetoothLEConstants.REASON_DISCOVER_SERVICE_FOUND);
										jobj.put("service_uuid", service.getUuid().toString().toUpperCase());
										Native.SendDeviceEvent(objectid, "_onsuccess", jobj.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							break;
						// The bytes are decoded as UTF-8 and sent as "message"; if decoding or
						// JSON building throws, only a stack trace is printed and no event is
						// sent.
						case BluetoothLEAdapterService.MESSAGE_CHARACTERISTIC_READ: // characteristic read
							s = null;
							byte[] read_data = msg.getData().getByteArray(BluetoothLEAdapterService.PARCEL_VALUE);
							objectid = msg.getData().getString(BluetoothLEAdapterService.PARCEL_OBJECTID);
							try {
								s = new String(read_data, "UTF-8");
								android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + s);
								org.json.JSONObject jobj = new org.json.JSONObject();
								jobj.put("eventid", "onsuccess");
								jobj.put("reason", BluetoothLEConstants.REASON_READ_CHARACTERISTIC_VALUE);
								jobj.put("message", s);
								Native.SendDeviceEvent(objectid, "_onsuccess", jobj.toString());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}  catch (JSONException e) {
								e.printStackTrace();
							}

							break;
						// The written bytes are decoded only for the log; the event carries the
						// reason alone, with no "message" field.
						case BluetoothLEAdapterService.MESSAGE_CHARACTERISTIC_WRITTEN: // characteristic written
							byte[] write_data = msg.getData().getByteArray(BluetoothLEAdapterService.PARCEL_VALUE);
							objectid = msg.getData().getString(BluetoothLEAdapterService.PARCEL_OBJECTID);
							try {
								String temp = null;
								temp = new String(write_data, "UTF-8");
								android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + temp);
								org.json.JSONObject jobj = new org.json.JSONObject();
								jobj.put("eventid", "onsuccess");
								jobj.put("reason", BluetoothLEConstants.REASON_WRITE_CHARACTERISTIC_VALUE);
								Native.SendDeviceEvent(objectid, "_onsuccess", jobj.toString());

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}  catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						// Subscription data goes out under its own event name
						// "_onsubscriberesult", not "_onsuccess", with the decoded text as
						// "message".
						case BluetoothLEAdapterService.MESSAGE_TX_NOTIFICATION: // TX notification arrived
							byte[] data = msg.getData().getByteArray(BluetoothLEAdapterService.PARCEL_VALUE);
							objectid = msg.getData().getString(BluetoothLEAdapterService.PARCEL_OBJECTID);
							try {
								String message;
								message = new String(data,"UTF-8");
								org.json.JSONObject jobj = new org.json.JSONObject();
								jobj.put("eventid", "onsubscriberesult");
								jobj.put("message", message);
								jobj.put("reason", BluetoothLEConstants.REASON_SUBSCRIBE_VALUE_ARRAIVAL);
								Native.SendDeviceEvent(objectid, "_onsubscriberesult", jobj.toString());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}  catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
	         
	        }
	    }
	}

	public void setBluetoothLEadapterService(BluetoothLEAdapterService bluetootlEAdapterService){
		this.bluetooth_le_adapter_service = bluetootlEAdapterService;
	}
	public BluetoothLEAdapterService getBluetoothLEadapterService(){
		return bluetooth_le_adapter_service;
	}

	/**
	 * Delegates to the bound service, so it needs the service connection to be up.
	 */
	public boolean isEnabledTXNotification(){
		return bluetooth_le_adapter_service.isEnabledTXNotification();
	}

	/**
	 * True only when an active network exists, is available and is connected or connecting; with
	 * no active network it returns false.
	 */
	protected boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Does nothing when there is no XPushHandler or its list is empty. Otherwise, after the given
	 * delay on the platform thread, it disconnects each topic handle that reports connected,
	 * passing byeMessage through.
	 */
	protected static void disconnectPush(long time, final boolean byeMessage) {
        XPushHandler instance = XPushHandler.getInstance();
        if(instance == null) {
            return;
        }
        
		final ArrayList<XPushTopicInfo> handlers = instance.getHandlerList();
		if(handlers != null && handlers.size() > 0) {
			ThreadUtils.postToPlatformThread(new Runnable() {
				@Override
				public void run() {
					// Iterates under the list's own lock, with the size captured once at loop
					// start.
					synchronized(handlers) {
						for (int i = 0, size = handlers.size(); i < size; i++) {
							XPushTopicInfo info = handlers.get(i);
							if(Native.XPushNativeIsConnected(info.getXpushHandler())) {
								Native.XPushNativeDisconnect(info.getXpushHandler(), byeMessage);
							}
						}
					}
				}
			}, time);
		}
	}
	
	/**
	 * After the given delay on the platform thread, each topic with a non-empty id is reconnected
	 * with its stored id and password; topics with a null or empty id are skipped. A successful
	 * connect re-registers the message ids of each message type and, if the push config asks for
	 * it, requests the missed messages for those ids.
	 */
	protected static void recoverPush(long delayTime) {
		XPushHandler instance = XPushHandler.getInstance();
        if(instance == null) {
            return;
       }
        
		final ArrayList<XPushTopicInfo> handlers = instance.getHandlerList();
		if (handlers != null && handlers.size() > 0) {
			ThreadUtils.postToPlatformThread(new Runnable() {
				@Override
				public void run() {
                    synchronized(handlers) {
                        for (int i = 0, size = handlers.size(); i < size; i++) {
                            XPushTopicInfo info = handlers.get(i);
                            long handle = info.getXpushHandler();
                            String id = info.getId();
                            String password = info.getPassword();
                            if(id != null && id.length() > 0) {
                                if(Native.XPushNativeIsConnected(handle)) {
                                    // An existing connection is dropped first, with no bye
                                    // message, so the connect below always starts fresh.
                                    Native.XPushNativeDisconnect(handle, false);
                                }

                                if(Native.XPushNativeConnect(handle, id, password)) {
                                    TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
                                    Set<String> keySet = info.messageTypeMap.keySet();
                                    for(String key : keySet) {
                                        Set<String> idList = info.messageTypeMap.get(key);
                                        List<String> newIdList = new ArrayList<String>();
                                        // re-register message ids until the first rejected one
                                        for(String messageId : idList) {
                                            if(Native.XPushNativeCommand(info.getXpushHandler(), key, messageId)) {
                                                newIdList.add(messageId);
                                            } else {
                                                break;
                                            }
                                        }
                                        // Example: ids a, b, c in the set's iteration order, with
                                        // b rejected, give newIdList [a], so missing messages are
                                        // requested for a only; if the first id is rejected,
                                        // nothing is requested.
                                        if(newIdList.size() > 0 && resourceManager != null) {
                                            if(resourceManager.getConfig().getPushServerConfig().isRequestMissingMessage()) {
                                                Native.XPushNativeRequestMessage(info.getXpushHandler(), key, newIdList.toArray());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
				}
			}, delayTime);
		}
	}

	

    /**
	 * Runs a script on the talrifen application.
	 * @param script
	 */
	public void callScript(String script)
	{
	    if(script == null || script.length() == 0)	return;

	    // For script "foo(1)" this sends "(function() { talrifen.getApplication().foo(1); })();". A
	    // null or empty script sends nothing.
	    String jscmd = "(function() { talrifen.getApplication()." + script + "; })();";
	    Native.SendTalrifenEvent("_callscript", jscmd, "");
	}
	
	/**
	 * On a connectivity broadcast while resumed, recovers push after a 500 delay when the device
	 * has an active network and the broadcast's networkInfo is CONNECTED or CONNECTING. In every
	 * other case, including while paused, it disconnects push after a 100 delay without a bye
	 * message.
	 */
	private class XPushNetworkConnectionIntentReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "NetworkConnectionIntentReceiver onReceive()");
			
			if(isPaused() == false) {
				boolean isConnected = false;
				if (isConnected() == true ) {
					Bundle extras = intent.getExtras();
					// Reads the "networkInfo" extra, so the broadcast must carry both extras and
					// that entry.
					NetworkInfo networkInfo = (NetworkInfo) extras.get("networkInfo");
					NetworkInfo.State state = networkInfo.getState();
					if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
						isConnected = true;
						recoverPush(500);
					}
				}
				
				if(!isConnected) {
					disconnectPush(100, false);
				}
			} else {
				disconnectPush(100, false);
			}
	    }
	}

	
	/**
	 * Request codes matched in onActivityResult: PICD and MICD go to FileUpload, CMD and MCM go to
	 * cameraSend.
	 */
	private static final int PICD = 1004;
	private static final int MICD = 1005;
	private static final int CMD = 2;
	private static final int MCM = 3;
	
	/**
	 * Set through setCameraSendInteface; it must be set before a CMD or MCM result arrives,
	 * because onActivityResult calls it directly.
	 */
	CameraListener.CameraSend cameraSend;
	
	public void setCameraSendInteface(CameraListener.CameraSend cameraSend)
	{
		this.cameraSend = cameraSend;
	}
	
    /**
     * File chooser results reach FileUpload only on RESULT_OK, with true for PICD and false for
     * MICD. Camera results are forwarded on both OK and cancel so the listener sees cancellations
     * too. Other result and request codes are ignored.
     */
    @Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

	        switch(reqCode) {
	        case MICD:
	            if(resultCode == RESULT_OK){
	                FileUpload.getInstance().onActivityResult(data, false);
	            }
	            break;
	         
	        case PICD:
	            if(resultCode == RESULT_OK){
	                FileUpload.getInstance().onActivityResult(data, true);
	            }
	            break;

	        case MCM:
	            if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){                 
	            	cameraSend .onActivityResult(reqCode, resultCode, data);
	            }
	        	break;
	        		
	        case CMD:
	            if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){
	            	cameraSend .onActivityResult(reqCode, resultCode, data);
	            }
	            break;
	       }
	 }
	/**
	 * Set talrifen event listener
	 * 
	 * @param  listener
	 */
	public void setTalrifenEventListener(TalrifenEventHandler listener){
		// The handler is stored in the static TalrifenEventManager, so it is global rather than
		// tied to this activity.
		TalrifenEventManager.setEventhandler(listener);
	}
	
	/**
	 * The helpers get this activity before the resource manager config is read. The window feature
	 * and theme are set before setContentView, because both must come before content is added.
	 * BIND_AUTO_CREATE creates the BLE service if it is not already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		TalrifenAppHelper.createInstance(this).setMainActivity(this);
		TalrifenExtendedAPIManager.createInstance(this).setActivity(this);
		
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		int theme;

		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// theme 1: dark, theme 2: light
		if(resourceManager.getConfig().getApplicationConfig().getTheme() == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				theme = android.R.style.Theme_Material;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				theme = android.R.style.Theme_Holo;
			}else{
				theme = android.R.style.Theme_Black;
			}
			this.setTheme(theme);
		}else if(resourceManager.getConfig().getApplicationConfig().getTheme() == 2) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				theme = android.R.style.Theme_Material_Light;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				theme = android.R.style.Theme_Holo_Light;
			}else{
				theme = android.R.style.Theme_Light;
			}
			this.setTheme(theme);
		}
		this.setContentView(ResourceUtils.getInstance().getResourceID(0, "layout"));
		// The launch intent gets the same notification handling that onNewIntent gives later
		// intents.
		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()) {
			TalrifenNotificationManager notificationManager = TalrifenNotificationManager.getInstance(this);
			notificationManager.setEnableEvents(true);
			notificationManager.handleMessage(getIntent());
		}
	
		bindService(new Intent(this, BluetoothLEAdapterService.class), service_connection, BIND_AUTO_CREATE);
	}

	protected boolean isPaused() {
		return paused;
	}

	/**
	 * Left empty, so the default back action that would finish the activity never runs; back
	 * presses still reach the main view through onKeyDown.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * paused is set first so any late connectivity broadcast takes the disconnect branch. The
	 * connectivity receiver is unregistered only if it is in the static list. The app helper is
	 * destroyed before super.onDestroy, and the BLE service is unbound and its reference dropped.
	 */
	@Override
	protected void onDestroy() {
		Log.e(LOG_TAG,"TalrifenActivity onDestroy()");
		paused = true;
		if(xPushNetworkConnectionIntentReceiver != null && receivers.contains(xPushNetworkConnectionIntentReceiver)) {
			receivers.remove(xPushNetworkConnectionIntentReceiver);
			this.unregisterReceiver(xPushNetworkConnectionIntentReceiver);
		}

		TalrifenAppHelper.getInstance().destroy();
	    super.onDestroy();
		unbindService(service_connection);
		bluetooth_le_adapter_service = null;
	}

	/**
	 * Notification intents delivered to the running activity are handled the same way as the
	 * launch intent in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()) {
			TalrifenNotificationManager notificationManager = TalrifenNotificationManager.getInstance(this);
			notificationManager.setEnableEvents(true);
			notificationManager.handleMessage(intent);
		}
	}

	/* Menu key - back key 처리 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The main view comes from the layout; back and menu keys are forwarded to it, and default
		// key handling still runs afterwards.
		TalrifenView mainView = null;

		TalrifenLayout layout = (TalrifenLayout)this.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		
		if(layout!=null) {
			mainView = layout.getMainView();
		}
		
		if(mainView != null){

			if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				mainView.sendKeyEvent(event);
			}
		}
				
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Requires the layout to exist, since its window token is used to hide the soft keyboard. Push
	 * is disconnected with a bye message, unlike the connectivity-driven disconnects, and
	 * notification events are turned off until onResume.
	 */
	@Override
	protected void onPause() {
		Log.e(LOG_TAG,"TalrifenActivity onPause()");
		super.onPause();

		paused = true;
		TalrifenLayout layout = (TalrifenLayout)this.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
		
		ScreenOrientationListener.getInstance().stopListening(this);
		
		pausePlatform();
		
		// The receiver is unregistered only if it is in the static list, then reset to null so
		// onResume registers a fresh one.
		if(FileDownload.getInstance() != null && receivers.contains(fileDownloadReceiver)) {
			receivers.remove(fileDownloadReceiver);
			this.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		
		disconnectPush(100, true);
		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()) {
			TalrifenNotificationManager.getInstance(this).setEnableEvents(false);
		}
	}



	/**
	 * Permission results go to TalrifenPermissionManager; a TalrifenPermissionException is only
	 * printed and not passed on.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);


		Log.d(LOG_TAG, "onRequestPermissionsResult ");
		try {
			TalrifenPermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

		} catch (TalrifenPermissionException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Re-enables notification events and registers the connectivity receiver once before resuming
	 * the platform. It then re-lays out and redraws the main view, restarts orientation listening
	 * and registers the download receiver if needed. Push is reconnected after a 100 delay when a
	 * network is up.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		Log.e(LOG_TAG,"TalrifenActivity onResume()");
		super.onResume();

		paused = false;
		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()) {
			TalrifenNotificationManager.getInstance(this).setEnableEvents(true);
		}
		
		// Registered only once per activity and left registered across pauses, so it keeps
		// disconnecting push while paused.
		if(xPushNetworkConnectionIntentReceiver == null) {
			xPushNetworkConnectionIntentReceiver = new XPushNetworkConnectionIntentReceiver();
			receivers.add(xPushNetworkConnectionIntentReceiver);
			this.registerReceiver(xPushNetworkConnectionIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));	
		}
		
		resumePlatform();
		
		TalrifenLayout layout = (TalrifenLayout)this.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		
		// Forces a fresh layout pass, then a full redraw of the main view with a null argument.
		layout.requestLayout();
		TalrifenView mainView = layout.getMainView();
		if(mainView != null) {
			mainView.drawWindow(null);
		}
		
		ScreenOrientationListener.getInstance().startListener(this);

		// Registered only when a FileDownload instance exists and no receiver is currently
		// registered.
		if(FileDownload.getInstance() != null && fileDownloadReceiver == null) {
			fileDownloadReceiver = new FileDownloadReceiver(this);
			receivers.add(fileDownloadReceiver);
			this.registerReceiver(fileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		
		if(isConnected()) {
			recoverPush(100);
		}

		// The updater config decides whether native code shows its error message on each resume.
		if(TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg()){
			Native.ShowErrorMsg();
		}

		if(IsDesktopMode()){
			Native.DesktopMode();
		}
	}

}
