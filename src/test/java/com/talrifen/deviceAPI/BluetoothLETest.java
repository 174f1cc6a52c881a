package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.obtalor.ers.pentaone.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Scan (10 / 12 / 11, 20 on stop), then connect, discover, read, write and subscribe through the GATT service. */
public class BluetoothLETest extends DeviceApiTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private BluetoothAdapter adapter;
	private BluetoothDevice band;

	@Before
	public void radioOn() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		band = adapter.getRemoteDevice(ADDRESS);
		shadowOf(band).setName("Band");
		exec("ble", "BluetoothLE", "constructor", "{}");
	}

	@Test
	public void scanReportsNamedDevicesUntilItEnds() throws Exception {
		exec("ble", "BluetoothLE", "scanStart", "{\"service_uuid\":\"\",\"duration\":\"500\"}");
		event("ble", "_onsuccess", "\"reason\":10");
		ScanCallback radio = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		ScanResult result = new ScanResult(band, null, -50, 0);
		radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		assertEquals("{\"eventid\":\"onscanresult\",\"reason\":12,\"devicename\":\"Band\",\"deviceaddress\":\"" + ADDRESS
				+ "\"}", event("ble", "_onscanresult", ""));
		event("ble", "_onsuccess", "\"reason\":11");
		assertEquals(1, count("ble", "_onscanresult", ""));

		exec("ble", "BluetoothLE", "scanStart", "{\"service_uuid\":\"" + UART + "\",\"duration\":\"60000\"}");
		AppStart.waitFor(() -> count("ble", "_onsuccess", "\"reason\":10") == 2, "the second scan");
		exec("ble", "BluetoothLE", "scanStop", "{}");
		event("ble", "_onsuccess", "\"reason\":20");
	}

	@Test
	public void invalidAddressIsToldToTheUser() throws Exception {
		exec("ble", "BluetoothLE", "connect", "{\"device_address\":\"band\"}");
		AppStart.waitFor(() -> "Invalid device address: band".equals(ShadowToast.getTextOfLatestToast()), "the toast");
	}

	@Test
	public void gattResultsReachTheEngine() throws Exception {
		exec("ble", "BluetoothLE", "connect", "{\"device_address\":\"" + ADDRESS + "\"}");
		AppStart.waitFor(() -> !shadowOf(band).getBluetoothGatts().isEmpty(), "the GATT connection");
		BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
		BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		uart.addCharacteristic(rx);
		uart.addCharacteristic(tx);
		shadowOf(gatt).addDiscoverableService(uart);
		shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		event("ble", "_onsuccess", "\"reason\":" + BluetoothLEConstants.REASON_CONNECTED);

		exec("ble", "BluetoothLE", "discoverServices", "{}");
		event("ble", "_onsuccess", "\"reason\":50");
		event("ble", "_onsuccess", "\"service_uuid\":\"" + UART.toString().toUpperCase() + "\"");

		rx.setValue("hello".getBytes(StandardCharsets.UTF_8));
		String characteristic = "{\"service_uuid\":\"" + UART + "\",\"characteristic_uuid\":\"" + RX + "\"";
		exec("ble", "BluetoothLE", "readCharacteristic", characteristic + "}");
		event("ble", "_onsuccess", "\"reason\":" + BluetoothLEConstants.REASON_READ_CHARACTERISTIC_VALUE + ",\"message\":\"hello\"");

		exec("ble", "BluetoothLE", "writeCharacteristic", characteristic + ",\"value\":\"3:10,20,300\",\"valuetype\":\"integer\"}");
		event("ble", "_onsuccess", "\"reason\":" + BluetoothLEConstants.REASON_WRITE_CHARACTERISTIC_VALUE);
		assertArrayEquals(new byte[] {10, 20, 44}, shadowOf(gatt).getLatestWrittenBytes());

		exec("ble", "BluetoothLE", "subscribe", "{\"service_uuid\":\"" + UART + "\"}");
		event("ble", "_onsuccess", "\"reason\":60");
		tx.setValue("tick".getBytes(StandardCharsets.UTF_8));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx); // the band notifies
		event("ble", "_onsubscriberesult", "\"message\":\"tick\"");
	}
}
