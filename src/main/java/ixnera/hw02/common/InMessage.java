/*
 * Carries one relayed chat line with its sender's name. The constructor fixes the type to INMSG
 * through Message, and toString shows every field.
 */
package ixnera.hw02.common;

/**
 * INMSG on the wire: type byte, message number, name, text.
 */
public class InMessage extends Message {

	private String name;
	private String text;

	public InMessage(long messageNumber, String name, String text) {
		super(MessageType.INMSG, messageNumber);
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		// Tests compare messages by this string, since Message defines no equals.
		return String.format("INMESSAGE(%d, name=\"%s\", text=\"%s\")", getMessageNumber(), name, text);
	}

}
