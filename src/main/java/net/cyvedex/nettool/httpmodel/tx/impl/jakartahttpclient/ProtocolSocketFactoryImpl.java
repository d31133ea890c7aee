/*
 * Plain-socket factory for httpclient that forwards each of its three createSocket overloads
 * unchanged to one DefaultProtocolSocketFactory, created with the instance.
 */
package net.cyvedex.nettool.httpmodel.tx.impl.jakartahttpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class ProtocolSocketFactoryImpl implements ProtocolSocketFactory
{
    /**
     * Assigned only in the constructor, and used by every socket this instance creates.
     */
    private DefaultProtocolSocketFactory impl;

    public ProtocolSocketFactoryImpl()
    {
        this.impl = new DefaultProtocolSocketFactory();
    }

    public Socket createSocket(final String host,
                               final int port,
                               final InetAddress localAddress,
                               final int localPort)
        throws IOException, UnknownHostException
    {
        return impl.createSocket(host, port, localAddress, localPort);
    }

    /**
     * The only overload here that declares ConnectTimeoutException. The params are passed on as
     * given, so any timeout handling is the delegate's.
     */
    public Socket createSocket(final String host,
                               final int port,
                               final InetAddress localAddress,
                               final int localPort,
                               final HttpConnectionParams params)
        throws IOException, UnknownHostException, ConnectTimeoutException
    {
        return impl.createSocket(host, port, localAddress, localPort, params);
    }

    public Socket createSocket(final String host,
                               final int port)
        throws IOException, UnknownHostException
    {
        return impl.createSocket(host, port);
    }

}
