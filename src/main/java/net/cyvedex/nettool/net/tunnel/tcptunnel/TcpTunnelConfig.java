/*
 * Holds a fixed tunnel route: the local listen port and the host and port to connect to, set once
 * in the constructor. Configs with the same three values are equal and hash alike.
 */
package net.cyvedex.nettool.net.tunnel.tcptunnel;

import net.cyvedex.nettool.net.tunnel.TunnelConfig;

public class TcpTunnelConfig implements TunnelConfig {

    private final int tunnelPort;

    private final String host;

    private final int listenPort;

    public TcpTunnelConfig(int listenPort, String host, int tunnelPort) {
        this.listenPort = listenPort;
        this.host = host;
        this.tunnelPort = tunnelPort;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TcpTunnelConfig))
            return false;
        TcpTunnelConfig other = (TcpTunnelConfig) o;
        return getListenPort() == other.getListenPort()
                && getTunnelPort() == other.getTunnelPort()
                && getHost().equals(other.getHost());
    }

    public int hashCode() {
        // XOR lets swapped ports hash the same, e.g. listen 80 to 8080 and listen 8080 to 80 on
        // one host, while the two stay unequal.
        return getListenPort() ^ getTunnelPort() ^ getHost().hashCode();
    }

    public int getListenPort() {
        return listenPort;
    }

    public String toString() {
        return getListenPort() + " -> " + getHost() + ":" + getTunnelPort();
    }

    public int getTunnelPort() {
        return tunnelPort;
    }

    public String getHost() {
        return host;
    }
}
