/*
 * Derives a tunnel endpoint from the first HTTP proxy request on an accepted origin socket. The
 * constructor reads the request head at once, so host and tunnel port are set before any tunnel
 * exists. It keeps both the bytes it read and the socket's input stream so the tunnel can read
 * them in that order. Equality, hashing and the text form use listen port, host and tunnel port,
 * as the plain TCP config does.
 */
package net.cyvedex.nettool.net.tunnel.httpproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.cyvedex.nettool.net.tunnel.TunnelConfig;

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
        readConfig();
    }

    /**
     * Reads the request head from the origin socket up to the blank line that ends its headers,
     * keeping those bytes for the tunnel to replay, and takes the endpoint from the request line's
     * absolute URL or else from the Host header; the port is 80 when none is given.
     */
    private void readConfig() throws IOException {
        this.originSocketInputStream = originSocket.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // read byte by byte, so nothing after the head is taken from the socket stream
        int b, lastBytes = 0;
        while ((b = originSocketInputStream.read()) != -1) {
            baos.write(b);
            // The int holds the last four bytes read, e.g. 0x0D0A0D0A right after "\r\n\r\n",
            // while a bare "\n\n" shows as 0x0A0A in the low half; end of stream also ends the
            // loop.
            lastBytes = (lastBytes << 8) | b;
            if (lastBytes == 0x0D0A0D0A || (lastBytes & 0xFFFF) == 0x0A0A) break;
        }
        this.originBytesConsumed = baos.toByteArray();
        // ISO-8859-1 maps each byte to one char and the pattern splits on CRLF or LF; an empty
        // stream gives one empty line, which ends in the no-endpoint IOException.
        final String[] lines = new String(originBytesConsumed, StandardCharsets.ISO_8859_1).split("\r?\n");
        final String[] requestLine = lines[0].split(" ");
        try {
            String authority = null;
            if (requestLine.length > 1 && requestLine[1].contains("://")) {
                authority = URI.create(requestLine[1]).getRawAuthority();
            }
            for (int i = 1; authority == null && i < lines.length; i++) {
                // Matches "Host:" in any letter case; the loop stops at the first authority found.
                if (lines[i].regionMatches(true, 0, "Host:", 0, 5)) {
                    authority = lines[i].substring(5).trim();
                }
            }
            final URI endpoint = authority == null ? null : URI.create("http://" + authority);
            if (endpoint == null || endpoint.getHost() == null) {
                throw new IOException("No endpoint in HTTP proxy request: " + lines[0]);
            }
            this.host = endpoint.getHost();
            this.tunnelPort = endpoint.getPort() == -1 ? 80 : endpoint.getPort();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid HTTP proxy request: " + lines[0], e);
        }
    }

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
