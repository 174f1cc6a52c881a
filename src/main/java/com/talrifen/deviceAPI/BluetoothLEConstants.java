package com.talrifen.deviceAPI;

/**
 * "reason" codes of the BluetoothLE events sent from the adapter service's messages. They differ
 * from the codes BluetoothLE sends itself (10, 11, 12 scan, 20 scan stopped, 50 discovery started,
 * 60 / 70 subscribe / unsubscribe).
 */
public class BluetoothLEConstants {
	public static final int REASON_CONNECTED = 30;
	public static final int REASON_DISCONNECTED = 31;
	public static final int REASON_READ_CHARACTERISTIC_VALUE = 40;
	public static final int REASON_WRITE_CHARACTERISTIC_VALUE = 41;
	public static final int REASON_DISCOVER_SERVICE_FOUND = 51;
	public static final int REASON_SUBSCRIBE_VALUE_ARRAIVAL = 61;
}
