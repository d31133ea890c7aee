/*
 * Notified when the server creates a tunnel for a connection, and when it reports an exception
 * while running.
 */
package net.cyvedex.nettool.net.tunnel;

import java.util.EventListener;

public interface TunnelServerListener extends EventListener {
	
	public void tunnelCreated(final TunnelServer tunnelServer, final Tunnel tunnel);
	public void tunnelServerException(final TunnelServer tunnelServer, final Exception e);
	
}
