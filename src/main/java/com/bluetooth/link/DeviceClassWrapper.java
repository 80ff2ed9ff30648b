/*
 * Holds an Android BluetoothClass passed in at construction, with no behavior of its own.
 */
package com.bluetooth.link;

import android.bluetooth.BluetoothClass;

public final class DeviceClassWrapper {

	BluetoothClass btClass;
    protected DeviceClassWrapper(BluetoothClass btClass) {
            this.btClass = btClass;
    }
}
