package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the progress and results of a BluetoothLEScanner scan.
 */
public interface BluetoothLEScanResultConsumer {
	void candidateBleDevice(BluetoothDevice device, byte[] scanRecord, int rssi);

	void scanningStarted();

	/**
	 * Called once per scan, whether it timed out or was stopped.
	 */
	void scanningStopped();
}
