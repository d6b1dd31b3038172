package ixnera.hw02.common;

/**
 * Base of every message: its type and its number, the first two fields on the wire.
 */
public abstract class Message {

	private MessageType messageType;
	private long messageNumber;

	/**
	 * Each subclass passes its own fixed type here; nothing shown changes either field afterwards.
	 */
	public Message(MessageType messageType, long messageNumber) {
		this.messageType = messageType;
		this.messageNumber = messageNumber;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public long getMessageNumber() {
		return messageNumber;
	}

}
