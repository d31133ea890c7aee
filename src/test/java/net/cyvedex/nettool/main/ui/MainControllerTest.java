/*
 * Starts the desktop tool through TestSupport and checks that its frame is visible and that the
 * first two tabs are the HTTP client and the TCP tunnel, with their titles.
 */
package net.cyvedex.nettool.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.cyvedex.nettool.TestSupport;
import net.cyvedex.nettool.tools.httpclient.controller.HttpClientController;
import net.cyvedex.nettool.tools.tcptunnel.TcpTunnelController;

public class MainControllerTest {

	@Test
	public void startShowsTheWindowWithHttpClientAndTunnelTabs() throws Exception {
		final MainController main = TestSupport.startMain();
		// Components are read on the event thread; invokeAndWait wraps an assertion failure there
		// in an InvocationTargetException, which still fails the test.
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
