package com.talrifen.deviceAPI;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service holding one GATT connection to a BLE device. Results are posted to the activity's
 * handler as messages (see the MESSAGE_ codes) whose bundle carries "OBJECTID" (the plugin object
 * that asked), "VALUE" (bytes read, written or notified) or "TEXT" (a message for the user).
 */
public class BluetoothLEAdapterService extends Service {
	private static final String LOG_TAG = "BluetoothLEAdapterService";

	public static final int MESSAGE_CONNECTED = 1;
	public static final int MESSAGE_DISCONNECTED = 2;
	public static final int MESSAGE_SERVICES_DISCOVERED = 3;
	public static final int MESSAGE_CHARACTERISTIC_READ = 4;
	public static final int MESSAGE_CHARACTERISTIC_WRITTEN = 5;
	public static final int MESSAGE_NOTIFICATION_STATE_WRITTEN = 6;
	public static final int MESSAGE_TOAST = 7;
	public static final int MESSAGE_TX_NOTIFICATION = 8;

	public static final String PARCEL_OBJECTID = "OBJECTID";
	public static final String PARCEL_VALUE = "VALUE";
	public static final String PARCEL_TEXT = "TEXT";

	/** Client characteristic configuration descriptor, which switches notifications on and off. */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private Handler activityHandler;
	private String objectId;
	private volatile boolean connected = false;
	private volatile boolean txNotificationEnabled = false;

	public class LocalBinder extends Binder {
		public BluetoothLEAdapterService getService() {
			return BluetoothLEAdapterService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		closeGatt();
		return super.onUnbind(intent);
	}

	public void setActivityHandler(Handler handler) {
		activityHandler = handler;
	}

	/**
	 * Connects to the device, dropping any earlier connection. The result arrives as
	 * MESSAGE_CONNECTED or MESSAGE_DISCONNECTED for objectId.
	 */
	public boolean connect(String address, String objectId) {
		this.objectId = objectId;
		if (adapter == null || !adapter.isEnabled()) {
			sendText("Bluetooth is not enabled");
			return false;
		}
		BluetoothDevice device;
		try {
			device = adapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			sendText("Invalid device address: " + address);
			return false;
		}
		closeGatt();
		gatt = device.connectGatt(this, false, gattCallback);
		return gatt != null;
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public synchronized void discoverServices(String objectId) {
		this.objectId = objectId;
		if (gatt == null || !gatt.discoverServices()) {
			sendText("Service discovery could not start");
		}
	}

	public synchronized List<BluetoothGattService> getSupportedGattServices() {
		if (gatt == null) {
			return new ArrayList<BluetoothGattService>();
		}
		return gatt.getServices();
	}

	public boolean isEnabledTXNotification() {
		return txNotificationEnabled;
	}

	public synchronized boolean readCharacteristic(String serviceUuid, String characteristicUuid) {
		BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
		return characteristic != null && gatt.readCharacteristic(characteristic);
	}

	public synchronized boolean writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
		if (characteristic == null) {
			return false;
		}
		characteristic.setValue(value);
		return gatt.writeCharacteristic(characteristic);
	}

	/**
	 * Subscribes to the first characteristic of the service that notifies or indicates (its TX
	 * characteristic); each value it sends arrives as MESSAGE_TX_NOTIFICATION.
	 */
	public boolean enableTXNotification(String serviceUuid) {
		return setTXNotification(serviceUuid, true);
	}

	public boolean disableTXNotification(String serviceUuid) {
		return setTXNotification(serviceUuid, false);
	}

	private synchronized boolean setTXNotification(String serviceUuid, boolean enable) {
		BluetoothGattService service = findService(serviceUuid);
		if (service == null) {
			return false;
		}
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			int properties = characteristic.getProperties();
			boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
			if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 && !indicate) {
				continue;
			}
			gatt.setCharacteristicNotification(characteristic, enable);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
						: indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
						: BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			txNotificationEnabled = enable;
			return true;
		}
		sendText("No notifying characteristic in service " + serviceUuid);
		return false;
	}

	private BluetoothGattService findService(String serviceUuid) {
		if (gatt == null) {
			sendText("Not connected");
			return null;
		}
		BluetoothGattService service = null;
		try {
			service = gatt.getService(UUID.fromString(serviceUuid));
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "invalid service uuid: " + serviceUuid);
		}
		if (service == null) {
			sendText("Service not found: " + serviceUuid);
		}
		return service;
	}

	private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid) {
		BluetoothGattService service = findService(serviceUuid);
		if (service == null) {
			return null;
		}
		BluetoothGattCharacteristic characteristic = null;
		try {
			characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "invalid characteristic uuid: " + characteristicUuid);
		}
		if (characteristic == null) {
			sendText("Characteristic not found: " + characteristicUuid);
		}
		return characteristic;
	}

	private synchronized void closeGatt() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		connected = false;
		txNotificationEnabled = false;
	}

	private void sendMessage(int what, byte[] value, String text) {
		Handler handler = activityHandler;
		if (handler == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString(PARCEL_OBJECTID, objectId);
		if (value != null) {
			bundle.putByteArray(PARCEL_VALUE, value);
		}
		if (text != null) {
			bundle.putString(PARCEL_TEXT, text);
		}
		Message message = Message.obtain(handler, what);
		message.setData(bundle);
		message.sendToTarget();
	}

	private void sendText(String text) {
		Log.w(LOG_TAG, text);
		sendMessage(MESSAGE_TOAST, null, text);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (g != gatt) {
				g.close();
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				sendMessage(MESSAGE_CONNECTED, null, null);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				closeGatt();
				sendMessage(MESSAGE_DISCONNECTED, null, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MESSAGE_SERVICES_DISCOVERED, null, null);
			} else {
				sendText("Service discovery failed: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MESSAGE_CHARACTERISTIC_READ, characteristic.getValue(), null);
			} else {
				sendText("Read failed: " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MESSAGE_CHARACTERISTIC_WRITTEN, characteristic.getValue(), null);
			} else {
				sendText("Write failed: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			sendMessage(MESSAGE_TX_NOTIFICATION, characteristic.getValue(), null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MESSAGE_NOTIFICATION_STATE_WRITTEN, descriptor.getValue(), null);
			} else {
				txNotificationEnabled = false;
				sendText("Notification state write failed: " + status);
			}
		}
	};
}
