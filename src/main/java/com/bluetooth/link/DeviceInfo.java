/*
 * Holds one Bluetooth device reference in a package-private wrapper.
 */
package com.bluetooth.link;

import android.bluetooth.BluetoothDevice;

final class DeviceInfo {

	BluetoothDevice device;

	DeviceInfo(BluetoothDevice device) {
		this.device = device;
	}
}
