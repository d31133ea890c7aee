package net.cyvedex.nettool.net.tunnel.httpproxy;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

import net.cyvedex.nettool.net.tunnel.Tunnel;
import net.cyvedex.nettool.net.tunnel.TunnelFactory;

public class HttpProxyTunnelFactory implements TunnelFactory {

    private final int listenPort;

    public HttpProxyTunnelFactory(int listenPort) {
        this.listenPort = listenPort;
    }

    /**
     * Each accepted origin socket gets its own config and tunnel, which connects to the endpoint
     * through the given socket factory.
     */
    public Tunnel getTunnel(Socket originSocket, SocketFactory socketFactory)
            throws IOException {
        HttpProxyTunnelConfig tunnelConfig = new HttpProxyTunnelConfig(
                listenPort, originSocket);
        return new HttpProxyTunnel(tunnelConfig, socketFactory);
    }

}
