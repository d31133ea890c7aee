/*
 * Supplies the local listen port and the endpoint host and port a tunnel connects to.
 */
package net.cyvedex.nettool.net.tunnel;

public interface TunnelConfig {
	
	public int getListenPort();
	public String getHost();
	public int getTunnelPort();
	
}
