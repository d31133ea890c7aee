/*
 * SSL socket factory for httpclient that forwards all four createSocket overloads to a single
 * SSLProtocolSocketFactory made in the constructor. That includes the layered one, which wraps an
 * existing socket. toString reports only the class, so every instance prints the same text.
 */
package net.cyvedex.nettool.httpmodel.tx.impl.jakartahttpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class SecureProtocolSocketFactoryImpl implements SecureProtocolSocketFactory
{
    /**
     * Typed as the interface, so the four calls below depend only on that contract. The
     * constructor is the only place that assigns it.
     */
    private SecureProtocolSocketFactory impl;

    public SecureProtocolSocketFactoryImpl()
    {
        this.impl = new SSLProtocolSocketFactory();
    }

    /**
     * The layered variant puts SSL over a socket that is already connected to host and port.
     * autoClose tells whether closing the returned socket also closes the one passed in.
     */
    public Socket createSocket(final Socket socket,
                               final String host,
                               final int port,
                               final boolean autoClose)
                                                       throws IOException,
                                                           UnknownHostException
    {
        return impl.createSocket(socket, host, port, autoClose);
    }

    /**
     * Binds the new socket to the given local address and port before connecting, as the delegate
     * does.
     */
    public Socket createSocket(final String host,
                               final int port,
                               final InetAddress localAddress,
                               final int localPort)
                                                   throws IOException,
                                                       UnknownHostException
    {
        return impl.createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(final String host,
                               final int port,
                               final InetAddress localAddress,
                               final int localPort,
                               final HttpConnectionParams params)
                                                                 throws IOException,
                                                                     UnknownHostException,
                                                                     ConnectTimeoutException
    {
        return impl.createSocket(host, port, localAddress, localPort, params);
    }

    public Socket createSocket(final String host,
                               final int port)
                                              throws IOException,
                                                  UnknownHostException
    {
        return impl.createSocket(host, port);
    }

    /**
     * Uses Class.toString, so every instance yields "class
     * net.cyvedex.nettool.httpmodel.tx.impl.jakartahttpclient.SecureProtocolSocketFactoryImpl",
     * with no identity hash. Two instances therefore print alike.
     */
    @Override
    public String toString()
    {
        return SecureProtocolSocketFactoryImpl.class.toString();
    }
}
