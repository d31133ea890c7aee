/*
 * Checks that HttpProxyTunnelConfig reads only the request head from an accepted origin socket and
 * picks the tunnel endpoint from it. An absolute request URL wins over the Host header, and a Host
 * header without a port gives port 80. Each case writes a request over a loopback socket pair and
 * hands the accepted end to the constructor, so whatever the constructor leaves unread can still
 * be read from that socket afterwards.
 */
package net.cyvedex.nettool.net.tunnel.httpproxy;

import static net.cyvedex.nettool.TestSupport.read;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpProxyTunnelConfigTest {

	/** The config read from an origin socket on which the client sent head, then "BODY". */
	private static HttpProxyTunnelConfig configFor(String head) throws Exception {
		// Port 0 lets the system pick a free port, and the client connects before accept is called
		// because the connection waits in the listen backlog.
		try (ServerSocket server = new ServerSocket(0);
				Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
			client.getOutputStream().write((head + "BODY").getBytes(StandardCharsets.ISO_8859_1));
			// Shutting the output down gives the accepted side end of stream right after BODY.
			client.shutdownOutput();
			// The accepted socket is not a try resource, so it stays open after the block and the
			// test can still read the unconsumed BODY from it.
			return new HttpProxyTunnelConfig(7000, server.accept());
		}
	}

	@Test
	public void theEndpointComesFromTheAbsoluteUrlElseTheHostHeader() throws Exception {
		final HttpProxyTunnelConfig absolute = configFor("GET http://a.example:8080/x HTTP/1.1\r\nHost: b.example:81\r\n\r\n");
		assertEquals("a.example", absolute.getHost());
		// The port is 8080 from the URL, not 81 from the Host header.
		assertEquals(8080, absolute.getTunnelPort());

		final String head = "POST /x HTTP/1.1\r\nhost: b.example\r\nContent-Length: 4\r\n\r\n";
		final HttpProxyTunnelConfig byHost = configFor(head);
		assertEquals("b.example", byHost.getHost());
		// The header name "host" is matched in lower case, and with no port in its value the port
		// falls back to 80.
		assertEquals(80, byHost.getTunnelPort());
		// only the head is consumed; the body stays on the socket for the tunnel
		assertEquals(head, new String(byHost.getOriginBytesConsumed(), StandardCharsets.ISO_8859_1));
		assertEquals("BODY", read(byHost.getOriginSocketInputStream(), 10));
	}

	@Test(expected = IOException.class)
	public void aRequestNamingNoEndpointIsRefused() throws Exception {
		// The head has neither an absolute URL nor a Host header, so the constructor throws.
		configFor("GET /x HTTP/1.1\r\nAccept: */*\r\n\r\n");
	}
}
