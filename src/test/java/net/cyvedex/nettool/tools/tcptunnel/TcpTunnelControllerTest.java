/*
 * Runs the TCP Tunnel tab end to end through its Swing widgets, plus one HTTP proxy tab that has
 * the same widgets. Each test opens a tab from a menu item, fills fields and clicks buttons inside
 * onEdt tasks, and drives traffic with local sockets or an HttpServer. It then polls with waitFor
 * until the transaction table, the two relay views, a saved file or Globals.CONFIG show the
 * expected state. Globals.CONFIG is shared state: a tab's ports, host and SSL choices are read
 * back from it by the next tab opened.
 */
package net.cyvedex.nettool.tools.tcptunnel;

import static net.cyvedex.nettool.TestSupport.button;
import static net.cyvedex.nettool.TestSupport.clickLater;
import static net.cyvedex.nettool.TestSupport.connect;
import static net.cyvedex.nettool.TestSupport.find;
import static net.cyvedex.nettool.TestSupport.freePort;
import static net.cyvedex.nettool.TestSupport.lookAndFeel;
import static net.cyvedex.nettool.TestSupport.onEdt;
import static net.cyvedex.nettool.TestSupport.openTab;
import static net.cyvedex.nettool.TestSupport.pingPong;
import static net.cyvedex.nettool.TestSupport.startMain;
import static net.cyvedex.nettool.TestSupport.waitFor;
import static net.cyvedex.nettool.TestSupport.waitForDialogWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import net.cyvedex.nettool.Globals;
import net.cyvedex.swing.WholeNumberField;
import net.cyvedex.swing.text.TextEditorPane;

/**
 * Each test opens a TCP Tunnel tab from the File menu and uses it against a local server.
 */
public class TcpTunnelControllerTest {

	/**
	 * Column indexes into the transaction table. The assertions treat the byte-count cells as
	 * Strings such as "4" and the port cell as an Integer.
	 */
	private static final int COL_HOST = 2, COL_PORT = 3, COL_ORIGIN_BYTES = 4, COL_ENDPOINT_BYTES = 5, COL_EXCEPTION = 7;

	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards; the saved data file goes
	 * here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The widgets of one tunnel tab. */
	static class Tab {
		final JPanel panel;
		final WholeNumberField listenPort, endpointPort;
		final JCheckBox listenSsl, endpointSsl;
		final JComboBox<?> host;
		final JTable table;
		final TextEditorPane originView, endpointView;

		/**
		 * Widgets are located by type and position, so the first WholeNumberField, check box and
		 * TextEditorPane are the listen or origin side and the second are the endpoint side. The
		 * host is the first editable combo box, which skips any non-editable ones. Must be built
		 * on the EDT, which open does through onEdt.
		 */
		Tab(JPanel panel) {
			this.panel = panel;
			listenPort = find(panel, WholeNumberField.class).get(0);
			endpointPort = find(panel, WholeNumberField.class).get(1);
			listenSsl = find(panel, JCheckBox.class).get(0);
			endpointSsl = find(panel, JCheckBox.class).get(1);
			host = find(panel, JComboBox.class).stream().filter(JComboBox::isEditable).findFirst().get();
			table = find(panel, JTable.class).get(0);
			originView = find(panel, TextEditorPane.class).get(0);
			endpointView = find(panel, TextEditorPane.class).get(1);
		}

		/**
		 * Starts the application and opens a tab from its New TCP Tunnel menu item.
		 */
		static Tab open() throws Exception {
			return open(startMain().getView().getMenus().getNewTcpTunnelMenuItem());
		}

		/**
		 * Takes any menu item so the HTTP proxy tab, which has the same widgets, can reuse this
		 * helper.
		 */
		static Tab open(JMenuItem menuItem) throws Exception {
			final JPanel panel = openTab(menuItem);
			return onEdt(() -> new Tab(panel));
		}

		/** Fills in the fields and clicks Listen. */
		void listen(int port, int endpoint, boolean ssl) throws Exception {
			// All setters and the click run in one EDT task, so Listen reads the fields just
			// filled; the one ssl flag applies to both sides.
			onEdt(() -> {
				listenPort.setText(String.valueOf(port));
				endpointPort.setText(String.valueOf(endpoint));
				host.setSelectedItem("127.0.0.1");
				listenSsl.setSelected(ssl);
				endpointSsl.setSelected(ssl);
				button(panel, "Listen").doClick();
				return null;
			});
		}

		Object cell(int row, int column) throws Exception {
			return onEdt(() -> table.getValueAt(row, column));
		}

