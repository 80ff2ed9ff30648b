/*
 * Robolectric tests for BluetoothScanner. A fresh Activity is handed to k before each test, and
 * each test then drives the scanner's receivers or server thread directly. They check receiver
 * registration and discovery start, which found devices are kept, unregistering when discovery
 * ends, and that the server thread reads every entry in order.
 */
package com.bluetooth.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.k;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The test plays the Android host: it hands its Activity to org.meteoroid.core.k.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

	/**
	 * JUnit builds a new test instance per test method, so every test starts with its own unused
	 * scanner.
	 */
	private final BluetoothScanner scanner = new BluetoothScanner();
	private Activity activity;

	@Before
	public void handActivityToScanner() {
		// setup() takes the Activity through create, start and resume, so it is a running host
		// before any test body.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		k.setActivity(activity);
	}

	/**
	 * Builds a fake device whose BluetoothClass is read from a parcel holding only the class int.
	 */
	static BluetoothDevice device(String address, int deviceClass) {
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(deviceClass);
		// Rewinds the parcel so createFromParcel reads back the int just written.
		parcel.setDataPosition(0);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		return device;
	}

	/**
	 * Matches a bare Intent carrying the action against receivers registered on the Application,
	 * so an empty list means none is left.
	 */
	private List<BroadcastReceiver> receiversFor(String action) {
		return shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(action));
	}

	@Test
	public void startInquiryRegistersBothReceiversAndStartsDiscovery() {
		assertTrue(scanner.startInquiry(null));
		// Exactly one receiver per action is expected, and it must be the scanner's own.
		assertEquals(Arrays.asList(scanner.foundReceiver), receiversFor(BluetoothDevice.ACTION_FOUND));
		assertEquals(Arrays.asList(scanner.finishedReceiver), receiversFor(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void foundSmartphoneIsCollectedAndOtherPhoneIsNot() {
		BluetoothDevice smartphone = device("00:11:22:33:44:01", BluetoothClass.Device.PHONE_SMART);
		BluetoothDevice cellular = device("00:11:22:33:44:02", BluetoothClass.Device.PHONE_CELLULAR);
		for (BluetoothDevice found : Arrays.asList(smartphone, cellular)) {
			// Delivers each device straight to the receiver, with no real broadcast.
			scanner.foundReceiver.onReceive(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		// Only the PHONE_SMART device is kept; the PHONE_CELLULAR one is dropped.
		assertEquals(Arrays.asList(smartphone), scanner.foundDevices);
	}

	@Test
	public void discoveryFinishedUnregistersBothReceivers() {
		// Receivers are registered by hand, so this test depends on the finished handler alone,
		// not on startInquiry.
		activity.registerReceiver(scanner.foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		activity.registerReceiver(scanner.finishedReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		scanner.finishedReceiver.onReceive(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue(receiversFor(BluetoothDevice.ACTION_FOUND).isEmpty());
		assertTrue(receiversFor(BluetoothAdapter.ACTION_DISCOVERY_FINISHED).isEmpty());
	}

	@Test
	public void serverThreadGoesOnPastAFailingEntry() throws InterruptedException {
		final List<Integer> read = new ArrayList<Integer>();
		// Records every index requested through get, showing which entries the thread reached.
		scanner.entries = new ArrayList<BluetoothScanner.ScanEntry>() {
			@Override
			public BluetoothScanner.ScanEntry get(int n) {
				read.add(n);
				return super.get(n);
			}
		};
		scanner.uuid = UUID.randomUUID();
		for (int n = 0; n < 3; n++) {
			BluetoothScanner.ScanEntry entry = scanner.new ScanEntry();
			// entry 1 has no device, so it throws
			entry.info = new DeviceInfo(n == 1 ? null : device("00:11:22:33:44:0" + n, BluetoothClass.Device.PHONE_SMART));
			entry.index = n;
			scanner.entries.add(entry);
		}
		scanner.serverThread.start();
		// join waits for the thread to end, so the assertion sees every read.
		scanner.serverThread.join();
		// The LinkedHashSet drops repeated reads but keeps first-seen order, so 0, 1, 2 shows
		// entry 2 was reached after entry 1 failed.
		assertEquals(Arrays.asList(0, 1, 2), new ArrayList<Integer>(new LinkedHashSet<Integer>(read)));
	}
}
