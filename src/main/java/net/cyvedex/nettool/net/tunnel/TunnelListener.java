/*
 * Receives a tunnel's start and end, the data seen in each direction, and any exception raised
 * while it runs.
 */
package net.cyvedex.nettool.net.tunnel;

import java.util.EventListener;

public interface TunnelListener extends EventListener {
	
	void tunnelStarted(final Tunnel tunnel);
	void tunnelEnded(final Tunnel tunnel);
	void tunnelOriginDataReceived(final Tunnel tunnel, final byte[] data);
	void tunnelEndpointDataReceived(final Tunnel tunnel, final byte[] data);
	void tunnelException(final Tunnel tunnel, final Exception e);
	
}
