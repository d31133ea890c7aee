/*
 * Drives the HTTP Client tool end to end through its Swing widgets against an in-process
 * HttpServer that echoes each request. Each test opens a new tab and wraps its widgets in Client.
 * It then checks the transaction table, the response panes, the saved configuration and the files
 * the tool writes. All widget access goes through onEdt, and settle drains queued events before a
 * check reads state. The newest transaction is always row 0 of the table, which send polls until
 * it leaves the pending states. The server is started once for the whole class and is shared by
 * all tests.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import static net.cyvedex.nettool.TestSupport.button;
import static net.cyvedex.nettool.TestSupport.clickLater;
import static net.cyvedex.nettool.TestSupport.find;
import static net.cyvedex.nettool.TestSupport.lookAndFeel;
import static net.cyvedex.nettool.TestSupport.onEdt;
import static net.cyvedex.nettool.TestSupport.openTab;
import static net.cyvedex.nettool.TestSupport.startMain;
import static net.cyvedex.nettool.TestSupport.waitFor;
import static net.cyvedex.nettool.TestSupport.waitForDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.DefaultHttpRequest;
import net.cyvedex.nettool.httpmodel.HttpMethodSupport;
import net.cyvedex.nettool.httpmodel.tx.DataDocument;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListenerAdapter;
import net.cyvedex.nettool.httpmodel.tx.impl.SwingInputDataDocument;
import net.cyvedex.swing.text.TextEditorPane;

/**
 * Each test opens an HTTP Client tab from the File menu and uses it against a server it starts.
 */
public class HttpClientControllerTest {

	/**
	 * These are column indexes into the transaction table, whose rows are shown with the newest
	 * first. The status column moves from Not Started through In Progress to Completed or
	 * Cancelled.
	 */
	private static final int COL_STATUS = 1, COL_METHOD = 2, COL_URL = 3, COL_RESPONSE_STATUS = 5;

	/**
	 * The server is static so that one instance serves every test; base holds its root URL,
	 * including the chosen port.
	 */
	private static HttpServer server;
	private static String base;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Answers with what it received: the method and request URI, the headers and the body. A few
	 * paths behave otherwise: /slow waits, /setcookie sets a cookie, /auth wants user:pass and
	 * /redirect sends to /echo/redirected.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// The whole request body is read before any path branch and is appended after the
			// echoed head.
			final byte[] in = exchange.getRequestBody().readAllBytes();
			if (path.startsWith("/slow")) {
				try {
					// The 3 second sleep keeps /slow in progress long enough for the cancel test
					// to see the Cancel button and press it.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
			if (path.startsWith("/setcookie")) exchange.getResponseHeaders().add("Set-Cookie", "session=abc123; Path=/");
			final String basic = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes());
			if (path.startsWith("/auth") && !basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				// A length of -1 sends the 401 with no response body.
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			if (path.startsWith("/redirect")) {
				exchange.getResponseHeaders().add("Location", base + "/echo/redirected");
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			final StringBuilder sb = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
			// HttpServer normalises header names to a capital first letter and lower case after
			// it, which is why tests look for "X-kept" and "Content-length". The TreeMap sorts the
			// names so the echo order is fixed.
			for (Map.Entry<String, List<String>> e : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
				sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
			}
			// a WebDAV method's response is parsed as XML, so the echo goes into a comment before its body
			final boolean dav = !List.of("GET", "POST", "PUT", "OPTIONS", "HEAD", "DELETE", "TRACE").contains(exchange.getRequestMethod());
			final byte[] head = (dav ? "<?xml version=\"1.0\"?><!--" + sb + "-->" : sb.append('\n')).toString().getBytes(StandardCharsets.UTF_8);
			// HEAD gets -1, which means no body. Every other method gets the echo head plus the
			// request body, for example the head followed by the 5 bytes of a "hello" body.
			exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : head.length + in.length);
			exchange.getResponseBody().write(head);
			exchange.getResponseBody().write(in);
			exchange.close();
		});
		// The default executor runs every exchange on the single server thread, so a cached pool
		// keeps a sleeping /slow from holding up other requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** The widgets of one HTTP Client tab. */
	static class Client {
		/**
		 * These fields hold the widgets that are found once in the tab's panel and are read or
		 * driven by the tests.
		 */
		final JPanel panel;
		final JComboBox<?> method, url;
		final JButton action;
		final JTable headers, txs;
		final TextEditorPane body, responseHead, responseBody;

