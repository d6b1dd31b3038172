/*
 * Goodbye notice sent on window close, numbered after the client's last message and carrying its
 * uid.
 */
package ixnera.hw02.common;

public class ByeMessage extends Message {

	private long uid;

	public ByeMessage(long messageNumber, long uid) {
		super(MessageType.BYE, messageNumber);
		this.uid = uid;
	}

	public long getUid() {
		return uid;
	}

	@Override
	public String toString() {
		return String.format("BYE(%d, uid=%d)", getMessageNumber(), uid);
	}

}
