/*
 * Produces plain TCP tunnels that all share one fixed config; each call wraps the given origin
 * socket in a new GenericTcpTunnel connecting through the supplied socket factory.
 */
package net.cyvedex.nettool.net.tunnel.tcptunnel;

import java.net.Socket;

import javax.net.SocketFactory;

import net.cyvedex.nettool.net.tunnel.GenericTcpTunnel;
import net.cyvedex.nettool.net.tunnel.Tunnel;
import net.cyvedex.nettool.net.tunnel.TunnelFactory;

public class TcpTunnelFactory implements TunnelFactory {

    private final TcpTunnelConfig config;

    public TcpTunnelFactory(TcpTunnelConfig config) {
        this.config = config;
    }

    public String toString() {
        return "TcpTunnelFactory: " + config.toString();
    }

    public Tunnel getTunnel(Socket originSocket, SocketFactory socketFactory) {
        return new GenericTcpTunnel(config, originSocket, socketFactory);
    }
}
