/*
 * Wraps an Android BluetoothSocket as a Connection and records whether it is the server end, along
 * with a list of byte buffers and ready and closed flags.
 */
package com.bluetooth.link;

import android.bluetooth.BluetoothSocket;

import java.util.Vector;

import javax.microedition.io.Connection;

public final class SocketConnection implements Connection {

	protected boolean closed = false;
	public BluetoothSocket socket;
	Vector<byte[]> buffers = new Vector<byte[]>();
	protected boolean isServer;
	boolean ready = false;

	public SocketConnection(BluetoothSocket socket, boolean isServer) {
		this.socket = socket;
		this.isServer = isServer;
	}

	@Override
	public final void close() {}
}