		/**
		 * Polls the row count from the test thread until it equals count exactly.
		 */
		void waitForRows(int count) throws Exception {
			waitFor(count + " rows", () -> table.getRowCount() == count);
		}

		void click(String button) throws Exception {
			onEdt(() -> {
				button(panel, button).doClick();
				return null;
			});
		}
	}

	/**
	 * Builds the endpoint from a plain or SSL server socket factory, with a 15 second accept
	 * timeout so a tunnel that never connects fails the test instead of hanging it. pingPong
	 * connects through the tunnel's port with the matching client factory.
	 */
	private void tunnelPingPong(boolean ssl) throws Exception {
		final ServerSocketFactory endpointFactory = ssl
				? Globals.CONFIG.getSslManager().getSSLServerSocketFactory() : ServerSocketFactory.getDefault();
		try (ServerSocket endpoint = endpointFactory.createServerSocket(0)) {
			endpoint.setSoTimeout(15000);
			final Tab tab = Tab.open();
			final int port = freePort();
			tab.listen(port, endpoint.getLocalPort(), ssl);
			pingPong(endpoint, ssl ? Globals.CONFIG.getSslManager().getSSLSocketFactory() : SocketFactory.getDefault(), port);

			tab.waitForRows(1);
			// The row can appear before the relay finishes, so the test waits for the endpoint
			// count to reach "4", the length of "pong", before checking the other cells.
			waitFor("the tunnel to end", () -> "4".equals(tab.table.getValueAt(0, COL_ENDPOINT_BYTES)));
			assertEquals("127.0.0.1", tab.cell(0, COL_HOST));
			assertEquals(endpoint.getLocalPort(), tab.cell(0, COL_PORT));
			assertEquals("4", tab.cell(0, COL_ORIGIN_BYTES));
			waitFor("the relay views", () -> "ping".equals(tab.originView.getText()) && "pong".equals(tab.endpointView.getText()));
			// Stopping releases the listen port before the endpoint socket closes.
			tab.click("Stop");
		}
	}

	@Test
	public void tunnelsAConnectionAndShowsItsRowAndData() throws Exception {
		tunnelPingPong(false);
	}

	@Test
	public void tunnelsOverSslOnBothSides() throws Exception {
		tunnelPingPong(true);
	}

	@Test
	public void stopReleasesThePortAndFailuresAreShown() throws Exception {
		final Tab tab = Tab.open();
		final int port = freePort();
		// Nothing is bound on refusingPort, so the tunnel's onward connection is refused and its
		// row records a ConnectException.
		final int refusingPort = freePort();
		tab.listen(port, refusingPort, false);
		// Opening and closing a client connection at once is enough to create a row.
		connect(SocketFactory.getDefault(), port).close();
		tab.waitForRows(1);
		waitFor("the refused endpoint's exception", () -> String.valueOf(tab.table.getValueAt(0, COL_EXCEPTION)).contains("ConnectException"));

		tab.click("Stop");
		// a closed listener lets its port go once its accepting thread has woken
		waitFor("the port released", () -> {
			try (ServerSocket free = new ServerSocket(port)) {
				return true;
			} catch (java.net.BindException stillBound) {
				return false;
			}
		});

		// Holding the port makes the next Listen fail with a JOptionPane, which setValue
		// dismisses.
		try (ServerSocket busy = new ServerSocket(port)) {
			tab.listen(port, refusingPort, false);
			final JOptionPane message = waitForDialogWith(JOptionPane.class);
			onEdt(() -> {
				message.setValue(JOptionPane.OK_OPTION);
				return null;
			});
			// After the failed start the listen toggle shows "Listen" again.
			waitFor("the Listen button back", () -> "Listen".equals(button(tab.panel, "Start Listening for incoming connections").getText()));

			// the failure is reported after the user has stopped that server and started another one
			final int next = freePort();
			// One EDT task starts on the busy port, sleeps a second while still holding the EDT,
			// stops, and starts again on a free port. This means the first start's failure can
			// only be shown after the second server is running.
			onEdt(() -> {
				button(tab.panel, "Listen").doClick();
				Thread.sleep(1000);
				button(tab.panel, "Stop").doClick();
				tab.listenPort.setText(String.valueOf(next));
				button(tab.panel, "Listen").doClick();
				return null;
			});
			final JOptionPane late = waitForDialogWith(JOptionPane.class);
			onEdt(() -> {
				late.setValue(JOptionPane.OK_OPTION);
				return null;
			});
			// An empty EDT task lets events queued before it finish, so the next assertion sees
			// the state after the late dialog was handled.
			onEdt(() -> null);
			// The late failure must leave the second, running server alone, so the toggle still
			// reads "Stop".
			assertEquals("Stop", onEdt(() -> button(tab.panel, "Start Listening for incoming connections").getText()));
			// Connecting to next shows that the second server really listens.
			connect(SocketFactory.getDefault(), next).close();
			tab.click("Stop");
		}
	}

