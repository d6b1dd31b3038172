/*
 * Runs a UDP chat client against one server address and port. main sends a HELLO numbered 0 up to
 * five times, waiting 5 s each time, and takes the uid from the first ACK before building the
 * Swing window on the event thread. A background thread reads every datagram. ACKs go into
 * receivedQueue for the Sender worker, and INMSG packets are shown when they carry the next
 * expected server number and are acknowledged either way. Each typed line goes out as an OUTMSG
 * numbered from myCounter, resent until a matching ACK arrives. Closing the window sends a BYE,
 * closes the socket and exits.
 */
package ixnera.hw02.client;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import ixnera.hw02.common.AckMessage;
import ixnera.hw02.common.ByeMessage;
import ixnera.hw02.common.HelloMessage;
import ixnera.hw02.common.InMessage;
import ixnera.hw02.common.Message;
import ixnera.hw02.common.MessageType;
import ixnera.hw02.common.MessageUtil;
import ixnera.hw02.common.OutMessage;

public class Main {

	/**
	 * Every outgoing packet in this class is addressed to ip and port, never to the source address
	 * of a received datagram.
	 */
	private InetAddress ip;
	private int port;
	private DatagramSocket socket;
	/**
	 * Number of the last message this client sent. It is pre-incremented, so the first OUTMSG gets
	 * 1 (HELLO used 0) and BYE takes the number after the last chat line.
	 */
	private long myCounter = 0;
	/**
	 * Number of the last accepted INMSG; only serverCounter + 1 is accepted next.
	 */
	private long serverCounter = 0;
	/**
	 * Assigned by the server in its ACK to HELLO and put into every ACK, OUTMSG and BYE this
	 * client sends.
	 */
	private long uid;
	private String name;

	/**
	 * Hand-off from the reader thread to Sender: only ACK messages are put here. An ACK arriving
	 * while no Sender is waiting stays queued until the next Sender polls it.
	 */
	private BlockingQueue<Message> receivedQueue = new LinkedBlockingDeque<>();

	private JTextArea jta;
	private JTextField tf;

	/**
	 * Expects the socket already used for the handshake, and is invoked on the event thread from
	 * main.
	 */
	public Main(InetAddress ip, int port, DatagramSocket socket, String name, long uid) {
		super();
		this.ip = ip;
		this.port = port;
		this.socket = socket;
		this.uid = uid;
		this.name = name;
		
		initGUI();
	}

