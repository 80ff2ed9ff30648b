/*
 * Stand-in for the Wireless Messaging API (JSR-120) message, which no registry serves. Only the
 * member the game calls: setAddress(address).
 */
package javax.wireless.messaging;

public interface Message {

	void setAddress(String addr);
}
