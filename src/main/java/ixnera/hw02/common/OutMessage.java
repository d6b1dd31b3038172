/*
 * Chat text sent from client to server, tagged with the sender's uid and numbered by the client's
 * counter; Sender resends until an ACK echoes that number.
 */
package ixnera.hw02.common;

public class OutMessage extends Message {

	private long uid;
	private String text;

	public OutMessage(long messageNumber, long uid, String text) {
		super(MessageType.OUTMSG, messageNumber);
		this.uid = uid;
		this.text = text;
	}

	public long getUid() {
		return uid;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return String.format("OUTMESSAGE(%d, uid=%d, text=\"%s\")", getMessageNumber(), uid, text);
	}

}