	@Test
	public void saveDataAndTheTableActions() throws Exception {
		try (ServerSocket endpoint = new ServerSocket(0)) {
			endpoint.setSoTimeout(15000);
			final Tab tab = Tab.open();
			final int port = freePort();
			tab.listen(port, endpoint.getLocalPort(), false);
			pingPong(endpoint, SocketFactory.getDefault(), port);
			// Two round trips give two rows.
			pingPong(endpoint, SocketFactory.getDefault(), port);
			tab.waitForRows(2);
			waitFor("the data", () -> "pong".equals(tab.endpointView.getText()));

			// Save Data on the endpoint side writes the bytes relayed that way
			final File file = new File(folder.getRoot(), "endpoint.txt");
			// skip(1) picks the second Save Data button, the endpoint side. clickLater is used
			// because the file chooser is modal and would block an onEdt call.
			clickLater(find(tab.panel, JButton.class).stream().filter(b -> "Save Data...".equals(b.getToolTipText())).skip(1).findFirst().get());
			final JFileChooser chooser = waitForDialogWith(JFileChooser.class);
			onEdt(() -> {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
				return null;
			});
			// The file length of 4 matches a single "pong", even though two connections ran.
			waitFor("the saved file", () -> file.length() == 4);
			assertArrayEquals("pong".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(file.toPath()));

			// The second split pane holds the two relay views.
			final JSplitPane views = find(tab.panel, JSplitPane.class).get(1);
			tab.click("Switch View Orientation");
			assertEquals(JSplitPane.VERTICAL_SPLIT, (int) onEdt(views::getOrientation));

			tab.click("Clear Selected Tx");
			tab.waitForRows(1);
			// the remaining row, once selected, shows its data with both Save Data buttons enabled
			onEdt(() -> {
				tab.table.setRowSelectionInterval(0, 0);
				return null;
			});
			waitFor("the remaining row's data", () -> "pong".equals(tab.endpointView.getText()));
			assertTrue(onEdt(() -> find(tab.panel, JButton.class).stream().filter(b -> "Save Data...".equals(b.getToolTipText())).allMatch(JButton::isEnabled)));
			tab.click("Clear All Txs");
			tab.waitForRows(0);

			// After Clear All Txs the listener is still running, since a new round trip adds a
			// row.
			pingPong(endpoint, SocketFactory.getDefault(), port);
			tab.waitForRows(1);
			// Reset also empties the table, and the tunnel still accepts afterwards.
			tab.click("Reset Tool & Clear Tx Table");
			tab.waitForRows(0);
			pingPong(endpoint, SocketFactory.getDefault(), port);
			tab.waitForRows(1);
			tab.click("Stop");
		}
	}

	@Test
	public void theRowAndDisplayLimitsHold() throws Exception {
		final int maxRows = Globals.CONFIG.getTxTableMaxRows();
		final int maxBytes = Globals.CONFIG.getTcpTunnelMaxBytes();
		final String bigCount = String.valueOf(maxBytes + 100000);
		// a backlog for every connection, so none waits on a slow sink to be let in
		try (ServerSocket endpoint = new ServerSocket(0, maxRows + 1)) {
			// Drains every accepted connection into a null stream until accept throws once the
			// endpoint closes. It runs as a daemon so it cannot keep the JVM alive.
			final Thread sink = new Thread(() -> {
				try {
					while (true) {
						try (Socket s = endpoint.accept()) {
							s.getInputStream().transferTo(OutputStream.nullOutputStream());
						}
					}
				} catch (Exception closed) {
				}
			});
			sink.setDaemon(true);
			sink.start();
			final Tab tab = Tab.open();
			final int port = freePort();
			tab.listen(port, endpoint.getLocalPort(), false);

			// maxBytes + 100000 bytes: the origin count must reach the full number while the
			// origin view shows fewer than maxBytes characters.
			final byte[] big = new byte[maxBytes + 100000];
			java.util.Arrays.fill(big, (byte) 'a');
			try (Socket client = connect(SocketFactory.getDefault(), port)) {
				client.getOutputStream().write(big);
			}
			tab.waitForRows(1);
			waitFor("all bytes counted", () -> bigCount.equals(tab.table.getValueAt(0, COL_ORIGIN_BYTES)));
			final int shown = onEdt(() -> tab.originView.getDocument().getLength());
			assertTrue("shown " + shown, shown > 0 && shown < maxBytes);

			// These maxRows connections plus the big one make maxRows + 1, so one row must be
			// dropped. The check passes only when the big row, the oldest, is gone.
			for (int i = 0; i < maxRows; i++) {
				connect(SocketFactory.getDefault(), port).close();
			}
			// waits as long as rows keep coming in
			waitFor("the oldest row dropped", () -> {
				if (tab.table.getRowCount() != maxRows) return false;
				for (int row = 0; row < maxRows; row++) {
					if (bigCount.equals(tab.table.getValueAt(row, COL_ORIGIN_BYTES))) return false;
				}
				return true;
			}, tab.table::getRowCount);
			tab.click("Stop");
		}
	}

