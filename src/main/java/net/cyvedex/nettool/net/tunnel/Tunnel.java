/*
 * Contract for one tunnel session: execute starts it, listeners get its events, getters report
 * ports, endpoint host and timestamps, and shutdown stops it.
 */
package net.cyvedex.nettool.net.tunnel;

public interface Tunnel {
	
	/**
	 * Labels the two traffic directions; getDescription is visible only inside this package.
	 */
	public enum RelayDirection {
		originToEndpoint("Origin"),
		endpointToOrigin("Endpoint");
		private String description;
		RelayDirection(String description) {
			this.description = description;
		}
		String getDescription() {
			return this.description;
		}
	}
	
	void execute();
	
	void addListener(final TunnelListener listener);
	void removeListener(final TunnelListener listener);
	int getListenPort();
	String getEndpointHostname();
	int getEndpointPort();
	long getEndTimestamp();
	long getStartTimestamp();
	boolean isRunning();
	void shutdown();
	
}