		/**
		 * The method combo box is the only non-editable one and the URL combo box is the editable
		 * one. The tables and editors are taken by their order in the component tree: the request
		 * headers, then the transactions; the request body, then the response head, then the
		 * response body.
		 */
		Client(JPanel panel) {
			this.panel = panel;
			final List<JComboBox> combos = find(panel, JComboBox.class);
			method = combos.stream().filter(c -> !c.isEditable()).findFirst().get();
			url = combos.stream().filter(JComboBox::isEditable).findFirst().get();
			action = button(panel, "Send");
			headers = find(panel, JTable.class).get(0);
			txs = find(panel, JTable.class).get(1);
			body = find(panel, TextEditorPane.class).get(0);
			responseHead = find(panel, TextEditorPane.class).get(1);
			responseBody = find(panel, TextEditorPane.class).get(2);
		}

		/**
		 * Opens a new HTTP Client tab from its menu item and gathers its widgets on the EDT,
		 * because gathering walks the Swing component tree.
		 */
		static Client open() throws Exception {
			final JPanel panel = openTab(startMain().getView().getMenus().getNewHttpClientMenuItem());
			return onEdt(() -> new Client(panel));
		}

		/**
		 * The address is typed into the combo box editor's text field, and settle then lets the
		 * events caused by the change run before the caller checks anything.
		 */
		void set(HttpMethod m, String address) throws Exception {
			onEdt(() -> {
				method.setSelectedItem(m);
				((JTextField) url.getEditor().getEditorComponent()).setText(address);
				return null;
			});
			settle();
		}

		/** Lets the events that the last action queued run, as they do before a user acts again. */
		void settle() throws Exception {
			// Each empty onEdt round trip returns only after the events queued ahead of it have
			// run. Three rounds also let events queued by those events, and by the events they
			// queue, run in turn.
			for (int i = 0; i < 3; i++) onEdt(() -> null);
		}

		void click(String textOrToolTip) throws Exception {
			onEdt(() -> {
				// The button is looked up by its text or its tool tip.
				button(panel, textOrToolTip).doClick();
				return null;
			});
		}

		/** Sends the focused request and waits for its row to finish. */
		void send() throws Exception {
			onEdt(() -> {
				action.doClick();
				return null;
			});
			// Row 0 is the transaction that was just sent, and the loop waits until its status
			// leaves both pending values.
			waitFor("the response", () -> !List.of("Not Started", "In Progress").contains(txs.getValueAt(0, COL_STATUS)));
			settle();
		}

		/** Clones the focused request, sets method and address, sends it and returns the response body. */
		String exchange(HttpMethod m, String address) throws Exception {
			// Cloning adds a new top row that copies the focused request, so each exchange leaves
			// the earlier rows in place.
			click("Clone Tx Request");
			settle();
			set(m, address);
			if (m.hasEntityBody()) onEdt(() -> {
				// Methods with an entity body get "<x/>" so that the echo can be checked, except
				// MKCOL, which is sent with an empty body.
				body.setText(m.getName().equals("MKCOL") ? "" : "<x/>");
				return null;
			});
			// COPY and MOVE are given a Destination header. A clone keeps the headers of its
			// source, so the header is added only when it is not already present.
			if (List.of("COPY", "MOVE").contains(m.getName()) && header("Destination") == null) addHeader("Destination", base + "/echo/to");
			send();
			return text(responseBody);
		}

		Object cell(JTable table, int row, int column) throws Exception {
			return onEdt(() -> table.getValueAt(row, column));
		}

		/** Adds a request header with the Add header button and types its name and value. */
		void addHeader(String name, String value) throws Exception {
			click("Add header");
			onEdt(() -> {
				// Add header appends an empty row at the bottom, and the name and value are
				// written into that row.
				final int row = headers.getRowCount() - 1;
				headers.setValueAt(name, row, 0);
				headers.setValueAt(value, row, 1);
				return null;
			});
		}

		/** The value of the request header of this name, or null. */
		String header(String name) throws Exception {
			return onEdt(() -> {
				for (int row = 0; row < headers.getRowCount(); row++) {
					// The name is matched exactly and case-sensitively, and the first matching row
					// wins.
					if (name.equals(headers.getValueAt(row, 0))) return (String) headers.getValueAt(row, 1);
				}
				return null;
			});
		}