	@Test
	public void portsHostAndSslChoicesAreKeptForTheNextStart() throws Exception {
		final Tab tab = Tab.open();
		// after a switch the host field's new editor still selects its text on focus
		lookAndFeel("Nimbus");
		final String selected = onEdt(() -> {
			final JTextComponent editor = (JTextComponent) tab.host.getEditor().getEditorComponent();
			editor.setText("127.0.0.1");
			// Focus listeners are called directly with a FOCUS_GAINED event, so no real focus
			// change is needed to trigger the selection.
			for (FocusListener listener : editor.getFocusListeners()) listener.focusGained(new FocusEvent(editor, FocusEvent.FOCUS_GAINED));
			return editor.getSelectedText();
		});
		// Metal is restored before the assertions so a failure does not leave Nimbus for later
		// tests.
		lookAndFeel("Metal");
		assertEquals("127.0.0.1", selected);
		final int port = freePort();
		// Endpoint port 4433 is never connected to; it is only stored.
		tab.listen(port, 4433, true);
		tab.click("Stop");
		// The chosen ports and host are already in Globals.CONFIG by the time the Stop click
		// returns.
		assertEquals(port, Globals.CONFIG.getTcpTunnelListenPort());
		assertEquals(4433, Globals.CONFIG.getTcpTunnelEndpointPort());
		assertEquals("127.0.0.1", Globals.CONFIG.getTcpTunnelHostnameHistory().get(0));

		// A second tab takes its initial values from Globals.CONFIG.
		final Tab next = Tab.open();
		onEdt(() -> {
			assertEquals(String.valueOf(port), next.listenPort.getText());
			assertEquals("4433", next.endpointPort.getText());
			assertEquals("127.0.0.1", next.host.getItemAt(0));
			assertTrue(next.listenSsl.isSelected() && next.endpointSsl.isSelected());
			return null;
		});
	}

	@Test
	public void anHttpProxyTabRelaysToTheServerThatEachRequestNames() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Replies "got " plus the request URI. The assertion below expects the server to see the
		// full URL, so the reply equals "got " + url.
		server.createContext("/", exchange -> {
			final byte[] body = ("got " + exchange.getRequestURI()).getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			final Tab tab = Tab.open(startMain().getView().getMenus().getNewHttpProxyMenuItem());
			final int port = freePort();
			// Endpoint port 1 is entered, but the row is expected to carry the server's port taken
			// from the request.
			tab.listen(port, 1, false);

			final int serverPort = server.getAddress().getPort();
			final URL url = new URL("http://127.0.0.1:" + serverPort + "/x");
			final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
			String reply = null;
			// Retries for up to about 10 seconds while the proxy is not yet accepting; only
			// ConnectException is retried.
			for (int i = 0; reply == null; i++) {
				try {
					final HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
					connection.setRequestProperty("Connection", "close");
					reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
				} catch (java.net.ConnectException notListeningYet) {
					if (i > 100) throw notListeningYet;
					Thread.sleep(100);
				}
			}
			assertEquals("got " + url, reply);

			// The proxied row shows the port named in the request, not the endpoint field's 1.
			waitFor("the proxied row", () -> tab.table.getRowCount() > 0 && Integer.valueOf(serverPort).equals(tab.table.getValueAt(0, COL_PORT)));
			assertEquals("127.0.0.1", tab.cell(0, COL_HOST));
			waitFor("the relay views", () -> tab.originView.getText().startsWith("GET " + url)
					&& tab.endpointView.getText().endsWith("got " + url));
			tab.click("Stop");
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop(0);
		}
	}
}
