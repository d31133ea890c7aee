/*
 * Callbacks handed to a Relay to report its start and end with timestamps, and each chunk of data
 * it receives.
 */
package net.cyvedex.nettool.net.tunnel;

import java.util.EventListener;

public interface RelayListener extends EventListener {
	
	public void relayStarted(final Relay relay, final long timestamp);
	public void relayDataReceived(final Relay relay, final byte[] data);
	public void relayEnded(final Relay relay, final long timestamp);
	
}
