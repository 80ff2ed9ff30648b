/*
 * Stand-in for the Wireless Messaging API (JSR-120) text message, which no registry serves. Only
 * the member the game calls: setPayloadText(text).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}