		/** Chooses a menu item of the HTTP Client menu, following the path of its labels. */
		void menu(String... path) throws Exception {
			onEdt(() -> {
				JMenuItem item = null;
				// Finds the top-level menu labelled HTTP Client; if more than one matches, the
				// last one is used.
				for (int i = 0; i < startMain().getMenuBar().getMenuCount(); i++) {
					if ("HTTP Client".equals(startMain().getMenuBar().getMenu(i).getText())) item = startMain().getMenuBar().getMenu(i);
				}
				for (String label : path) {
					// Each label goes down one menu level. When a label is not found, item becomes
					// null and the next step or the final click fails.
					final JMenu menu = (JMenu) item;
					item = null;
					for (int i = 0; i < menu.getItemCount(); i++) {
						if (menu.getItem(i) != null && label.equals(menu.getItem(i).getText())) item = menu.getItem(i);
					}
				}
				// Items ending in "..." open a modal dialog, so they are clicked later through
				// clickLater. Calling doClick here would hold this EDT task, and onEdt with it,
				// until the dialog closed.
				if (path[path.length - 1].endsWith("...")) clickLater(item);
				else item.doClick();
				return null;
			});
		}
	}

	private static String text(TextEditorPane pane) throws Exception {
		return onEdt(pane::getText);
	}

	/** Answers the file chooser that the tool shows with this file. */
	private static void choose(File file) throws Exception {
		// Waits until the tool shows its chooser, then selects the file and approves it, which
		// closes the modal chooser.
		final JFileChooser chooser = waitForDialogWith(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	@Test
	public void sendsEveryMethodInTheListAndShowsTheResponse() throws Exception {
		final Client c = Client.open();
		// Only items that are HttpMethod instances are collected, so any other entry in the combo
		// box is skipped.
		final List<HttpMethod> methods = new ArrayList<>();
		onEdt(() -> {
			for (int i = 0; i < c.method.getItemCount(); i++) {
				if (c.method.getItemAt(i) instanceof HttpMethod) methods.add((HttpMethod) c.method.getItemAt(i));
			}
			return null;
		});
		// The list is expected to hold 7 + 25 = 32 methods.
		assertEquals(7 + 25, methods.size());
		// The first method goes straight to a path with an encoded space, and the echo shows that
		// the request URI keeps %20.
		c.set(methods.get(0), base + "/echo/a%20b");
		c.send();
		assertTrue(text(c.responseBody).startsWith("GET /echo/a%20b\n"));
		for (int i = 1; i < methods.size(); i++) {
			final HttpMethod m = methods.get(i);
			// Every other method is sent through a clone to a path numbered by its index, for
			// example /echo/5 for the sixth method.
			final String response = c.exchange(m, base + "/echo/" + i);
			assertEquals(m + " row " + c.cell(c.txs, 0, 7), "Completed", c.cell(c.txs, 0, COL_STATUS));
			assertEquals(m.getName(), c.cell(c.txs, 0, COL_METHOD));
			assertTrue(m + " head", text(c.responseHead).startsWith("HTTP/1.1 200 OK"));
			// HEAD has no response body to check. MKCOL is sent empty, so only its echoed request
			// line is checked.
			if (m != HttpMethodSupport.HEAD) assertTrue(m + " body: " + response, response.contains(m.getName() + " /echo/" + i + "\n")
					&& (!m.hasEntityBody() || m.getName().equals("MKCOL") || response.endsWith("<x/>")));
		}
		// There is one row for the first send plus one clone for each later method, which makes 32
		// rows.
		assertEquals(methods.size(), (int) onEdt(c.txs::getRowCount));
	}

	@Test
	public void aSlowResponseIsCancelledAndASentRequestIsCloned() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.GET, base + "/slow");
		onEdt(() -> {
			c.action.doClick();
			return null;
		});
		// While the request is in progress the action button reads Cancel, and clicking it again
		// cancels the transaction.
		waitFor("the Cancel button", () -> "Cancel".equals(c.action.getText()));
		onEdt(() -> {
			c.action.doClick();
			return null;
		});
		waitFor("the cancelled row", () -> "Cancelled".equals(c.txs.getValueAt(0, COL_STATUS)));

		c.click("Clone Tx Request");
		c.settle();
		// The clone of the cancelled transaction starts as Not Started with the same method and
		// URL, which gives two rows.
		assertEquals("Not Started", c.cell(c.txs, 0, COL_STATUS));
		assertEquals(HttpMethodSupport.GET, onEdt(c.method::getSelectedItem));
		assertEquals(base + "/slow", onEdt(c.url::getSelectedItem));
		assertEquals(2, (int) onEdt(c.txs::getRowCount));
	}

