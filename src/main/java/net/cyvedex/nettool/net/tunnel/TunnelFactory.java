/*
 * Creates a Tunnel for one accepted origin socket, using the given factory for the endpoint
 * socket.
 */
package net.cyvedex.nettool.net.tunnel;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public interface TunnelFactory {
	
	public Tunnel getTunnel(final Socket originSocket, final SocketFactory socketFactory) throws IOException;
	
}
