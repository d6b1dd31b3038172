/*
 * Acknowledgement carrying the number of the confirmed message and a uid, which the client reads
 * during the handshake.
 */
package ixnera.hw02.common;

public class AckMessage extends Message {

	private long uid;

	public AckMessage(long messageNumber, long uid) {
		super(MessageType.ACK, messageNumber);
		this.uid = uid;
	}

	public long getUid() {
		return uid;
	}

	@Override
	public String toString() {
		return String.format("ACK(%d, uid=%d)", getMessageNumber(), uid);
	}

}
