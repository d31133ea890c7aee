/*
 * Runs an HTTP proxy connection as a plain TCP tunnel to the endpoint named in the client's first
 * request. The config has already read that request head off the origin socket, so the origin
 * stream given to the tunnel replays those bytes first.
 */
package net.cyvedex.nettool.net.tunnel.httpproxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.net.SocketFactory;

import net.cyvedex.nettool.net.tunnel.GenericTcpTunnel;

public class HttpProxyTunnel extends GenericTcpTunnel {

    public HttpProxyTunnel(HttpProxyTunnelConfig config, SocketFactory socketFactory) {
        super(config, config.getOriginSocket(), socketFactory);
    }

    private HttpProxyTunnelConfig getHttpProxyTunnelConfig() {
        return (HttpProxyTunnelConfig) getTunnelConfig();
    }

    protected InputStream getOriginInputStream() throws IOException {
        byte[] inputBytesConsumed = getHttpProxyTunnelConfig()
                .getOriginBytesConsumed();
        return new SequenceInputStream(new ByteArrayInputStream(
                inputBytesConsumed), getHttpProxyTunnelConfig()
                .getOriginSocketInputStream());
    }
}
