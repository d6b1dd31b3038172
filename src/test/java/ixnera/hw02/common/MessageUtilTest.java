/*
 * Round-trips one message of each of five kinds through MessageUtil and checks the class and
 * string that come back. A packet with an unknown type byte and one cut short must each throw a
 * RuntimeException.
 */
package ixnera.hw02.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The wire format: what is serialized comes back with the same fields; what is not a message is
 * refused.
 */
class MessageUtilTest {

	@Test
	void everyMessageComesBackWithItsFields() {
		// The values press on the edges: non-ASCII names and text, a negative key, and a uid of
		// 4294967296, which needs more than 32 bits.
		List<Message> messages = List.of(
				new HelloMessage(0, "Ana Ćosić", -42),
				new AckMessage(7, 4294967296L),
				new ByeMessage(8, 12),
				new OutMessage(9, 12, "Dobar dan, čovječe!"),
				new InMessage(10, "Ana Ćosić", "Dobar dan, čovječe!"));
		for (Message msg : messages) {
			byte[] data = MessageUtil.serializeMessage(msg);
			Message back = MessageUtil.deserializeMessage(data, 0, data.length);
			assertEquals(msg.getClass(), back.getClass());
			assertEquals(msg.toString(), back.toString());
		}
	}

	@Test
	void unknownTypeAndShortPacketAreRefused() {
		// Type byte 9 followed by eight more bytes is treated here as an unknown type.
		byte[] unknown = { 9, 0, 0, 0, 0, 0, 0, 0, 1 };
		assertThrows(RuntimeException.class, () -> MessageUtil.deserializeMessage(unknown, 0, unknown.length));

		byte[] data = MessageUtil.serializeMessage(new OutMessage(1, 2, "tekst"));
		// Dropping only the final byte checks that a packet one byte short is refused rather than
		// read.
		byte[] cut = Arrays.copyOf(data, data.length - 1);
		assertThrows(RuntimeException.class, () -> MessageUtil.deserializeMessage(cut, 0, cut.length));
	}

}
