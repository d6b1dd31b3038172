package ixnera.hw02.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ixnera.hw02.common.AckMessage;
import ixnera.hw02.common.ByeMessage;
import ixnera.hw02.common.HelloMessage;
import ixnera.hw02.common.InMessage;
import ixnera.hw02.common.Message;
import ixnera.hw02.common.MessageType;
import ixnera.hw02.common.MessageUtil;
import ixnera.hw02.common.OutMessage;

/**
 * Glavni program poslužitelja
 */
public class Main {
	
	/**
	 * Konekcija s jednim klijentom, određena adresom, portom i ključem iz HelloMessage, kojoj poslužitelj
	 * dodjeljuje jedinstveni UID.
	 */
	private static class Connection {
		/**
		 * Je li konekcija nevaljana? Nevaljanu konekciju radna dretva uklanja iz liste konekcija.
		 */
		private boolean invalid = false;
		/**
		 * Koliko smo poruka od klijenta primili
		 */
		private long inCounter;
		/**
		 * Koliko smo poruka klijentu poslali
		 */
		private long outCounter;
		/**
		 * Ključ koji je donio HelloMessage-paket
		 */
		private long helloKey;
		/**
		 * UID dodijeljen ovoj konekciji
		 */
		private long uid;
		/**
		 * Ime klijenta
		 */
		private String name;
		/**
		 * IP adresa klijenta
		 */
		private InetAddress address;
		/**
		 * Port klijenta
		 */
		private int port;
		/**
		 * Potvrde (AckMessage) primljene od klijenta
		 */
		private BlockingQueue<Message> receivedQueue = new LinkedBlockingQueue<>();
	
		/**
		 * Poruke koje treba poslati klijentu 
		 */
		private BlockingQueue<Message> outgoingQueue = new LinkedBlockingQueue<>();
		/**
		 * Dretva koja poruke iz reda šalje klijentu
		 */
		private Thread worker = null;
	}
	
	/**
	 * UDP socket poslužitelja
	 */
	private DatagramSocket serverSocket;
	/**
	 * Je li aktivirana opcija rada sa simuliranjem gubitaka paketa?
	 */
	private boolean withDrops;
	/**
	 * Moramo li logirati primanje paketa?
	 */
	private boolean logReceived;
	/**
	 * Port na kojem poslužitelj sluša
	 */
	private int port;
	/**
	 * Generator slučajnih brojeva
	 */
	private Random rnd = new Random();
	/**
	 * Zadnji dodijeljeni UID
	 */
	private AtomicLong nextUid = new AtomicLong(rnd.nextInt() & 0xFFFFFFFFL);
	/**
	 * Lista konekcija
	 */
	private List<Connection> connections = new ArrayList<>();
	
	/**
	 * Glavna metoda
	 * 
	 * @param args Metoda ume primiti <code>-d</code> i <code>-lr</code>, prekidač koji aktivira simulaciju
	 *             odbacivanje paketa i logiranje dolaska paketa, redom, te jedan broj, koji mora biti broj
	 *             porta na kojem će poslužitelj slušati
	 */
	public static void main(String[] args) {
		boolean withDrops = false;
		boolean logReceived = false;
		Integer port = null;
		for(String arg : args) {
			if(arg.equals("-d")) {
				withDrops = true;
			} else if(arg.equals("-lr")) {
				logReceived = true;
			} else {
				try {
					Integer p = Integer.valueOf(arg);
					// This error is caught right below and only printed, so the first valid port
					// given is the one that stays.
					if(port != null) throw new RuntimeException("Ne možete port zadati više puta.");
					// Port 0 is rejected as well, because clients need a fixed, known port to
					// reach the server.
					if(p < 1 || p > 65535) throw new RuntimeException("Port mora biti u intervalu 1 do 65535; zadali ste " +p);
					port = p;
				} catch(Exception e) {
					System.out.println("Očekivao sam valjani port: "+arg+"; greška: "+e.getMessage());
				}
			}
		}
		
		// The switches alone cannot start the server; a port is required.
		if(port == null) {
			System.out.println("Morate zadati port na kojem će poslužitelj slušati!");
			return;
		}
		
		Main serverObject = new Main();
		serverObject.withDrops = withDrops;
		serverObject.logReceived = logReceived;
		serverObject.port = port;
		
		serverObject.serve();
	}
	