	@Test
	public void anInvalidUrlDisablesSendAndTheHistoryAndMethodAreKept() throws Exception {
		final Client c = Client.open();
		// the switch gives the URL field a new editor, whose text is the one checked and sent
		lookAndFeel("Nimbus");
		// "htp:/no url" is not a valid URL, so Send is disabled.
		c.set(HttpMethodSupport.GET, "htp:/no url");
		assertFalse(onEdt(c.action::isEnabled));
		c.set(HttpMethodSupport.PUT, base + "/echo/kept");
		assertTrue(onEdt(c.action::isEnabled));
		c.send();
		lookAndFeel("Metal");
		assertTrue(text(c.responseBody).startsWith("PUT /echo/kept\n"));
		// A sent request puts its URL at the head of the address history and makes its method the
		// default. That is why a newly opened tab starts with PUT.
		assertEquals(base + "/echo/kept", Globals.CONFIG.getHttpClientAddressHistoryUrls().get(0));
		assertEquals("PUT", Globals.CONFIG.getDefaultHttpMethod());
		assertEquals(HttpMethodSupport.PUT, Client.open().method.getSelectedItem());
	}

	@Test
	public void twoEditsBeforeTheirEchoesKeepTheLastUrlAndMethod() throws Exception {
		final Client c = Client.open();
		onEdt(() -> {
			final JTextField field = (JTextField) c.url.getEditor().getEditorComponent();
			// Both URL edits and both method selections happen within one EDT task, before any
			// event they queue has run.
			field.setText(base + "/echo/1");
			field.setText(base + "/echo/12");
			c.method.setSelectedItem(HttpMethodSupport.PUT);
			c.method.setSelectedItem(HttpMethodSupport.POST);
			return null;
		});
		// An empty event queue means every queued echo of those edits has run, and the last value
		// of each must still be shown afterwards.
		waitFor("the echoes to stop", () -> Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent() == null);
		assertEquals(base + "/echo/12", onEdt(((JTextField) c.url.getEditor().getEditorComponent())::getText));
		assertEquals(HttpMethodSupport.POST, onEdt(c.method::getSelectedItem));
		c.send();
		assertTrue(text(c.responseBody).startsWith("POST /echo/12\n"));
	}