	private void initGUI() {
		JFrame frame = new JFrame("Chat client: " + name);
		// Although the frame only disposes itself, the windowClosing listener calls System.exit,
		// so closing the window ends the whole process.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				performShutdown();
				System.exit(0);
			}
		});
		frame.getContentPane().setLayout(new BorderLayout());

		tf = new JTextField();
		frame.getContentPane().add(tf, BorderLayout.PAGE_START);

		jta = new JTextArea();
		frame.getContentPane().add(new JScrollPane(jta), BorderLayout.CENTER);
		
		// Enter trims and clears the field, then hands the text to sendTextToChat, which ignores
		// an empty result.
		tf.addActionListener((e) -> {
			String s = tf.getText().trim();
			tf.setText("");
			sendTextToChat(s);
		});

		// The reader thread starts only after tf and jta exist, because processSocket appends to
		// jta.
		new Thread(() -> processSocket()).start();
		
		frame.setSize(600, 300);
		frame.setVisible(true);

	}

	/**
	 * Loops until receive throws SocketException on a closed socket, which happens after
	 * performShutdown. Any other receive or decode error only drops that packet.
	 */
	private void processSocket() {
		while (true) {
			// A datagram longer than 1500 bytes is truncated to this buffer by receive.
			byte[] rcvbuf = new byte[1500];
			DatagramPacket rcvd = new DatagramPacket(rcvbuf, rcvbuf.length);
			try {
				// Sets the timeout back to blocking forever, because main set 5000 ms on the same
				// socket for the handshake.
				socket.setSoTimeout(0);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			try {
				socket.receive(rcvd);
			} catch (SocketException e) {
				if (socket.isClosed()) {
					return;
				}
				e.printStackTrace();
				continue;
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}

			Message message;
			try {
				// Any decode failure, including an unknown type byte, skips the packet.
				message = MessageUtil.deserializeMessage(rcvd.getData(), rcvd.getOffset(), rcvd.getLength());
			} catch (Exception e) {
				System.out.println("Greška pri deserijalizaciji primljenog paketa.");
				e.printStackTrace(System.out);
				continue;
			}

			// ACKs are not matched here; Sender compares their numbers.
			if (message.getMessageType() == MessageType.ACK) {
				try {
					receivedQueue.put(message);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			}

			if (message.getMessageType() == MessageType.INMSG) {
				InMessage inMessage = (InMessage) message;

				boolean isNew = false;
				// For example, with serverCounter 3, message 4 is shown and the counter becomes 4;
				// a resent 4 or an early 6 is only logged.
				if (message.getMessageNumber() != serverCounter + 1) {
					System.out.println("Dobio sam neočekivano numeriranu poruku; očekivao sam broj "
							+ (serverCounter + 1) + "; " + message);
				} else {
					isNew = true;
					serverCounter++;
				}

				if (isNew) {
					// prikaži poruku na ekranu
					String text = 
							"[" + rcvd.getSocketAddress() + "] Poruka od korisnika: " + inMessage.getName() + "\n"
							+ inMessage.getText() + "\n\n";
					// Swing components are updated only on the event thread, so the append is
					// posted with invokeLater from this reader thread.
					SwingUtilities.invokeLater(() -> jta.append(text));
				}

				// pošalji potvrdu u svakom slučaju
				AckMessage ackMessage = new AckMessage(message.getMessageNumber(), uid);

				// The ACK echoes the received number even for a duplicate, so a resent message is
				// acknowledged again.
				System.out.println("Šaljem: " + ackMessage);
				byte[] sendData = MessageUtil.serializeMessage(ackMessage);
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length);
				sendPacket.setAddress(ip);
				sendPacket.setPort(port);
				System.out.println("Šaljem: " + ackMessage);
				try {
					socket.send(sendPacket);
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}

			} // INMSG

			// neočekivana poruka, ignoriraj
			System.out.println("Dobio sam neočekivanu poruku! Zanemarujem. " + message);

		} // while
	}

	/**
	 * The field stays disabled until Sender.done, so the UI starts at most one Sender at a time.
	 */
	private void sendTextToChat(String s) {
		if (s.isEmpty()) return;
		tf.setEnabled(false);
		(new Sender(s)).execute();
	}

	/**
	 * doInBackground runs on a worker thread and done runs on the event thread.
	 */
	class Sender extends SwingWorker<Void, Void> {

		private String text;

		public Sender(String text) {
			super();
			this.text = text;
		}

		/**
		 * The same OUTMSG, with the same number, is resent on each of five attempts. An ACK with
		 * another number, for example a stale ACK 2 while sending 3, is logged and leads to a
		 * resend. The worst case is about 25 s before giving up.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			// napravi outMsg
			OutMessage outMessage = new OutMessage(++myCounter, uid, text);
			// šalji paket i čekaj potvrdu do 5 sekundi
			for (int i = 0; i < 5; i++) {
				byte[] sendData = MessageUtil.serializeMessage(outMessage);
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length);
				sendPacket.setAddress(ip);
				sendPacket.setPort(port);
				System.out.println("Šaljem: " + outMessage);
				try {
					socket.send(sendPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// pričekaj potvrdu do 5 sekundi
				Message ack = receivedQueue.poll(5, TimeUnit.SECONDS);
				// A null result means 5 s passed without any ACK, so the loop resends.
				if (ack == null) {
					// timeout
				} else {
					// Only the message number is compared; the ACK's uid is not checked.
					if (ack.getMessageNumber() == outMessage.getMessageNumber()) {
						// ovo je očekivano; ja mogu postaviti da sam zaprimio poruku
						System.out.println("Dobio sam ispravnu potvrdu!");
						return null;
					} else {
						System.out.println("Potvrda je s krivim brojem! Ignoriram.");
					}
				}
			}

			// ako sam došao ovamo, nisam dobio potvrdu ni nakon 5 pokušaja
			System.out.println("Nisam uspio dobiti potvrdu za paket: " + outMessage);
			return null;
		}

		/**
		 * Runs after doInBackground returns or throws, so the field is re-enabled in both cases.
		 */
		@Override
		protected void done() {
			tf.setEnabled(true);
			tf.requestFocusInWindow();
		}
	}

	/**
	 * Sends BYE once without waiting for an ACK. Closing the socket afterwards makes the blocked
	 * receive in processSocket throw, which ends that thread.
	 */
	private void performShutdown() {
		// pošalji ByeMsg
		ByeMessage byeMessage = new ByeMessage(++myCounter, uid);
		byte[] sendData = MessageUtil.serializeMessage(byeMessage);
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length);
		sendPacket.setAddress(ip);
		sendPacket.setPort(port);
		System.out.println("Šaljem: " + byeMessage);
		try {
			socket.send(sendPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket.close();
	}

	/**
	 * Expects exactly three arguments: host, port and a non-empty name.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.out.println("Očekivao sam IP port ime");
			return;
		}
		// An unknown host or a non-numeric port throws out of main.
		InetAddress ip = InetAddress.getByName(args[0]);
		int port = Integer.parseInt(args[1]);
		if (port < 1 || port > 65535) {
			System.out.println("Port mora biti u rasponu 1 do 65535.");
			return;
		}
		String name = args[2].trim();
		if (name.isEmpty()) {
			System.out.println("Morate zadati (neprazno) ime.");
			return;
		}

		Random rand = new Random();

		// Bound to an ephemeral local port; the same socket is reused by the GUI after the
		// handshake.
		DatagramSocket socket = new DatagramSocket();

		// pokušaj se spojiti s HelloMessage, i prihvatiti ACK ili do 5 sek prenesi
		// HelloMessage
		HelloMessage helloMessage = new HelloMessage(0, name, rand.nextLong());
		boolean acceptedConnection = false;
		long uid = 0;
		// Each attempt waits for one datagram. A non-ACK reply or an undecodable packet starts the
		// next attempt at once instead of waiting out the 5 s.
		for (int i = 0; i < 5; i++) {
			byte[] sendData = MessageUtil.serializeMessage(helloMessage);
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length);
			sendPacket.setAddress(ip);
			sendPacket.setPort(port);
			socket.send(sendPacket);

			// čekaj najviše 5 sek
			byte[] rcvbuf = new byte[1500];
			DatagramPacket rcvd = new DatagramPacket(rcvbuf, rcvbuf.length);
			socket.setSoTimeout(5000);
			try {
				socket.receive(rcvd);
			} catch (SocketTimeoutException e) {
				System.out.println("Timeout! Will retry...");
				continue;
			}

			Message message;
			try {
				message = MessageUtil.deserializeMessage(rcvd.getData(), rcvd.getOffset(), rcvd.getLength());
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			// Any ACK is accepted; its number is not checked against the HELLO's 0.
			if (message.getMessageType() == MessageType.ACK) {
				// ovo je očekivano
				acceptedConnection = true;
				uid = ((AckMessage) message).getUid();
				break;
			}
		}

		if (!acceptedConnection) {
			System.out.println("Nismo uspjeli uspostaviti vezu!");
			return;
		}
		System.out.println("Veza je uspostavljena. Dobili smo uid: " + uid);

		// pokreni grafičko sučelje
		final long connUid = uid;
		// uid is reassigned in the loop, so it is copied to a final variable for the lambda.
		SwingUtilities.invokeLater(() -> new Main(ip, port, socket, name, connUid));
	}

}