	/**
	 * Posluži
	 */
	private void serve() {
		try {
			serverSocket = new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		
		System.out.println("Poslužitelj je pokrenut na portu: "+port);
		
		while(true) {
			// prvo čitaj paket
			byte[] receivedBuffer = new byte[1024]; // poruke su uvijek malene ...		
			DatagramPacket dp = new DatagramPacket(receivedBuffer, receivedBuffer.length);

			try {
				serverSocket.receive(dp);
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}

			// dropaj paket?
			if(withDrops && rnd.nextFloat() < 0.33) continue;
			
			if(logReceived) {
				System.out.println("Primljen paket od: "+dp.getSocketAddress());
			}
			
			// deserijaliziraj poruku iz primljenog paketa
			Message msg = null;
			try {
				msg = MessageUtil.deserializeMessage(dp.getData(), dp.getOffset(), dp.getLength());
			} catch(Exception e) {
				System.out.println("Ne mogu deserijalizirati primljeni paket.");
				e.printStackTrace(System.out);
			}

			if(logReceived) {
				System.out.println("Paket je: "+msg);
			}
			
			// A packet that cannot be deserialized is logged and then skipped, and the loop keeps
			// serving.
			if(msg == null) continue;
			
			// obradi poruku ovisno o njezinom tipu
			try {
				switch(msg.getMessageType()) {
				case HELLO:
					handleHello(dp, (HelloMessage)msg);
					break;
				case ACK:
					handleAck(dp, (AckMessage)msg);
					break;
				case BYE:
					handleBye(dp, (ByeMessage)msg);
					break;
				case OUTMSG:
					handleOutMsg(dp, (OutMessage)msg);
					break;
				case INMSG:
					handleInMsg(dp, (InMessage)msg);
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
		}
	}

	/**
	 * Metoda koja traži konekciju s tom adresom, portom i ključem
	 * 
	 * @param address Adresa klijenta
	 * @param port Port klijenta
	 * @param key Ključ u HelloMessage
	 * @return Pronađena konekcija ili <code>null</code> ako takva ne postoji
	 */
	private Connection findConnectionByKey(InetAddress address, int port, long key) {
		for(Connection connection : connections) {
			// A Hello is matched on address, port and key together, so the same client sending a
			// different key gets a new connection.
			if(connection.address.equals(address) && connection.port == port && connection.helloKey == key) {
				return connection;
			}
		}
		return null;
	}
	
	/**
	 * Metoda koja traži konekciju s tom adresom, portom i UID-om
	 * 
	 * @param address Adresa klijenta
	 * @param port Port klijenta
	 * @param uid UID u poruci
	 * @return Pronađena konekcija ili <code>null</code> ako takva ne postoji
	 */
	private Connection findConnectionByUID(InetAddress address, int port, long uid) {
		for(Connection connection : connections) {
			if(connection.address.equals(address) && connection.port == port && connection.uid == uid) {
				return connection;
			}
		}
		return null;
	}
	
	/**
	 * Procesiraj HelloMessage; po potrebi stvara novu konekciju i klijentu vraća njezin UID
	 * 
	 * @param dp
	 * @param hello
	 * @throws IOException
	 */
	private void handleHello(DatagramPacket dp, HelloMessage hello) throws IOException {
		// potraži postojeću konekciju
		Connection connection = null;
		
		synchronized(connections) {
			connection = findConnectionByKey(dp.getAddress(), dp.getPort(), hello.getKey());
			if(connection == null) {
				// stvori novi 
				connection = new Connection();
				connection.address = dp.getAddress();
				connection.port = dp.getPort();
				connection.helloKey = hello.getKey();
				// The counter starts at a random unsigned 32-bit value, so the first UID is that
				// value plus one; for example, a seed of 4294967295 gives 4294967296 as the first
				// UID.
				connection.uid = nextUid.incrementAndGet();
				connection.name = hello.getName();

				connections.add(connection);
				// pokreni radnu dretvu konekcije
				final Connection newConnection = connection;
				connection.worker = new Thread(()->worker(newConnection));
				connection.worker.start();
			} else {
				// A repeated Hello is answered with the same UID only while nothing has been
				// exchanged yet, which lets a client resend Hello when the first acknowledgement
				// is lost.
				if(connection.inCounter > 0 || connection.outCounter > 0) {
					// ponovljeni Hello za konekciju koja je već razmijenila poruke
					System.out.println("Hello received for connection which already has sent messages; ignoring...");
					return;
				}
			}
		}
		// in both cases, send back an AckMessage with the UID; do not increment inCounter
		AckMessage ack = new AckMessage(0, connection.uid);
		byte[] buffer = MessageUtil.serializeMessage(ack);
		DatagramPacket dp2 = new DatagramPacket(buffer, buffer.length);
		dp2.setAddress(connection.address);
		dp2.setPort(connection.port);

		serverSocket.send(dp2);
	}

	/**
	 * Dretva za obradu poslanih poruka jednoj konekciji
	 * 
	 * @param connection
	 */
	private void worker(Connection connection) {
		try {
			// uzimaj poruke iz reda i šalji ih klijentu dok konekcija ne postane nevaljana
			outer:
			while(true) {
			try {
					Message msg = connection.outgoingQueue.take();
					sendToClient(msg, connection);
					// The invalid flag is examined after each send and when a Bye interrupts the
					// wait for the next message, so the connection is dropped right away.
					if(connection.invalid) break outer;
				} catch (InterruptedException e) {
					if(connection.invalid) break outer;
					e.printStackTrace();
				}
			
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// ukloni konekciju iz liste
		synchronized(connections) {
			// Removal happens under the same lock that the lookups and the broadcast use, so the
			// list is never changed while it is being iterated.
			connections.remove(connection);
		}
	}

	/**
	 * Posalji klijentu InMessage
	 * 
	 * @param msg
	 * @param connection
	 */
	private void sendToClient(Message msg, Connection connection) {
		// serijaliziramo pa radimo retry...
		byte[] buffer = MessageUtil.serializeMessage(msg);
		DatagramPacket dp2 = new DatagramPacket(buffer, buffer.length);
		dp2.setAddress(connection.address);
		dp2.setPort(connection.port);
	
		int attempt = 0;
		
		outer:
		while(true) {
			// Every attempt is counted, as a send to a client that is gone does not fail: after 10
			// sends with no matching acknowledgement the message is given up and the connection is
			// marked invalid, so its worker removes it. A connection that said Bye gets no more sends.
			attempt++;
			if(attempt > 10 || connection.invalid) {
				connection.invalid = true;
				break outer;
			}
			
			try {
				serverSocket.send(dp2);
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
					
			// čekaj potvrdu do 5 sekundi; ako je nema, pošalji paket ponovno
			Message ack = null;
			try {
				// Acknowledgements arrive on the receiving thread through receivedQueue, so this
				// worker waits here instead of reading the socket itself.
				ack = connection.receivedQueue.poll(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				continue;
			}
				
			if(ack == null) continue;
			if(ack.getMessageType() == MessageType.ACK) {
				// An acknowledgement with a different number, such as a late copy for an earlier
				// message, is discarded and the packet is sent again.
				if(ack.getMessageNumber() != msg.getMessageNumber()) {
					System.out.println("Broj potvrde se ne podudara.");
					continue;
				}
				break outer;
			} else {
				System.out.println("Neočekivana poruka u redu primljenih: "+ack);
			}
		}
	}

	/**
	 * Procesiraj OutMessage
	 * 
	 * @param name
	 * @param outMessage
	 */
	private void processOutgoingMessage(String name, OutMessage outMessage) {
		synchronized(connections) {
			for(Connection connection : connections) {
				try {
					// Each recipient gets its own increasing outCounter, starting at 1, and the
					// number is taken under the connections lock so two broadcasts never share a
					// number.
					connection.outgoingQueue.put(new InMessage(++connection.outCounter, name, outMessage.getText()));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gase klijenta
	 * 
	 * @param dp
	 * @param bye
	 * @throws IOException
	 */
	private void handleBye(DatagramPacket dp, ByeMessage bye) throws IOException {
		Connection connection = null;
		
		synchronized(connections) {
			connection = findConnectionByUID(dp.getAddress(), dp.getPort(), bye.getUid());
			if(connection == null) return; // ako je nema, nemamo što raditi
		}
		
		// A duplicate or out-of-order Bye is still acknowledged, so a client whose acknowledgement
		// was lost can stop resending, but only the expected number marks the connection invalid.
		if(bye.getMessageNumber() != connection.inCounter + 1) { // neočekivani broj paketa
			System.out.println("Paket ByeMessage ima neočekivani redni broj: "+bye.getMessageNumber()+", očekivao sam "+(connection.inCounter+1)+"; šaljem potvrdu ali zanemarujem paket.");
		} else {
			connection.inCounter++;
			// radna dretva će ukloniti nevaljanu konekciju
			connection.invalid = true;
			connection.worker.interrupt();
		}
		// in either case, send back to client the AckMessage
		AckMessage ack = new AckMessage(bye.getMessageNumber(), connection.uid);
		byte[] buffer = MessageUtil.serializeMessage(ack);
		DatagramPacket dp2 = new DatagramPacket(buffer, buffer.length);
		dp2.setAddress(connection.address);
		dp2.setPort(connection.port);

		serverSocket.send(dp2);
	}

	/**
	 * Procesiraj dolazne AckMessage
	 * 
	 * @param dp
	 * @param ack
	 */
	private void handleAck(DatagramPacket dp, AckMessage ack) {
		Connection connection = null;
		
		synchronized(connections) {
			connection = findConnectionByUID(dp.getAddress(), dp.getPort(), ack.getUid());
			// Acknowledgements from an unknown address, port or UID are ignored; a connection's
			// identity is the combination of all three.
			if(connection == null) return; // ako je nema, nemamo što raditi
		}
		
		// The queue has no size limit, so add never blocks the receiving thread.
		connection.receivedQueue.add(ack);
	}

	/**
	 * Procesiraj primljene InMessage, koje klijent nikad ne smije slati
	 * 
	 * @param dp
	 * @param msg
	 */
	private void handleInMsg(DatagramPacket dp, InMessage msg) {
		System.out.println("Dropping received InMessage; those can only be sent by server!");
	}

	/**
	 * Procesiraj OutMessage, dakle primamo tekst od klijenta
	 * 
	 * @param dp
	 * @param msg
	 * @throws IOException
	 */
	private void handleOutMsg(DatagramPacket dp, OutMessage msg) throws IOException {
		Connection connection = null;
		
		synchronized(connections) {
			connection = findConnectionByUID(dp.getAddress(), dp.getPort(), msg.getUid());
		}
		if(connection == null) return; // ako je nema, nemamo što raditi
		// Once Bye has been accepted, later messages from that client get no acknowledgement.
		if(connection.invalid) return; // nema pomoći
		
		boolean shouldHandle = true;
		// za neočekivani redni broj ne povećavamo inCounter i ne obrađujemo poruku
		if(msg.getMessageNumber() != connection.inCounter + 1) {
			System.out.println("Paket OutMessage ima neočekivani redni broj: "+msg.getMessageNumber()+", očekivao sam "+(connection.inCounter+1)+"; šaljem potvrdu ali zanemarujem paket.");
			shouldHandle = false;
		} else {
			connection.inCounter++;
		}
		
		if(shouldHandle) {
			// proslijedi poruku svim konekcijama
			processOutgoingMessage(connection.name, msg);
		}
		
		// in either case, send back to client the AckMessage
		AckMessage ack = new AckMessage(msg.getMessageNumber(), connection.uid);
		byte[] buffer = MessageUtil.serializeMessage(ack);
		DatagramPacket dp2 = new DatagramPacket(buffer, buffer.length);
		dp2.setAddress(connection.address);
		dp2.setPort(connection.port);

		serverSocket.send(dp2);
	}
}
