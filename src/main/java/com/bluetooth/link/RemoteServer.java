/*
 * Pairs a Bluetooth device with a URL string, alongside an integer-keyed table of DataElement
 * attributes and a flags value starting at 0.
 */
package com.bluetooth.link;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;

import javax.bluetooth.DataElement;

public final class RemoteServer {

	Hashtable<Integer, DataElement> attributes = new Hashtable<Integer, DataElement>();
	public int flags = 0;
	BluetoothDevice device;
	String url;

	public RemoteServer(BluetoothDevice device, String url) {
		this.device = device;
		this.url = url;
	}
}
