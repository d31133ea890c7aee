/*
 * Lets a listener override only the callbacks it needs; TunnelServer's dispatcher extends it to
 * handle just tunnelEnded and tunnelException.
 */
package net.cyvedex.nettool.net.tunnel;

/**
 * Adapter class implementation of TunnelListener.
 * All methods do nothing
 */
public class TunnelListenerAdapter implements TunnelListener {
	
	@Override
	public void tunnelStarted(final Tunnel tunnel) {}
	
	@Override
	public void tunnelEnded(final Tunnel tunnel) {}
	
	@Override
	public void tunnelOriginDataReceived(final Tunnel tunnel, final byte[] data) {}
	
	@Override
	public void tunnelEndpointDataReceived(final Tunnel tunnel, final byte[] data) {}
	
	@Override
	public void tunnelException(final Tunnel tunnel, final Exception e) {}
	
}
