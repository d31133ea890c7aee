/*
 * Wraps another socket factory so that each socket it makes gets a SocketConfig applied before it
 * is returned. Every create overload passes its arguments straight to the wrapped factory and then
 * calls apply on the result. loadFromProperties builds the config and the wrapped factory from one
 * properties set under one prefix, while getDefault pairs the platform factory with freshly probed
 * defaults.
 */
package net.cyvedex.nettool.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.SocketFactory;

public class SocketConfigSocketFactory extends SocketFactory
{
    public static String PROPERTY_FACTORY_CLASS = "socket.factory.class";

    
    /**
     * Both are set once in the constructor without null checks, so a null argument surfaces on the
     * first create call.
     */
    private final SocketConfig     socketConfig;
    private final SocketFactory    socketFactory;


    public SocketConfigSocketFactory(SocketFactory socketFactory, SocketConfig socketConfig)
    {
        this.socketConfig  = socketConfig;
        this.socketFactory = socketFactory;
    }


    @Override
    public Socket createSocket() throws IOException
    {
        // Only this overload yields an unconnected socket, so the options are in place before the
        // caller connects; the overloads below get a socket the wrapped factory has already
        // connected, and the options are applied afterwards.
        Socket s = socketFactory.createSocket();
        socketConfig.apply(s);
        return s;
    } // end createSocket


    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        Socket s = socketFactory.createSocket(host, port);
        socketConfig.apply(s);
        return s;
    } // end createSocket


    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        Socket s = socketFactory.createSocket(host, port);
        socketConfig.apply(s);
        return s;
    } // end createSocket


    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
    {
        Socket s = socketFactory.createSocket(host, port, localHost, localPort);
        socketConfig.apply(s);
        return s;
    } // end createSocket


    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        Socket s = socketFactory.createSocket(address, port, localAddress, localPort);
        socketConfig.apply(s);
        return s;
    } // end createSocket


    /**
     * Config values load first, with bad ones only logged; the class named under prefix +
     * "socket.factory.class" must then be loadable, have an accessible no-argument constructor and
     * extend SocketFactory, or this method throws.
     */
    public static SocketConfigSocketFactory loadFromProperties(String propertyPrefix, Properties props) throws Exception
    {
        SocketConfig sc = SocketConfig.loadFromProperties(propertyPrefix, props);
        
        // As in the config loader, a null prefix becomes empty, so the key is the bare name.
        propertyPrefix = (propertyPrefix == null) ? "" : propertyPrefix;
        String  key              = propertyPrefix + PROPERTY_FACTORY_CLASS;
        String  factoryClassName = props.getProperty(key);

        // A missing, empty or whitespace-only name falls through to the IllegalArgumentException,
        // whose message shows null when the key is absent.
        if (factoryClassName != null && factoryClassName.trim().length() > 0)
        {
            Class         clazz = Class.forName(factoryClassName.trim());
            SocketFactory sf    = (SocketFactory)clazz.newInstance();

            return new SocketConfigSocketFactory(sf, sc);
        }

        throw new IllegalArgumentException("Unable to load SocketFactory class: " + factoryClassName);
    }


    public static SocketConfigSocketFactory getDefault()
    {
        // Each call probes a new config, unlike getDefaultSocketConfig, which shares one instance.
        return new SocketConfigSocketFactory(SocketFactory.getDefault(), new SocketConfig());
    }

} // end class SocketConfigSocketFactory
