/*
 * Stand-in for the Wireless Messaging API (JSR-120) connection, which no registry serves. Only the
 * members the game calls: newMessage(type) and send(message); close() comes from Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
