package com.bluetooth.link;

import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

	@Test
	public void wrapsTheSocketOfADevice() throws Exception {
		BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
		assertSame(socket, new SocketConnection(socket, true).socket);
	}
}
