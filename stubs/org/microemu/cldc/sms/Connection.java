/*
 * The billing stand-in: the sms:// connection that MicroEmulator's Connector.open finds for the
 * scheme (it loads org.microemu.cldc.<scheme>.Connection and calls openConnection). It answers
 * unpaid: send fails with an IOException. Only a test's own call to setAccepting(true) makes it
 * accept; no game code calls it, and nothing else (no start argument, property or file) does.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private static volatile boolean accepting;

	/** For tests only: true makes send return normally, false (the start value) makes it fail. */
	public static void setAccepting(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		return this;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	/** Answers under the class's lock, so a test holding that lock keeps the message in flight. */
	public void send(Message msg) throws IOException {
		synchronized (Connection.class) {
			if (!accepting) {
				throw new IOException("sms: not paid");
			}
		}
	}

	public void close() throws IOException {
	}

	private static final class Text implements TextMessage {

		public void setAddress(String addr) {
		}

		public void setPayloadText(String data) {
		}
	}
}
