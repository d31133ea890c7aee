/*
 * Wraps another server-socket factory so that every server socket it creates gets a
 * ServerSocketConfig applied before being returned. Each create overload passes its arguments to
 * the wrapped factory and then calls apply. loadFromProperties builds both the config and the
 * wrapped factory from one properties set under one prefix, while getDefault pairs the platform
 * factory with freshly probed defaults.
 */
package net.cyvedex.nettool.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.net.ServerSocketFactory;

public class ServerSocketConfigSocketFactory extends ServerSocketFactory
{
    public static String PROPERTY_FACTORY_CLASS = "serverSocket.factory.class";
    
    private ServerSocketFactory impl;
    private ServerSocketConfig config;

    
    public ServerSocketConfigSocketFactory(ServerSocketFactory impl, ServerSocketConfig config)
    {
        this.impl   = impl;
        this.config = config;
    }

    
    /**
     * apply sets no backlog, so the queue length is the wrapped factory's default here, or the
     * value the caller passes in the overloads below; the config's backlog is not read.
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException
    {
        ServerSocket s = impl.createServerSocket(port);
        config.apply(s);
        return s;
    } // end createServerSocket

    
    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
        ServerSocket s = impl.createServerSocket(port, backlog);
        config.apply(s);
        return s;
    } // end createServerSocket


    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException
    {
        ServerSocket s = impl.createServerSocket(port, backlog, ifAddress);
        config.apply(s);
        return s;
    } // end createServerSocket

    
    @Override
    public ServerSocket createServerSocket() throws IOException
    {
        // Only this overload gets an unbound socket, so the options are set before the caller
        // binds it; the other overloads bind inside the wrapped factory before apply runs.
        ServerSocket s = impl.createServerSocket();
        config.apply(s);
        return s;
    } // end createServerSocket


    /**
     * Config values load first, with bad ones only logged; the class named under prefix +
     * "serverSocket.factory.class" must then be loadable, have an accessible no-argument
     * constructor and extend ServerSocketFactory, or this method throws.
     */
    public static ServerSocketConfigSocketFactory loadFromProperties(String propertyPrefix, Properties props) throws Exception
    {
        ServerSocketConfig ssc = ServerSocketConfig.loadFromProperties(propertyPrefix, props);
        
        // As in the config loader, a null prefix becomes empty, so the key is the bare name.
        propertyPrefix = (propertyPrefix == null) ? "" : propertyPrefix;
        String  key              = propertyPrefix + PROPERTY_FACTORY_CLASS;
        String  factoryClassName = props.getProperty(key);

        // A missing, empty or whitespace-only name falls through to the IllegalArgumentException,
        // whose message shows null when the key is absent.
        if (factoryClassName != null && factoryClassName.trim().length() > 0)
        {
            Class                 clazz = Class.forName(factoryClassName.trim());
            ServerSocketFactory   sf    = (ServerSocketFactory)clazz.newInstance();

            return new ServerSocketConfigSocketFactory(sf, ssc);
        }

        throw new IllegalArgumentException("Unable to load ServerSocketFactory class: " + factoryClassName);
    }


    public static ServerSocketConfigSocketFactory getDefault()
    {
        // Each call probes a new config, unlike getDefaultServerSocketConfig, which shares one
        // instance.
        return new ServerSocketConfigSocketFactory(ServerSocketFactory.getDefault(), new ServerSocketConfig());
    }
    
} // end class ServerSocketConfigSocketFactory
