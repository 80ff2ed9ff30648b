/**
 * Sends one text message to the owner's service code on a background thread, then records the
 * charge: it decrements the flag at the owner's charge point, adds the price to the checksum,
 * copies the checksum into the last four flag bytes and rewrites record 1 of the owner's record
 * store. Any exception skips the remaining steps.
 */
final class SmsSender 
	extends Thread {
	
	private ChargeManager owner;
	
	private SmsSender(ChargeManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		javax.wireless.messaging.MessageConnection connection = null;
		try {
			String connectionString = new StringBuffer("sms://").append(ChargeManager.getServiceCode(owner)).toString();
			connection = (javax.wireless.messaging.MessageConnection)javax.microedition.io.Connector.open(connectionString);
			javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage)connection.newMessage("text");
			message.setAddress(connectionString);
			message.setPayloadText(ChargeManager.getPayload(owner));
			connection.send(message);
			ChargeManager.getFlags(owner)[ChargeManager.getChargePoint(owner)]--;
			ChargeManager.setChecksum(owner, ChargeManager.getChecksum(owner) + ChargeManager.getPrice(owner));
			
			for (int i = 0; i < 4; i++) {
				// Low byte goes first: a checksum of 0x01020304 is stored as 04 03 02 01.
				ChargeManager.getFlags(owner)[ChargeManager.getFlags(owner).length - 4 + i] = (byte)(ChargeManager.getChecksum(owner) >> (i << 3));
			}
			
			ChargeManager.setRecordStore(owner, null);
			// With false, a missing store throws instead of being created, so stopped stays unset.
			ChargeManager.setRecordStore(owner, javax.microedition.rms.RecordStore.openRecordStore(ChargeManager.getShortName(owner), false));
			if (ChargeManager.getRecordStore(owner) != null) {
				ChargeManager.getRecordStore(owner).setRecord(1, ChargeManager.getFlags(owner), 0, ChargeManager.getFlags(owner).length);
				ChargeManager.getRecordStore(owner).closeRecordStore();
			}
			ChargeManager.stopped = true;
		} catch (Exception e) {
		}
		
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The signal argument is ignored.
	 */
	SmsSender(ChargeManager owner, byte signal) {
		this(owner);
	}
}
