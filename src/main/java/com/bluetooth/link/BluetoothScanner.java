/*
 * Collects nearby Bluetooth smartphones through Android device discovery. startInquiry registers
 * foundReceiver and finishedReceiver on the Context from k.getActivity(), then starts discovery on
 * the default adapter. foundReceiver appends each found device of class PHONE_SMART to
 * foundDevices, and finishedReceiver unregisters both receivers when discovery ends. serverThread,
 * when started, builds a RemoteServer for each entry from its device and the uuid string.
 */
package com.bluetooth.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

import org.meteoroid.core.k;

public final class BluetoothScanner {

	/**
	 * Inquiry access codes and option values with the same numbers as the javax.bluetooth
	 * DiscoveryAgent constants.
	 */
	public static final int LIAC = 0x9e8b00;
	public static final int GIAC = 0x9e8b33;
	public static final int CACHED = 0x00;
	public static final int PREKNOWN = 0x01;
	public static final int NOT_DISCOVERABLE = 0x00;

	public static final BluetoothScanner INSTANCE = new BluetoothScanner();
	protected static ScanListener activeListener;
	ScanListener listener;

	public UUID uuid;

	protected final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = "name = " + device.getName();
				String add = "add = " + device.getAddress();
				// Both the major class PHONE and the device class PHONE_SMART must match; any
				// other device is ignored.
				if (device.getBluetoothClass().getMajorDeviceClass() == android.bluetooth.BluetoothClass.Device.Major.PHONE
						&& device.getBluetoothClass().getDeviceClass() == android.bluetooth.BluetoothClass.Device.PHONE_SMART) {
					foundDevices.add(device);
				}
			}
		}
	};

	protected final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				// Unregistering both receivers lets a later startInquiry register them again.
				k.getActivity().unregisterReceiver(foundReceiver);
				k.getActivity().unregisterReceiver(finishedReceiver);
			}
		}
	};

	/**
	 * Starts a scan: both receivers are registered with the host's activity, then the default
	 * adapter's discovery starts.
	 */
	public boolean startInquiry(ScanListener listener) {
		this.listener = listener;
		k.getActivity().registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		k.getActivity().registerReceiver(finishedReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	boolean scanning = false;
	int index = 0;
	ArrayList<ScanEntry> entries = new ArrayList<ScanEntry>();

	public Thread serverThread = new Thread() {
		@Override
		public final void run() {
			// uuid must be set before the thread runs; an exception for one entry is ignored and
			// the loop goes on to the next.
			for (int n = 0; n < entries.size(); n++) {
				RemoteServer server = null;
				try {
					BluetoothDevice device = entries.get(n).info.device;
					String name = "server name = " + device.getName();
					server = new RemoteServer(device, uuid.toString());
				} catch (Exception e) {}
			}
		}
	};

	public Vector<BluetoothDevice> foundDevices = new Vector<BluetoothDevice>();

	/**
	 * Pairs a DeviceInfo with an index.
	 */
	protected final class ScanEntry {
		DeviceInfo info;
		int index;
	}
}
