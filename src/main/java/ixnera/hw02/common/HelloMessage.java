/*
 * Handshake opener carrying a name and a key; the client sends it numbered 0 with a random key and
 * reads its uid from the reply ACK.
 */
package ixnera.hw02.common;

public class HelloMessage extends Message {

	private String name;
	private long key;

	public HelloMessage(long messageNumber, String name, long key) {
		super(MessageType.HELLO, messageNumber);
		this.name = name;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public long getKey() {
		return key;
	}

	@Override
	public String toString() {
		return String.format("HELLO(%d, \"%s\", %d)", getMessageNumber(), name, key);
	}

}
