package net.cyvedex.nettool.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.cyvedex.nettool.tools.httpclient.controller.HttpClientController;
import net.cyvedex.nettool.tools.tcptunnel.TcpTunnelController;

public class MainControllerTest {

	/**
	 * Starts the desktop tool once for the test run, as its main does.
	 */
	public static MainController startOnce() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (MainController.getInstance() == null) MainController.start();
		});
		return MainController.getInstance();
	}

	@Test
	public void startShowsTheWindowWithHttpClientAndTunnelTabs() throws Exception {
		final MainController main = startOnce();
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(main.getView().getFrame().isVisible());
			final JTabbedPane tabs = main.getView().getTabbedPane();
			assertTrue(main.getToolFromPanel((JPanel) tabs.getComponentAt(0)) instanceof HttpClientController);
			assertTrue(main.getToolFromPanel((JPanel) tabs.getComponentAt(1)) instanceof TcpTunnelController);
			assertEquals("HTTP Client", tabs.getTitleAt(0));
			assertEquals("TCP Tunnel", tabs.getTitleAt(1));
		});
	}
}
