/*
 * Converts messages to and from the bytes carried in datagrams. Each encoding is a type byte, then
 * a long message number, then type-specific fields written with DataOutputStream: big-endian longs
 * and strings in modified UTF-8 with a two-byte length prefix. serializeMessage dispatches on the
 * type to a per-type writer run through serialize. deserializeMessage reads the type byte and
 * picks the matching reader lambda. The field order in each writer and reader pair must stay
 * identical, or the peer misreads the fields.
 */
package ixnera.hw02.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageUtil {

	// Serijalizacija svake poruke: prvo napravi ByteArrayOutputStream i DataOutputStream;
	// zatim dos.writeByte / writeLong / writeUTF
	// (vidi DataOutputStream)
	// onda .toByteArray

	private static MsgDeserializer helloDeserializer = (dis) -> {
		// The HELLO reader mirrors serializeHelloMessage: number, name, key.
		long msgNo = dis.readLong();
		String name = dis.readUTF();
		long key = dis.readLong();
		return new HelloMessage(msgNo, name, key);
	};

	/**
	 * ACK and BYE share one layout, number then uid: 1 + 8 + 8 = 17 bytes.
	 */
	private static MsgDeserializer ackDeserializer = (dis) -> {
		long msgNo = dis.readLong();
		long uid = dis.readLong();
		return new AckMessage(msgNo, uid);
	};

	private static MsgDeserializer byeDeserializer = (dis) -> {
		long msgNo = dis.readLong();
		long uid = dis.readLong();
		return new ByeMessage(msgNo, uid);
	};

	/**
	 * The INMSG reader takes number, sender name and text, and no uid, unlike OUTMSG.
	 */
	private static MsgDeserializer inDeserializer = (dis) -> {
		long msgNo = dis.readLong();
		String name = dis.readUTF();
		String text = dis.readUTF();
		return new InMessage(msgNo, name, text);
	};

	/**
	 * The OUTMSG reader takes number, uid and text, in the order serializeOutMsgMessage writes
	 * them.
	 */
	private static MsgDeserializer outDeserializer = (dis) -> {
		long msgNo = dis.readLong();
		long uid = dis.readLong();
		String text = dis.readUTF();
		return new OutMessage(msgNo, uid, text);
	};

	/**
	 * Reads only bytes from offset to offset + length, and ignores any bytes after the last field.
	 * Input that is too short raises EOFException, which is rethrown wrapped in RuntimeException;
	 * the client's callers catch Exception and drop the packet.
	 */
	public static Message deserializeMessage(byte packetData[], int packetOffset, int packetLength) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(packetData, packetOffset, packetLength);
			DataInputStream dis = new DataInputStream(bais);

			// readByte is signed, and fromNumber accepts only 1 to 5, so any other first byte
			// throws here.
			MessageType messageType = MessageType.fromNumber(dis.readByte());
			switch (messageType) {
			case HELLO:
				return helloDeserializer.read(dis);
			case ACK:
				return ackDeserializer.read(dis);
			case BYE:
				return byeDeserializer.read(dis);
			case OUTMSG:
				return outDeserializer.read(dis);
			case INMSG:
				return inDeserializer.read(dis);
			default:
				throw new RuntimeException("Unsupported message type: " + messageType);
			}

		} catch (IOException e) {
			throw new RuntimeException("Could not deserialize message!", e);
		}
	}

	/**
	 * Each cast relies on getMessageType matching the object's class, which the constructors of
	 * the subclasses shown set with their own type.
	 */
	public static byte[] serializeMessage(Message msg) {
		switch (msg.getMessageType()) {
		case HELLO:
			return serializeHelloMessage((HelloMessage) msg);
		case ACK:
			return serializeAckMessage((AckMessage) msg);
		case BYE:
			return serializeByeMessage((ByeMessage) msg);
		case OUTMSG:
			return serializeOutMsgMessage((OutMessage) msg);
		case INMSG:
			return serializeInMsgMessage((InMessage) msg);
		default:
			throw new RuntimeException("Unsupported message type: " + msg.getMessageType());
		}
	}

	/**
	 * Closing dos flushes it before toByteArray. IOException is rethrown as RuntimeException.
	 */
	private static <T extends Message> byte[] serialize(T msg, MsgSerializer<T> msgSerializer) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			DataOutputStream dos = new DataOutputStream(bos);
			msgSerializer.write(dos, msg);
			dos.close();
		} catch (IOException e) {
			throw new RuntimeException("Could not serialize message.", e);
		}

		return bos.toByteArray();
	}

	private static byte[] serializeHelloMessage(HelloMessage msg) {
		return serialize(msg, (dos, m) -> {
			dos.writeByte(m.getMessageType().getNumber());
			dos.writeLong(m.getMessageNumber());
			// A string whose encoding exceeds 65535 bytes makes writeUTF throw, and serialize
			// wraps that error. A HELLO with name "Ana" encodes to 1 + 8 + (2 + 3) + 8 = 22 bytes.
			dos.writeUTF(m.getName());
			dos.writeLong(m.getKey());
		});
	}

	private static byte[] serializeAckMessage(AckMessage msg) {
		return serialize(msg, (dos, m) -> {
			dos.writeByte(m.getMessageType().getNumber());
			dos.writeLong(m.getMessageNumber());
			dos.writeLong(m.getUid());
		});
	}

	private static byte[] serializeByeMessage(ByeMessage msg) {
		return serialize(msg, (dos, m) -> {
			dos.writeByte(m.getMessageType().getNumber());
			dos.writeLong(m.getMessageNumber());
			dos.writeLong(m.getUid());
		});
	}

	private static byte[] serializeInMsgMessage(InMessage msg) {
		return serialize(msg, (dos, m) -> {
			dos.writeByte(m.getMessageType().getNumber());
			dos.writeLong(m.getMessageNumber());
			dos.writeUTF(m.getName());
			dos.writeUTF(m.getText());
		});
	}

	private static byte[] serializeOutMsgMessage(OutMessage msg) {
		return serialize(msg, (dos, m) -> {
			dos.writeByte(m.getMessageType().getNumber());
			dos.writeLong(m.getMessageNumber());
			dos.writeLong(m.getUid());
			dos.writeUTF(m.getText());
		});
	}

	/**
	 * Generic, so each lambda receives the concrete subclass and can call its own getters without
	 * casting.
	 */
	private static interface MsgSerializer<T> {
		void write(DataOutputStream dataOutputStream, T msg) throws IOException;
	}

	private static interface MsgDeserializer {
		Message read(DataInputStream dataIn) throws IOException;
	}
}
