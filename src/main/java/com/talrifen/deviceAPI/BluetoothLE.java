/*
 * Translates JSON requests from the native side into BLE scan, connect and GATT calls, and reports
 * outcomes back through Native.SendDeviceEvent under the object id given at construction. execute
 * first checks permissions, then executeBluetoothLE dispatches on the "method" string. init must
 * run before any request, because it creates the scanner and fetches the adapter service from the
 * activity. Scanner callbacks arrive through the consumer methods, which share the deduplication
 * list and the user-stop flag with scanStart and scanStop.
 */
package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talrifen.Native;
import com.talrifen.TalrifenActivity;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class bridges Talrifen device calls to BLE scanning and GATT operations. Results go back as
 * JSON events, with "reason" codes 10, 11, 12, 20, 50, 60 and 70.
 */
public class BluetoothLE extends TalrifenPlugin implements BluetoothLEScanResultConsumer {

	private final static String LOG_TAG = "BluetoothLE";
	/**
	 * Fallback scan length, used when the request gives no usable duration or a duration of zero.
	 */
	private final static long SCAN_TIMEOUT = 2000; // ms
	private BluetoothLEScanner ble_scanner;
	private BluetoothLEAdapterService bluetooth_le_adapter_service;
	/**
	 * Addresses already reported in the current scan, so each device is sent at most once per
	 * scan.
	 */
	List<String> arDeviceAddress = new ArrayList<String>();
	/**
	 * Initialised during construction, before the constructor body runs, from the plugin manager's
	 * activity; init later casts it to TalrifenActivity.
	 */
	private Context mContext = getManager().getActivity();
	private boolean ble_scanning = false;
	/**
	 * Set by scanStop and consumed by scanningStopped to tell a user stop from a scan that ran out
	 * on its own.
	 */
	private boolean ble_stoppedScannning = false;
	private int device_count = 0;
	private String objectIdBLE;


