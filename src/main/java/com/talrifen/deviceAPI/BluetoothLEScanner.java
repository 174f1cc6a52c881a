package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one BLE scan at a time, optionally limited to devices advertising a service UUID, and ends
 * it after a timeout or on stopScanning. The consumer hears the start, each result and one stop.
 */
public class BluetoothLEScanner {
	private static final String LOG_TAG = "BluetoothLEScanner";

	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner scanner;
	private BluetoothLEScanResultConsumer consumer;
	private boolean scanning = false;

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			finishScan();
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			report(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				report(result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(LOG_TAG, "scan failed: " + errorCode);
			stopScanning();
		}
	};

	public BluetoothLEScanner(Context ctx) {
		BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : null;
	}

	public synchronized void startScanning(BluetoothLEScanResultConsumer consumer, long timeoutMs, String serviceUuid) {
		if (scanning) {
			return;
		}
		if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
			Log.e(LOG_TAG, "Bluetooth is not available or not enabled");
			return;
		}
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		if (serviceUuid != null && !serviceUuid.isEmpty()) {
			try {
				filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuid)).build());
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "invalid service uuid: " + serviceUuid);
				return;
			}
		}
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

		this.consumer = consumer;
		scanner = adapter.getBluetoothLeScanner();
		scanning = true;
		scanner.startScan(filters, settings, scanCallback);
		consumer.scanningStarted();
		handler.postDelayed(timeoutRunnable, timeoutMs);
	}

	public synchronized boolean isScanning() {
		return scanning;
	}

	public void stopScanning() {
		handler.removeCallbacks(timeoutRunnable);
		finishScan();
	}

	private void finishScan() {
		BluetoothLEScanResultConsumer stopped;
		synchronized (this) {
			if (!scanning) {
				return;
			}
			scanning = false;
			try {
				scanner.stopScan(scanCallback);
			} catch (IllegalStateException e) {
				// Bluetooth was turned off during the scan
				Log.w(LOG_TAG, "stopScan: " + e.getMessage());
			}
			stopped = consumer;
		}
		stopped.scanningStopped();
	}

	private void report(ScanResult result) {
		BluetoothLEScanResultConsumer current;
		synchronized (this) {
			if (!scanning) {
				return;
			}
			current = consumer;
		}
		ScanRecord record = result.getScanRecord();
		current.candidateBleDevice(result.getDevice(), record != null ? record.getBytes() : null, result.getRssi());
	}
}
