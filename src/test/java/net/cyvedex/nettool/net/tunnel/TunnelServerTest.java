/*
 * Covers plain and SSL relaying through a client and an endpoint on loopback, closing from the
 * client side, listener events for one connection, and usage output for bad arguments.
 */
package net.cyvedex.nettool.net.tunnel;

import static net.cyvedex.nettool.TestSupport.connect;
import static net.cyvedex.nettool.TestSupport.freePort;
import static net.cyvedex.nettool.TestSupport.pingPong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.junit.Test;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.net.tunnel.tcptunnel.TcpTunnelConfig;
import net.cyvedex.nettool.net.tunnel.tcptunnel.TcpTunnelFactory;

/**
 * Starts the tunnel server through its main, as the command line does, between a client socket
 * and a local endpoint server socket.
 */
public class TunnelServerTest {

	/**
	 * The flag sets both sides alike: endpoint and client factories come from the shared SSL
	 * manager, and both -listen.ssl and -tunnel.ssl are passed the same value.
	 */
	private void relayBothWaysThenClose(boolean ssl) throws Exception {
		final ServerSocketFactory endpointFactory = ssl
				? Globals.CONFIG.getSslManager().getSSLServerSocketFactory() : ServerSocketFactory.getDefault();
		final SocketFactory clientFactory = ssl
				? Globals.CONFIG.getSslManager().getSSLSocketFactory() : SocketFactory.getDefault();
		// Port 0 lets the system pick a free port, which the tunnel learns through getLocalPort.
		try (ServerSocket endpoint = endpointFactory.createServerSocket(0)) {
			// Bounds accept to ten seconds, so a tunnel that never reaches the endpoint fails the
			// test with a timeout instead of hanging.
			endpoint.setSoTimeout(10000);
			final int listenPort = freePort();
			// The test goes on after main returns, so the server it starts keeps running past that
			// call; connect retries while it binds.
			TunnelServer.main(new String[] { "-listen.port=" + listenPort, "-listen.ssl=" + ssl,
					"-tunnel.address=127.0.0.1", "-tunnel.port=" + endpoint.getLocalPort(), "-tunnel.ssl=" + ssl });

			pingPong(endpoint, clientFactory, listenPort);
		}
	}

	@Test
	public void relaysPlainTraffic() throws Exception {
		relayBothWaysThenClose(false);
	}

	@Test
	public void relaysSslTrafficOnBothSides() throws Exception {
		relayBothWaysThenClose(true);
	}

	@Test
	public void clientCloseEndsTheEndpointConnection() throws Exception {
		try (ServerSocket endpoint = new ServerSocket(0)) {
			endpoint.setSoTimeout(10000);
			final int listenPort = freePort();
			TunnelServer.main(new String[] { "-listen.port=" + listenPort, "-tunnel.address=127.0.0.1",
					"-tunnel.port=" + endpoint.getLocalPort() });
			// Not in try-with-resources, because closing it is the act under test.
			final Socket client = connect(SocketFactory.getDefault(), listenPort);
			try (Socket accepted = endpoint.accept()) {
				accepted.setSoTimeout(10000);
				client.close();
				// A read of -1 shows the tunnel closed its endpoint connection once the client
				// left.
				assertEquals(-1, accepted.getInputStream().read());
			}
		}
	}

	@Test
	public void listenersHearEachTunnelStartOnceAndItsEnd() throws Exception {
		try (ServerSocket endpoint = new ServerSocket(0)) {
			endpoint.setSoTimeout(10000);
			final int listenPort = freePort();
			// Built directly rather than through main so a listener can be added before start;
			// both factories are plain.
			final TunnelServer server = new TunnelServer(null, listenPort, new TcpTunnelFactory(new TcpTunnelConfig(listenPort,
					"127.0.0.1", endpoint.getLocalPort())), ServerSocketFactory.getDefault(), SocketFactory.getDefault());
			final AtomicInteger starts = new AtomicInteger();
			// One connection, so one end is awaited.
			final CountDownLatch ended = new CountDownLatch(1);
			server.addListener(new TunnelServerListener() {
				public void tunnelCreated(TunnelServer tunnelServer, Tunnel tunnel) {
					// Added as each tunnel is created, so the tunnel's own start and end reach it.
					tunnel.addListener(new TunnelListenerAdapter() {
						public void tunnelStarted(Tunnel t) {
							starts.incrementAndGet();
						}
						public void tunnelEnded(Tunnel t) {
							ended.countDown();
						}
					});
				}
				public void tunnelServerException(TunnelServer tunnelServer, Exception e) {
				}
			});
			server.start();
			try {
				pingPong(endpoint, SocketFactory.getDefault(), listenPort);
				// The start count is checked after the end is seen, so it is final; one connection
				// must give exactly one start.
				assertTrue(ended.await(10, TimeUnit.SECONDS));
				assertEquals(1, starts.get());
			} finally {
				// Stops the server even when an assertion fails.
				server.shutdown();
			}
		}
	}

	@Test
	public void badArgumentsPrintTheUsage() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The usage text goes to System.out, so it is captured here and restored in the finally
		// block for later tests.
		System.setOut(new PrintStream(buffer));
		try {
			// A port option without "=value" is the bad argument.
			TunnelServer.main(new String[] { "-listen.port" });
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString().contains("usage:"));
	}
}
