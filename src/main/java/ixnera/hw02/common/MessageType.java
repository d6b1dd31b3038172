/*
 * Lists the message kinds and the number each writes as the first byte of its encoding. fromNumber
 * maps a number back and throws RuntimeException for anything else, such as 0 or 6.
 */
package ixnera.hw02.common;

public enum MessageType {

	HELLO(1),
	ACK(2),
	BYE(3),
	OUTMSG(4),
	INMSG(5),
	;

	private int number;

	private MessageType(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public static MessageType fromNumber(int num) {
		if (num == HELLO.number)
			return HELLO;
		if (num == ACK.number)
			return ACK;
		if (num == BYE.number)
			return BYE;
		if (num == OUTMSG.number)
			return OUTMSG;
		if (num == INMSG.number)
			return INMSG;

		throw new RuntimeException("No message type for number: " + num);
	}

}
