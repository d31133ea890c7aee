package net.cyvedex.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.cyvedex.nettool.main.ui.MainController;

/**
 * Drives the desktop tool in tests the way a user does: through its menus, fields and buttons.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the desktop tool once for the test run, as its main does. */
	public static MainController startMain() throws Exception {
		// Checking the instance lets every test in one run share a single window.
		onEdt(() -> {
			if (MainController.getInstance() == null) MainController.start();
			return null;
		});
		return MainController.getInstance();
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		// invokeAndWait throws when called from the event thread, so the task runs directly there.
		if (SwingUtilities.isEventDispatchThread()) return task.call();
		final AtomicReference<T> result = new AtomicReference<>();
		final AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		// The task's exceptions come back unwrapped. Errors such as failed assertions arrive
		// wrapped by invokeAndWait.
		if (error.get() != null) throw error.get();
		return result.get();
	}

	/** Chooses a File menu item and returns the panel of the tab it opened. */
	public static JPanel openTab(JMenuItem item) throws Exception {
		return onEdt(() -> {
			item.doClick();
			// doClick runs the item's listeners before it returns, so the new tab is already
			// selected.
			return (JPanel) MainController.getInstance().getView().getTabbedPane().getSelectedComponent();
		});
	}

	/** Chooses File ▸ Look & Feel ▸ name, which the tool applies to its whole window. */
	public static void lookAndFeel(String name) throws Exception {
		onEdt(() -> {
			final JMenu file = MainController.getInstance().getView().getMenus().getFileMenu();
			for (int i = 0; i < file.getItemCount(); i++) {
				// Every submenu of File is searched. The assertion below fails if no item had the
				// name.
				if (file.getItem(i) instanceof JMenu) {
					final JMenu looks = (JMenu) file.getItem(i);
					for (int j = 0; j < looks.getItemCount(); j++) {
						if (name.equals(looks.getItem(j).getText())) looks.getItem(j).doClick();
					}
				}
			}
			assertEquals(name, UIManager.getLookAndFeel().getName());
			return null;
		});
	}

	/** The components of a type under root, in layout order. */
	public static <T> List<T> find(Container root, Class<T> type) {
		final List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			// Depth-first: a container comes before its children.
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** The button under root showing this text or tool tip. */
	public static JButton button(Container root, String textOrToolTip) {
		for (JButton b : find(root, JButton.class)) {
			if (textOrToolTip.equals(b.getText()) || textOrToolTip.equals(b.getToolTipText())) return b;
		}
		// An AssertionError makes a missing button a test failure.
		throw new AssertionError("No button " + textOrToolTip);
	}

	/** Clicks later, for buttons that open a modal dialog. */
	public static void clickLater(AbstractButton button) {
		// doClick on such a button blocks until the dialog closes. Queuing it lets the test go on
		// to find the dialog.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** The visible dialog holding a component of this type. */
	public static <T> T waitForDialogWith(Class<T> type) throws Exception {
		final AtomicReference<T> found = new AtomicReference<>();
		waitFor("a dialog with " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				// Only visible dialogs count, so hidden ones left from earlier tests are skipped.
				if (w instanceof JDialog && w.isVisible() && !find((Container) w, type).isEmpty()) {
					found.set(find((Container) w, type).get(0));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Polls the condition on the Swing thread until it holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, () -> null);
	}

	/**
	 * Polls the condition on the Swing thread until it holds, for as long as the progress it
	 * reads keeps changing: it fails only when 20 seconds pass with no change.
	 */
	public static void waitFor(String what, Callable<Boolean> condition, Callable<Object> progress) throws Exception {
		// 20 seconds, restarted on each change of progress.
		long end = System.currentTimeMillis() + 20000;
		Object last = onEdt(progress);
		while (!onEdt(condition)) {
			final Object now = onEdt(progress);
			if (!java.util.Objects.equals(now, last)) {
				last = now;
				end = System.currentTimeMillis() + 20000;
			}
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			// Sleeping between polls leaves the event thread free to make progress.
			Thread.sleep(50);
		}
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose. The socket is closed before returning so the caller can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Reads up to length bytes, less only at the end of the stream. */
	public static String read(InputStream in, int length) throws Exception {
		final byte[] b = new byte[length];
		int off = 0;
		// read may return fewer bytes than asked, so it loops until length bytes arrive or the
		// stream ends.
		for (int n; off < length && (n = in.read(b, off, length - off)) != -1;) {
			off += n;
		}
		// ISO-8859-1 maps each byte to one char, so "ping" compares exactly.
		return new String(b, 0, off, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Sends ping from a client through the tunnel listening on listenPort; the endpoint answers
	 * pong and closes, which ends the client's side.
	 */
	public static void pingPong(ServerSocket endpoint, SocketFactory clientFactory, int listenPort) throws Exception {
		try (Socket client = connect(clientFactory, listenPort)) {
			client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
			try (Socket accepted = endpoint.accept()) {
				// A stuck read fails after 15 seconds instead of hanging the test.
				accepted.setSoTimeout(15000);
				assertEquals("ping", read(accepted.getInputStream(), 4));
				accepted.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
				assertEquals("pong", read(client.getInputStream(), 4));
			}
			// The endpoint socket is closed by now, so -1 shows the tunnel closed the client's
			// side too.
			assertEquals(-1, client.getInputStream().read());
		}
	}

	/** Connects, retrying while a server that was just started binds its port. */
	public static Socket connect(SocketFactory factory, int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				final Socket s = factory.createSocket("127.0.0.1", port);
				// A read that gets no data fails after 15 seconds instead of hanging.
				s.setSoTimeout(15000);
				return s;
			} catch (java.net.ConnectException e) {
				// About 100 tries 100 ms apart, roughly ten seconds, before giving up.
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
	}
}