	@Test
	public void requestHeadersAreAddedEditedRemovedAndAutoCalculated() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.POST, base + "/echo/h");
		// The Host header is filled in from the URL, including its port.
		assertEquals("127.0.0.1:" + server.getAddress().getPort(), c.header("Host"));
		onEdt(() -> {
			// "été" is 3 characters but 5 bytes in UTF-8: two bytes for each é and one for t. That
			// gives the expected Content-Length of 5.
			c.body.setText("\u00e9t\u00e9");
			return null;
		});
		c.settle();
		assertEquals("5", c.header("Content-Length"));
		c.addHeader("X-Kept", "first");
		c.addHeader("X-Removed", "second");
		onEdt(() -> {
			// The second row from the bottom is X-Kept and the last row is X-Removed. Selecting
			// the last row in column 0 makes it the target of Remove header.
			c.headers.setValueAt("edited", c.headers.getRowCount() - 2, 1);
			c.headers.setRowSelectionInterval(c.headers.getRowCount() - 1, c.headers.getRowCount() - 1);
			c.headers.setColumnSelectionInterval(0, 0);
			return null;
		});
		c.click("Remove header");
		assertEquals(null, c.header("X-Removed"));
		c.send();
		final String response = text(c.responseBody);
		// The header names appear here as the server normalised them.
		assertTrue(response, response.contains("X-kept: [edited]\n") && !response.contains("X-removed")
				&& response.contains("Content-length: [5]") && response.endsWith("\u00e9t\u00e9"));
	}

	@Test
	public void theRequestBodyIsTypedClearedLoadedAndDropped() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.POST, base + "/echo/b");
		onEdt(() -> {
			c.body.setText("typed");
			return null;
		});
		c.click("Clear the request body");
		assertEquals("", text(c.body));

		final byte[] bytes = new byte[300];
		// The bytes run 0 to 255 and then 0 to 43, which makes 300 bytes.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		final File file = folder.newFile("body.bin");
		Files.write(file.toPath(), bytes);
		clickLater(button(c.panel, "Load the request body from a file"));
		choose(file);
		c.settle();
		// The file loads asynchronously, and the Content-Length header reaching 300 shows that all
		// of it has been read.
		waitFor("the loaded body", () -> "300".equals(c.header("Content-Length")));
		c.send();
		final String response = text(c.responseBody);
		assertTrue(response, response.contains("Content-length: [300]"));

		final File dropped = folder.newFile("dropped.txt");
		Files.writeString(dropped.toPath(), "dropped text");
		c.click("Clone Tx Request");
		onEdt(() -> {
			final Transferable files = new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return DataFlavor.javaFileListFlavor.equals(flavor);
				}
				public Object getTransferData(DataFlavor flavor) {
					return List.of(dropped);
				}
			};
			// The drop is simulated by calling the body's drop target directly with an event whose
			// transferable is the file list. A dropped text file replaces the body with its
			// contents.
			c.body.getDropTarget().drop(new DropTargetDropEvent(c.body.getDropTarget().getDropTargetContext(), new Point(),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				@Override
				public Transferable getTransferable() {
					return files;
				}
			});
			return null;
		});
		assertEquals("dropped text", text(c.body));
	}

	@Test
	public void basicAuthenticationAndAProxyWithProxyAuthentication() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.GET, base + "/auth");
		// /auth without credentials answers 401.
		c.send();
		assertTrue(text(c.responseHead).startsWith("HTTP/1.1 401"));

		c.click("Clone Tx Request");
		final List<JCheckBox> boxes = onEdt(() -> find(c.panel, JCheckBox.class));
		onEdt(() -> {
			// Ticking Basic authentication and filling its user and password fields makes the tool
			// compute the Authorization header.
			boxes.stream().filter(b -> b.getText().equals("Basic authentication")).findFirst().get().doClick();
			final List<JTextField> auth = fieldsNextTo("Basic authentication", boxes);
			auth.get(0).setText("user");
			auth.get(1).setText("pass");
			return null;
		});
		c.settle();
		// This is the header value computed from "user" and "pass".
		assertEquals("Basic dXNlcjpwYXNz", c.header("Authorization"));
		// selecting the sent transaction shows it, and leaves its request as it was sent
		select(c, 1);
		assertTrue(text(c.responseHead).startsWith("HTTP/1.1 401"));
		assertEquals(null, c.header("Authorization"));
		select(c, 0);
		assertEquals("Basic dXNlcjpwYXNz", c.header("Authorization"));
		c.send();
		assertTrue(text(c.responseHead).startsWith("HTTP/1.1 200"));

		// the test server stands in for the proxy: it sees the absolute URL and the proxy credentials
		c.click("Clone Tx Request");
		onEdt(() -> {
			boxes.stream().filter(b -> b.getText().equals("Use a proxy")).findFirst().get().doClick();
			boxes.stream().filter(b -> b.getText().equals("Proxy authentication")).findFirst().get().doClick();
			return null;
		});
		onEdt(() -> {
			final List<JTextField> proxy = fieldsNextTo("Use a proxy", boxes);
			proxy.get(0).setText("127.0.0.1");
			// The proxy port is the echo server's own port, so the proxied request reaches the
			// same server.
			proxy.get(1).setText(String.valueOf(server.getAddress().getPort()));
			final List<JTextField> proxyAuth = fieldsNextTo("Proxy authentication", boxes);
			proxyAuth.get(0).setText("puser");
			proxyAuth.get(1).setText("ppass");
			return null;
		});
		c.set(HttpMethodSupport.GET, base + "/echo/proxied");
		// Selecting the earlier transaction shows its 200 response, and selecting row 0 again
		// returns to the request being edited.
		select(c, 1);
		assertTrue(text(c.responseHead).startsWith("HTTP/1.1 200"));
		select(c, 0);
		c.send();
		final String response = text(c.responseBody);
		// A proxied request line carries the absolute URL instead of only the path.
		assertTrue(response, response.startsWith("GET " + base + "/echo/proxied\n")
				&& response.contains("Proxy-authorization: [Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes()) + "]"));
	}

	/** The two text fields (name, then password) on the panel of the check box with this label. */
	private static List<JTextField> fieldsNextTo(String label, List<JCheckBox> boxes) {
		// The fields are searched within the parent container of the check box. Under Use a proxy
		// the first two are the host and port, and under Proxy authentication the next two are the
		// user and password. Any other label returns every field found.
		final java.awt.Container panel = boxes.stream().filter(b -> b.getText().equals(label)).findFirst().get().getParent();
		final List<JTextField> all = find(panel, JTextField.class);
		if (label.equals("Use a proxy")) return all.subList(0, 2);
		if (label.equals("Proxy authentication")) return all.subList(2, 4);
		return all;
	}

	@Test
	public void cookiesAreSentBackUnlessDisabledOrCleared() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.GET, base + "/setcookie");
		c.send();
		// The cookie set by /setcookie is sent on the next request.
		assertTrue(newTx(c, "/echo/c1").contains("Cookie: [session=abc123"));
		c.menu("Cookies", "Disabled");
		// Disabled stops the cookie from being sent. Enabled sends it again, which shows the cache
		// was kept, and Clear cache removes it for good.
		assertFalse(newTx(c, "/echo/c2").contains("session=abc123"));
		c.menu("Cookies", "Enabled");
		assertTrue(newTx(c, "/echo/c3").contains("session=abc123"));
		c.menu("Cookies", "Clear cache");
		assertFalse(newTx(c, "/echo/c4").contains("session=abc123"));
	}

	/** Sends a GET to the path in a new transaction and returns the response body. */
	private static String newTx(Client c, String path) throws Exception {
		// New Tx adds an empty transaction at the top of the table.
		c.click("New Tx");
		c.settle();
		c.set(HttpMethodSupport.GET, base + path);
		c.send();
		return text(c.responseBody);
	}

	@Test
	public void redirectsAreFollowedAsTheMenuSays() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.GET, base + "/redirect");
		c.send();
		// By default a redirected GET is followed, so row 0 ends with the GET to /echo/redirected.
		waitFor("the followed redirect", () -> "GET".equals(c.txs.getValueAt(0, COL_METHOD))
				&& (base + "/echo/redirected").equals(c.txs.getValueAt(0, COL_URL)) && "Completed".equals(c.txs.getValueAt(0, COL_STATUS)));
		c.exchange(HttpMethodSupport.POST, base + "/redirect");
		// A redirected POST is not followed by default, so its row keeps the 302.
		assertTrue(String.valueOf(c.cell(c.txs, 0, COL_RESPONSE_STATUS)).startsWith("302"));

		c.menu("Follow Redirects", "All methods");
		// With All methods, the POST is followed and stays a POST.
		c.exchange(HttpMethodSupport.POST, base + "/redirect");
		waitFor("the followed POST", () -> (base + "/echo/redirected").equals(c.txs.getValueAt(0, COL_URL))
				&& "POST".equals(c.txs.getValueAt(0, COL_METHOD)) && "Completed".equals(c.txs.getValueAt(0, COL_STATUS)));

		// a server may name the header in lower case, as HTTP/2 does
		try (ServerSocket raw = new ServerSocket(0)) {
			// This one-shot socket server answers a single connection with a 302 whose header is
			// named "location", then closes the connection.
			final Thread answer = new Thread(() -> {
				try (Socket s = raw.accept()) {
					s.getOutputStream().write(("HTTP/1.1 302 Found\r\nlocation: " + base + "/echo/lower\r\n"
							+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
				}
			});
			answer.start();
			c.exchange(HttpMethodSupport.GET, "http://127.0.0.1:" + raw.getLocalPort() + "/x");
			waitFor("the followed lower-case redirect", () -> (base + "/echo/lower").equals(c.txs.getValueAt(0, COL_URL))
					&& "Completed".equals(c.txs.getValueAt(0, COL_STATUS)));
		}

		c.menu("Follow Redirects", "Never");
		c.exchange(HttpMethodSupport.GET, base + "/redirect");
		// With Never, nothing is followed, and the pause gives a wrongly followed redirect time to
		// show up before the row is checked.
		Thread.sleep(500);
		assertTrue(String.valueOf(c.cell(c.txs, 0, COL_RESPONSE_STATUS)).startsWith("302"));
		assertEquals(base + "/redirect", c.cell(c.txs, 0, COL_URL));
	}

	@Test
	public void listenersHearTheResponseBodyBeforeTheCompletion() throws Exception {
		Client.open();
		final List<String> events = java.util.Collections.synchronizedList(new ArrayList<>());
		// The transaction model is built and started without the UI, and its listener records the
		// order of its events.
		final HttpTxModel tx = onEdt(() -> HttpTxModel.createHttpTxModelRequest(new DefaultHttpRequest(new URL(base + "/echo/order"),
				HttpMethodSupport.GET, new ArrayList<>(), new SwingInputDataDocument(new DefaultStyledDocument()), null), null));
		tx.addListener(new HttpTxModelListenerAdapter() {
			public void responseEntityDataReceived(HttpTxModel t, DataDocument entityBody) {
				events.add("data");
			}
			public void transactionCompleted(HttpTxModel t) {
				events.add("completed");
			}
		});
		onEdt(() -> {
			tx.startTransaction();
			return null;
		});
		waitFor("the completion", () -> events.contains("completed"));
		// The extra pause lets any data event that arrives after completion land in the list
		// before the order is checked.
		Thread.sleep(500);
		assertTrue(events.toString(), events.contains("data") && "completed".equals(events.get(events.size() - 1)));
	}

	@Test
	public void theTransactionTableCreatesClonesSelectsAndClears() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.GET, base + "/echo/t1");
		c.send();
		c.click("New Tx");
		c.settle();
		c.set(HttpMethodSupport.POST, base + "/echo/t2");
		c.send();
		c.click("Clone Tx Request");
		c.settle();
		// The table now holds three rows: the unsent clone at 0, the POST at 1 and the GET at 2.
		assertEquals(3, (int) onEdt(c.txs::getRowCount));

		select(c, 2);
		assertEquals(HttpMethodSupport.GET, onEdt(c.method::getSelectedItem));
		assertEquals(base + "/echo/t1", onEdt(c.url::getSelectedItem));
		assertTrue(text(c.responseBody).startsWith("GET /echo/t1"));

		// removing the bottom row selects the one above it, the sent POST
		c.click("Clear Selected Tx");
		c.settle();
		assertEquals(2, (int) onEdt(c.txs::getRowCount));
		assertEquals(1, (int) onEdt(c.txs::getSelectedRow));
		assertTrue(text(c.responseBody).startsWith("POST /echo/t2"));

		// removing the top row, the clone, selects the POST that moves up into it
		select(c, 0);
		// The clone has not been sent, so its response body is empty.
		assertEquals("", text(c.responseBody));
		c.click("Clear Selected Tx");
		c.settle();
		assertEquals(1, (int) onEdt(c.txs::getRowCount));
		assertEquals(0, (int) onEdt(c.txs::getSelectedRow));
		assertEquals(HttpMethodSupport.POST, onEdt(c.method::getSelectedItem));
		assertTrue(text(c.responseBody).startsWith("POST /echo/t2"));

		c.click("Clear All Txs");
		c.settle();
		assertEquals(0, (int) onEdt(c.txs::getRowCount));
	}

	private static void select(Client c, int row) throws Exception {
		onEdt(() -> {
			c.txs.setRowSelectionInterval(row, row);
			return null;
		});
		c.settle();
	}

	/** Chooses Export..., picks the type with this label and answers the file chooser with the file. */
	private static void export(Client c, String label, File file) throws Exception {
		// Export... shows an option pane with a combo box of export types, then a file chooser.
		c.menu("Export...");
		final JOptionPane pane = waitForDialogWith(JOptionPane.class);
		onEdt(() -> {
			find(pane, JComboBox.class).get(0).setSelectedItem(label);
			button(pane, "OK").doClick();
			return null;
		});
		choose(file);
	}

	@Test
	public void eachExportTypeIsWrittenAndARequestIsImported() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.POST, base + "/echo/x");
		onEdt(() -> {
			c.body.setText("hello");
			return null;
		});
		c.send();
		final String response = text(c.responseBody);
		final String[] labels = { "Request as XML", "Request as bytes", "Response as XML", "Response as bytes",
				"Response body as bytes", "Transaction as XML" };
		final String[] exported = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final File file = new File(folder.getRoot(), "export" + i);
			final String label = labels[i];
			export(c, label, file);
			// The loop waits until the file has content, and the short sleep lets the write finish
			// before the file is read.
			waitFor("the export " + label, () -> file.length() > 0);
			Thread.sleep(200);
			exported[i] = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(exported[0], exported[0].contains("<method>POST</method>") && exported[0].contains("hello"));
		assertTrue(exported[1], exported[1].startsWith("POST /echo/x HTTP/1.1\r\n")
				&& exported[1].contains("\r\nContent-Length: 5\r\n") && exported[1].endsWith("\r\n\r\nhello"));
		assertTrue(exported[2], exported[2].contains("<status-code>200</status-code>"));
		// The bytes of the whole response end with the body shown in the response pane.
		assertTrue(exported[3], exported[3].startsWith("HTTP/1.1 200 OK\r\n") && exported[3].endsWith(response));
		assertEquals(response, exported[4]);
		// The start timestamp must have the form of a day name, day, month name, year and time,
		// followed by GMT.
		assertTrue(exported[5], exported[5].contains("<http-request>") && exported[5].contains("<http-response>")
				&& exported[5].matches("(?s).*<start-timestamp>\\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT</start-timestamp>.*"));

		// closing the overwrite question with the window's close button keeps the file
		export(c, labels[4], new File(folder.getRoot(), "export0"));
		final JOptionPane overwrite = waitForDialogWith(JOptionPane.class);
		onEdt(() -> {
			final java.awt.Window dialog = SwingUtilities.getWindowAncestor(overwrite);
			// Sending WINDOW_CLOSING closes the overwrite question the way the window's close
			// button would.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		Thread.sleep(500);
		assertEquals(exported[0], Files.readString(new File(folder.getRoot(), "export0").toPath()));

		// Importing the request XML adds a new transaction, which gives two rows, with the method,
		// URL and body of the exported request.
		c.menu("Import...");
		choose(new File(folder.getRoot(), "export0"));
		waitFor("the imported request", () -> c.txs.getRowCount() == 2 && "hello".equals(c.body.getText()));
		assertEquals(HttpMethodSupport.POST, onEdt(c.method::getSelectedItem));
		assertEquals(base + "/echo/x", onEdt(c.url::getSelectedItem));
	}

	/** Types the term into the find bar (0 the request's, 1 the response's) and returns its results label. */
	private static javax.swing.JLabel search(Client c, int bar, String term) throws Exception {
		return onEdt(() -> {
			final java.awt.Container widgets = find(c.panel, javax.swing.JLabel.class).stream()
					.filter(l -> "Find:".equals(l.getText())).skip(bar).findFirst().get().getParent().getParent();
			final JTextField field = find(widgets, JTextField.class).get(0);
			// All but the last character are set directly, and the last one arrives as a KEY_TYPED
			// event, so the field sees a typed key.
			field.setText(term.substring(0, term.length() - 1));
			field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
					java.awt.event.KeyEvent.VK_UNDEFINED, term.charAt(term.length() - 1)));
			// The results label is the first label in the bar that is not "Find:".
			return find(widgets, javax.swing.JLabel.class).stream().filter(l -> !"Find:".equals(l.getText())).findFirst().get();
		});
	}

	@Test
	public void theResponseBodyIsSavedSearchedAndTheViewSwitched() throws Exception {
		final Client c = Client.open();
		c.set(HttpMethodSupport.POST, base + "/echo/s");
		onEdt(() -> {
			c.body.setText("echo echo");
			return null;
		});
		// an edit inside a highlighted match takes the highlight off all of its text
		final javax.swing.JLabel requestResults = search(c, 0, "echo");
		waitFor("the request search results", () -> "2 found".equals(requestResults.getText()));
		onEdt(() -> {
			// Inserting at offset 6 falls inside the second "echo", which spans offsets 5 to 8,
			// and gives "echo eXcho". That leaves one match, and only characters 0 to 3 stay
			// orange.
			c.body.getDocument().insertString(6, "X", null);
			return null;
		});
		waitFor("the new request search results", () -> "1 found".equals(requestResults.getText()));
		onEdt(() -> {
			final StyledDocument doc = (StyledDocument) c.body.getDocument();
			for (int i = 0; i < doc.getLength(); i++) {
				assertEquals("char " + i, i < 4, Color.ORANGE.equals(StyleConstants.getBackground(doc.getCharacterElement(i).getAttributes())));
			}
			// The body is reset so that the sent request echoes "echo echo".
			c.body.setText("echo echo");
			return null;
		});
		c.send();
		final File file = new File(folder.getRoot(), "saved");
		clickLater(button(c.panel, "Save the response body to a file"));
		choose(file);
		waitFor("the saved body", () -> file.length() > 0);
		Thread.sleep(200);
		// The saved file holds exactly the text shown in the response body pane.
		assertEquals(text(c.responseBody), Files.readString(file.toPath()));
		clickLater(button(c.panel, "Save the response body to a file"));
		// A file in a directory that does not exist makes the save fail with an error dialog,
		// which is then answered with OK.
		choose(new File(folder.getRoot(), "missing/saved"));
		final JOptionPane error = waitForDialogWith(JOptionPane.class);
		onEdt(() -> {
			error.setValue(JOptionPane.OK_OPTION);
			return null;
		});

		final javax.swing.JLabel results = search(c, 1, "echo");
		// There are three matches: one in the echoed request line /echo/s and two in the echoed
		// body "echo echo".
		waitFor("the search results", () -> "3 found".equals(results.getText()));

		// The second split pane is the one between request and response, and it starts horizontal
		// until Switch orientation flips it.
		final JSplitPane requestResponse = onEdt(() -> find(c.panel, JSplitPane.class).get(1));
		assertEquals(JSplitPane.HORIZONTAL_SPLIT, (int) onEdt(requestResponse::getOrientation));
		c.click("Switch orientation");
		assertEquals(JSplitPane.VERTICAL_SPLIT, (int) onEdt(requestResponse::getOrientation));
	}
}