	public BluetoothLE(String m_objectId) {
		super(m_objectId);
		objectIdBLE = m_objectId;
	}

	
	private void executeBluetoothLE(JSONObject paramObject) {
		Log.d(LOG_TAG, "execute paramObject:" + paramObject. toString());
		try {
			String method = paramObject.getString("method");

			if (method.equals("scanStart")) {
				// Cleared before scanStart checks the scanner state, so devices from an earlier
				// scan are reported again.
				arDeviceAddress.clear();
				String service_uuid = "";
				long timeout = 0;
				try {
					JSONObject  _params = paramObject.getJSONObject("params");
					service_uuid = _params.getString("service_uuid");
					timeout = Integer.parseInt(_params.getString("duration"));
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					// A missing key or a non-numeric duration lands here, and the 0 is replaced by
					// SCAN_TIMEOUT below. For example, "5000" scans for 5000 ms, while "abc" or
					// "0" scans for 2000 ms. If only the duration fails, the service_uuid already
					// read is kept.
					timeout = 0;
				}
				if (timeout == 0) {
					timeout = SCAN_TIMEOUT;
				}
				scanStart(timeout, service_uuid);
			} else if (method.equals("scanStop")) {
				scanStop();
			} else if (method.equals("connect")) {
				String device_address = "";
				try {
					JSONObject  _params = paramObject.getJSONObject("params");
					device_address = _params.getString("device_address");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// When the address is missing, connect receives an empty string.
				connect(device_address);
			} else if (method.equals("disconnect")) {
				disconnect();
			} else if (method.equals("discoverServices")) {
				// discover services of this device
				bluetooth_le_adapter_service.discoverServices(objectIdBLE);

				try {
					JSONObject event = new JSONObject();
					event.put("eventid", "onsuccess");
					event.put("reason", 50); // Service discovery started
					// The event is sent as soon as discoverServices returns, so it reports that
					// the request was issued.
					Native.SendDeviceEvent(objectIdBLE, "_onsuccess", event.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (method.equals("writeCharacteristic")) {
				writeCharacteristic(paramObject);
			} else if (method.equals("readCharacteristic")) {
				readCharacteristic(paramObject);
			} else if (method.equals("subscribe")) {
				subscribe(paramObject);
			} else if (method.equals("unsubscribe")) {
				unsubscribe(paramObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void play(String type, String data) {
	}


	private void readCharacteristic(JSONObject paramObject)
	{
		if (bluetooth_le_adapter_service == null)
		{
			String error_msg = "++ =" + bluetooth_le_adapter_service
							   + " / resetting service_init()";
			android.util.Log.e("talrifen BluetoothLE", error_msg);
		}
		try
		{
			JSONObject  _params = paramObject.getJSONObject("params");

			String service_uuid = _params.getString("service_uuid");
			String characteristic_uuid = _params.getString("characteristic_uuid");

			// No event is sent from here; any read result comes from the adapter service.
			bluetooth_le_adapter_service.readCharacteristic(service_uuid, characteristic_uuid);

		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		catch (Exception e)
		{
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}

	private void setScanState(boolean value) {
		ble_scanning = value;
	}

	private void startScanning(long timeout, String service_uuid) {
		ble_scanner.startScanning(this, timeout, service_uuid); // to use
																// callbacks
	}

	/* Subscribe */
	private void subscribe(JSONObject paramObject)
	{
		if (bluetooth_le_adapter_service == null)
		{
			String error_msg = "++ =" + bluetooth_le_adapter_service
							   + " / resetting service_init()";
			android.util.Log.e("talrifen BluetoothLE", error_msg);
		}

		try
		{
			JSONObject _params = paramObject.getJSONObject("params");
			String service_uuid = _params.getString("service_uuid");
			// The reason-60 event follows only if enableTXNotification returns without throwing;
			// any characteristic key in params is not read.
			bluetooth_le_adapter_service.enableTXNotification(service_uuid);
			
			JSONObject event = new JSONObject();
			event.put("eventid", "onsuccess");
			event.put("reason", 60);
			Native.SendDeviceEvent(objectIdBLE, "_onsuccess", event.toString());
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		catch (Exception e)
		{
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}

	/* Unsubscribe */
	private void unsubscribe(JSONObject paramObject)
	{
		if (bluetooth_le_adapter_service == null)
		{
			String error_msg = "++ =" + bluetooth_le_adapter_service
							   + " / resetting service_init()";
			android.util.Log.e("talrifen BluetoothLE", error_msg);
		}
		try
		{
			JSONObject _params = paramObject.getJSONObject("params");
			String service_uuid = _params.getString("service_uuid");
			// The reason-70 event is sent only if disableTXNotification returns without throwing.
			bluetooth_le_adapter_service.disableTXNotification(service_uuid);
			
			JSONObject event = new JSONObject();
			event.put("eventid", "onsuccess");
			event.put("reason", 70);
			Native.SendDeviceEvent(objectIdBLE, "_onsuccess", event.toString());
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		catch (Exception e)
		{
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}


	private void writeCharacteristic(JSONObject paramObject) {
		if (bluetooth_le_adapter_service == null) {
			String error_msg = "++ =" + bluetooth_le_adapter_service
								+ " / resetting service_init()";
			android.util.Log.e("talrifen BluetoothLE", error_msg);
		}
		try {
			JSONObject  _params = paramObject.getJSONObject("params");

			String service_uuid = _params.getString("service_uuid");
			String characteristic_uuid = _params.getString("characteristic_uuid");
			String value = _params.getString("value");
			String value_type = _params.getString("valuetype");

			// Stays empty for any valuetype other than "string" or "integer", so an empty array is
			// written.
			byte[] byteValue = new byte[]{};

			if (value_type.equals("string")) {
				byteValue = value.getBytes("UTF-8");
			} else if (value_type.equals("integer")) {
				// The integer format is a count followed by byte values, separated by ':' or ','.
				// For example, "3:1,2,255" gives length 3 and the bytes {1, 2, -1}, because the
				// cast keeps only the low 8 bits. Fewer values than the count make nextToken
				// throw, which the generic catch logs; extra values are ignored.
				StringTokenizer st = new StringTokenizer(value, ":,");
				int byteLength = Integer.parseInt(st.nextToken());

				byteValue = new byte[byteLength];
				for (int i = 0; i < byteLength; ++i) {
					byteValue[i] = (byte) Integer.parseInt(st.nextToken());
				}
			}

			bluetooth_le_adapter_service.writeCharacteristic(service_uuid, characteristic_uuid, byteValue);

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			android.util.Log.e("talrifen BluetoothLE", "Error : " + e);
		}
	}

	
	@Override
	public void candidateBleDevice(BluetoothDevice device, byte[] scan_record,
			int rssi) {
		String address = "";
		try {
			String device_name = device.getName();
			address = device.getAddress();
			JSONObject event;
			// Devices without a name are neither reported nor recorded, so a later callback for
			// the same address that carries a name is still reported.
			if (device_name != null && address != null) {
				if (!arDeviceAddress.contains(address)) {
					arDeviceAddress.add(address);
					event = new JSONObject();
					event.put("eventid", "onscanresult");
					event.put("reason", 12);  // onscanresult
					event.put("devicename", device_name);
					event.put("deviceaddress", address);
					Native.SendDeviceEvent(objectIdBLE, "_onscanresult", event.toString());
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void connect(String address) {
		if (bluetooth_le_adapter_service != null) {
			// The boolean only says whether the request was accepted; it is logged, and no event
			// is sent here.
			if (bluetooth_le_adapter_service.connect(address, objectIdBLE)) {
				Log.v(LOG_TAG, "connectBLE: REQ connect ");
			} else {
				Log.e(LOG_TAG, "connectBLE: failed to connect");
			}
		} else {
			Log.e(LOG_TAG, "connectBLE: bluetooth_le_adapter=null");
		}
	}

	public void disconnect( ) {
		// disconnect is called only when the service reports a live connection; otherwise this
		// method does nothing.
		if (bluetooth_le_adapter_service.isConnected()) {
			try
			{
				bluetooth_le_adapter_service.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public void execute(String m_strAction, JSONObject m_data) {

		TalrifenPermissionManager talrifenPermissionManager = TalrifenPermissionManager.getInstance();
		// The plugin class is registered with the shared manager before the check. When
		// permissions are missing, the request is not dispatched here.
		talrifenPermissionManager.setClazz(getClass());
		if(!talrifenPermissionManager.hasPermissions()) {
			talrifenPermissionManager.permissionrunUiThread();
			return;
		}

		executeBluetoothLE(m_data);
	}


	@Override
	public void onPermissionGranted(JSONObject jsonObjectPermission) {
		// Dispatches the object handed over on grant, the same way execute does after a passing
		// check.
		executeBluetoothLE(jsonObjectPermission);
	}

	@Override
	public void init(JSONObject jsonObject) {
		// Both fields are dereferenced by the scan and GATT methods, so this must run first.
		ble_scanner = new BluetoothLEScanner(mContext);
		bluetooth_le_adapter_service = ((TalrifenActivity)mContext).getBluetoothLEadapterService();
	}

	@Override
	public void release(JSONObject jsonObject) {

	}

	public void scanStart(long timeout, String service_uuid) {
		// A request made while a scan is running is ignored, so no reason-10 event follows.
		if (ble_scanner.isScanning() == false) {
			device_count = 0;

			startScanning(timeout, service_uuid);
		}
	}
	
	public void scanStop() {
		if (ble_scanner.isScanning()) {
			// The flag is set before stopScanning, so it is already true if scanningStopped is
			// called back during that call.
			ble_stoppedScannning = true;
			ble_scanner.stopScanning();
			Log.d(LOG_TAG, "scanStop - stopped scanning by user");
		}
	}

	@Override
	public void scanningStarted() {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventid", "onsuccess");
			event.put("reason", 10);  // Scanning started
			String eventType = "_onsuccess";
			
			Native.SendDeviceEvent(objectIdBLE, eventType, event.toString());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// The scan state is updated even when building the event failed.
		setScanState(true);
	}


	@Override
	public void scanningStopped()
	{
		JSONObject event;
		try
		{
			event = new JSONObject();
			event.put("eventid", "onsuccess");
			
			if (ble_stoppedScannning == true) {
				event.put("reason", 20);  // Scanning stopped by user
				// Reset so that the next scan ending on its own reports 11.
				ble_stoppedScannning = false;
				Log.d(LOG_TAG, "ble_stoppedScannning == true) // true : stopped scanning by user");
			}
			else {
				event.put("reason", 11);  // Scanning finished by blescanner
				Log.d(LOG_TAG, "ble_stoppedScannning == true) // false : finished scanning by blescanner");
			}


			
			Native.SendDeviceEvent(objectIdBLE, "_onsuccess", event.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	
		setScanState(false);
	}
}
