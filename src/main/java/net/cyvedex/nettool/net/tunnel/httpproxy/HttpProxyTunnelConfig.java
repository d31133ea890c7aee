package net.cyvedex.nettool.net.tunnel.httpproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import net.cyvedex.nettool.net.tunnel.TunnelConfig;

/**
 * Only the listen port and origin socket are fixed at construction; host, tunnel port, the socket
 * stream and the consumed bytes are held in separate mutable fields.
 */
public class HttpProxyTunnelConfig implements TunnelConfig {

    private int tunnelPort;

    private String host;

    private final int listenPort;

    private final Socket originSocket;

    private InputStream originSocketInputStream;

    private byte[] originBytesConsumed;

    public HttpProxyTunnelConfig(int listenPort, Socket originSocket)
            throws IOException {
        this.listenPort = listenPort;
        this.originSocket = originSocket;
    }

    private void readConfig() throws IOException {
        this.originSocketInputStream = originSocket.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    }

    /**
     * Uses the same three fields as equals, so equal configs hash alike; host must be non-null
     * here and in equals.
     */
    public int hashCode() {
        return getListenPort() ^ getTunnelPort() ^ getHost().hashCode();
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

    public int getListenPort() {
        return listenPort;
    }

    public boolean equals(Object o) {
        if (!(o instanceof HttpProxyTunnelConfig))
            return false;
        HttpProxyTunnelConfig other = (HttpProxyTunnelConfig) o;
        return getListenPort() == other.getListenPort()
                && getTunnelPort() == other.getTunnelPort()
                && getHost().equals(other.getHost());
    }

    /**
     * Package-private so HttpProxyTunnel can replay these bytes ahead of the socket stream.
     */
    byte[] getOriginBytesConsumed() {
        return originBytesConsumed;
    }

    Socket getOriginSocket() {
        return originSocket;
    }

    InputStream getOriginSocketInputStream() {
        return originSocketInputStream;
    }

}
