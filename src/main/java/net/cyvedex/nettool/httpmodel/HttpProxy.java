/*
 * An immutable proxy host and port pair, set in the constructor and read back unchanged.
 */
package net.cyvedex.nettool.httpmodel;

public class HttpProxy {

    private final String proxyHost;
    private final int proxyPort;

    public HttpProxy(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }
}
