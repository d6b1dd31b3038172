package ixnera.hw02.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The client, started as from the console against a running server, with a line typed into its
 * window. Needs a display (Xvfb).
 */
class MainTest {

	@Test
	void typedLineIsAckedRelayedAndShown() throws Exception {
		// Binding port 0 lets the system choose a free port; closing the probe frees it for the
		// server.
		int port;
		try (DatagramSocket probe = new DatagramSocket()) {
			port = probe.getLocalPort();
		}
		Thread server = new Thread(() -> ixnera.hw02.server.Main.main(new String[] { String.valueOf(port) }));
		// Daemon, so the endless server loop does not keep the JVM alive after the test.
		server.setDaemon(true);
		server.start();

		// Returns before the window exists, hence the polling below.
		Main.main(new String[] { "127.0.0.1", String.valueOf(port), "maja" });
		JFrame frame = await(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals("Chat client: maja")) return (JFrame) f;
			}
			return null;
		});
		JTextField field = find(frame.getContentPane(), JTextField.class);
		JTextArea area = find(frame.getContentPane(), JTextArea.class);

		// Text is set and Enter fired on the event thread, where Swing components must be touched.
		SwingUtilities.invokeAndWait(() -> {
			field.setText("dobar dan");
			field.postActionEvent();
		});
		String shown = await(() -> area.getText().contains("dobar dan") ? area.getText() : null);
		// The sender's header line, then the text, each ending in a newline.
		assertTrue(shown.contains("Poruka od korisnika: maja\ndobar dan\n"), shown);
	}

	/**
	 * Asks on the event thread, so the window is seen only once it is built, again every 100 ms
	 * for up to 30 s, as the HELLO may have to be resent once.
	 */
	private static <T> T await(Supplier<T> what) throws Exception {
		AtomicReference<T> value = new AtomicReference<>();
		// 300 tries, 100 ms apart, make the 30 s limit.
		for (int i = 0; i < 300; i++) {
			SwingUtilities.invokeAndWait(() -> value.set(what.get()));
			if (value.get() != null) return value.get();
			Thread.sleep(100);
		}
		throw new AssertionError("Nije dočekano.");
	}

	/**
	 * Depth-first; returns the first match, or null when none is nested anywhere below.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

}
