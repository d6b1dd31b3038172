/*
 * Starts the server once on a free port and talks to it from loopback sockets that encode and
 * decode with MessageUtil. HELLO, OUTMSG and BYE must be acked with the sender's message number.
 * Each line is relayed as INMSG to the connected peers, the sender included. A BYE stops further
 * copies, and a peer that never acks receives exactly ten copies and is dropped.
 */
package ixnera.hw02.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ixnera.hw02.common.AckMessage;
import ixnera.hw02.common.ByeMessage;
import ixnera.hw02.common.HelloMessage;
import ixnera.hw02.common.InMessage;
import ixnera.hw02.common.Message;
import ixnera.hw02.common.MessageUtil;
import ixnera.hw02.common.OutMessage;

/**
 * The server, started as from the console, and plain UDP peers on 127.0.0.1 that speak the wire
 * format.
 */
class MainTest {

	/**
	 * Set once in startServer and shared by every test, as all tests use the one server.
	 */
	private static int port;

	@BeforeAll
	static void startServer() throws IOException {
		// Borrows a port the OS reports free by binding and closing a probe; another process could
		// still take it first.
		try (DatagramSocket probe = new DatagramSocket()) {
			port = probe.getLocalPort();
		}
		// Nothing waits for the server to bind, which is why hello resends.
		Thread server = new Thread(() -> Main.main(new String[] { String.valueOf(port) }));
		server.setDaemon(true);
		server.start();
	}

	private static DatagramSocket peer() throws IOException {
		// The 2 s timeout turns a missing reply into the SocketTimeoutException that several tests
		// expect.
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(2000);
		return peer;
	}

	private static void send(DatagramSocket peer, Message msg) throws IOException {
		byte[] data = MessageUtil.serializeMessage(msg);
		peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}

	private static String receive(DatagramSocket peer) throws IOException {
		return receiveMessage(peer).toString();
	}

	private static Message receiveMessage(DatagramSocket peer) throws IOException {
		byte[] buffer = new byte[1500];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		peer.receive(dp);
		return MessageUtil.deserializeMessage(dp.getData(), dp.getOffset(), dp.getLength());
	}

	/**
	 * Says HELLO, again while the server is still starting, and returns the uid from its ACK.
	 */
	private static long hello(DatagramSocket peer, String name, long key) throws IOException {
		// Timeouts on the first two attempts resend HELLO; on the third the timeout propagates. A
		// reply other than an ACK fails the cast.
		for (int attempt = 1;; attempt++) {
			send(peer, new HelloMessage(0, name, key));
			AckMessage ack;
			try {
				ack = (AckMessage) receiveMessage(peer);
			} catch (SocketTimeoutException e) {
				if (attempt == 3) throw e;
				continue;
			}
			assertEquals(0, ack.getMessageNumber());
			return ack.getUid();
		}
	}

	@Test
	void helloOutMsgAndByeAreAckedAndLinesRelayedToAll() throws IOException {
		try (DatagramSocket ana = peer(); DatagramSocket ivo = peer()) {
			long anaUid = hello(ana, "ana", 1);
			// A repeated HELLO with the same name and key must return the same uid.
			assertEquals(anaUid, hello(ana, "ana", 1));
			long ivoUid = hello(ivo, "ivo", 2);

			String relayed = new InMessage(1, "ana", "bok svima").toString();
			send(ana, new OutMessage(1, anaUid, "bok svima"));
			// The ACK and the sender's own relayed copy may arrive in either order, so they are
			// compared as a set.
			assertEquals(Set.of(new AckMessage(1, anaUid).toString(), relayed),
					List.of(receive(ana), receive(ana)).stream().collect(Collectors.toSet()));
			assertEquals(relayed, receive(ivo));
			// Both peers ack number 1, so no resent INMSG turns up in later receives.
			send(ana, new AckMessage(1, anaUid));
			send(ivo, new AckMessage(1, ivoUid));

			// Number 3 skips 2; it is still acked, but nothing reaches ivo.
			send(ana, new OutMessage(3, anaUid, "krivi broj"));
			assertEquals(new AckMessage(3, anaUid).toString(), receive(ana));
			assertThrows(SocketTimeoutException.class, () -> receive(ivo));

			send(ana, new ByeMessage(2, anaUid));
			assertEquals(new AckMessage(2, anaUid).toString(), receive(ana));
			// After BYE the same name and key register anew with a different uid.
			assertNotEquals(anaUid, hello(ana, "ana", 1));
		}
	}

	@Test
	void peerThatSaysByeWhileAMessageIsResentGetsNoMoreCopies() throws IOException {
		try (DatagramSocket ivo = peer()) {
			long ivoUid = hello(ivo, "ivo", 5);
			send(ivo, new OutMessage(1, ivoUid, "jesi tu"));
			assertEquals(Set.of(new AckMessage(1, ivoUid).toString(), new InMessage(1, "ivo", "jesi tu").toString()),
					List.of(receive(ivo), receive(ivo)).stream().collect(Collectors.toSet()));

			send(ivo, new ByeMessage(2, ivoUid));
			assertEquals(new AckMessage(2, ivoUid).toString(), receive(ivo));
			// 7 s is longer than the 5 s resend gap, so the BYE must have stopped the copies still
			// owed to ivo.
			ivo.setSoTimeout(7000);
			assertThrows(SocketTimeoutException.class, () -> receive(ivo));
		}
	}

	/**
	 * Takes about a minute: the server resends every 5 s.
	 */
	@Test
	void peerThatNeverAcksIsGivenUpAfterTenSends() throws IOException {
		try (DatagramSocket mute = peer(); DatagramSocket ana = peer()) {
			long muteUid = hello(mute, "mute", 3);
			long anaUid = hello(ana, "ana", 4);
			send(ana, new OutMessage(1, anaUid, "ima li koga"));
			receive(ana);
			receive(ana);
			// Only mute is left with an unacked copy.
			send(ana, new AckMessage(1, anaUid));

			mute.setSoTimeout(7000);
			int copies = 0;
			try {
				// The loop allows an eleventh copy, so an extra send would be counted and fail the
				// check for exactly ten.
				while (copies <= 10) {
					assertEquals(new InMessage(1, "ana", "ima li koga").toString(), receive(mute));
					copies++;
				}
			} catch (SocketTimeoutException e) {
				// nothing more comes
			}
			assertEquals(10, copies);
			// Once given up, mute gets a fresh uid for the same HELLO.
			assertNotEquals(muteUid, hello(mute, "mute", 3));
		}
	}

}
