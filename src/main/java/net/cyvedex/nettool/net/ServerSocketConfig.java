/*
 * Holds a set of server-socket options and applies them to a ServerSocket. The values come either
 * from a probe socket's platform defaults or from a properties set. The no-argument constructor
 * seeds every field, and loadFromProperties starts from such a seeded instance, overwriting only
 * the fields whose prefixed key is present and parses. apply then sets performance preferences,
 * receive buffer size, timeout and address reuse on a given socket; backlog is kept, printed and
 * compared, but apply does not set it. equals and hashCode both rest on the same seven values.
 */
package net.cyvedex.nettool.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;

public class ServerSocketConfig
{
     // ServerSocket#setPerformancePreferences(int connectionTime, int latency, int bandwidth)
    public static String PROPERTY_BACKLOG                           = "serverSocket.backlog";
    /**
     * loadFromProperties reads each key as the caller's prefix followed by this name, with no
     * separator added; for prefix "server." the key read is
     * "server.serverSocket.performancePref.connectionTime".
     */
    public static String PROPERTY_PERF_CONNECTION_TIME              = "serverSocket.performancePref.connectionTime";
    public static String PROPERTY_PERF_LATENCY                      = "serverSocket.performancePref.latency";
    public static String PROPERTY_PERF_BANDWIDTH                    = "serverSocket.performancePref.bandwidth";

    // ServerSocket#setReceiveBufferSize(int size)
    public static String PROPERTY_RECEIVE_BUFFER_SIZE               = "serverSocket.receiveBufferSize";
    
    // ServerSocket#setReuseAddress(boolean on)
    public static String PROPERTY_REUSE_ADDRESS                     = "serverSocket.reuseAddress";
    
    // ServerSocket#setSoTimeout(int timeout)
    public static String PROPERTY_SO_TIMEOUT                        = "serverSocket.socketTimeout";
    

    /**
     * Created lazily on the first call to getDefaultServerSocketConfig and shared after that; the
     * class has no public setters, so its public methods cannot change this instance.
     */
    private static ServerSocketConfig DEFAULT_INSTANCE;


    
    /**
     * Each call after the first returns the same object, whose values were read from the probe
     * socket on that first call.
     */
    public static ServerSocketConfig getDefaultServerSocketConfig()
    {
        if (DEFAULT_INSTANCE == null)
            DEFAULT_INSTANCE = new ServerSocketConfig();

        return DEFAULT_INSTANCE;
    }

    
    /**
     * Only the constructors and loadFromProperties write these fields, and no range is checked, so
     * a bad value shows up only when apply hands it to the socket.
     */
    private int     backlog;
    private int     perfConnectionTime;
    private int     perfLatency;
    private int     perfBandwidth;
    private int     receiveBufferSize;
    private boolean reuseAddress;
    private int     soTimeout;


    public ServerSocketConfig(int backlog, int perfConnectionTime, int perfLatency, int perfBandwidth, int receiveBufferSize, boolean reuseAddress, int soTimeout)
    {
        this.backlog            = backlog;
        this.perfConnectionTime = perfConnectionTime;
        this.perfLatency        = perfLatency;
        this.perfBandwidth      = perfBandwidth;
        this.receiveBufferSize  = receiveBufferSize;
        this.reuseAddress       = reuseAddress;
        this.soTimeout          = soTimeout;
    }
    
    
    /**
     * Picks up default settings from a default ServerSocket
     */
    public ServerSocketConfig()
    {       
        // If creating or reading the probe socket throws, the trace is printed and fields not yet
        // set keep Java's zero or false values; backlog is assigned after the socket is created,
        // so it is then 0 rather than 50.
        try
        {
            // This probe socket is never bound; it exists only to read the platform defaults, and
            // is closed once they are read.
            ServerSocket s = new ServerSocket();
            
            // Backlog and the three performance weights are fixed here rather than read from the
            // socket; with all three weights at 0 none is preferred over the others.
            this.backlog            = 50;
            this.perfBandwidth      = 0;
            this.perfConnectionTime = 0;
            this.perfLatency        = 0;
            this.receiveBufferSize  = s.getReceiveBufferSize();
            this.reuseAddress       = s.getReuseAddress();
            this.soTimeout          = s.getSoTimeout();
            s.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    } // end constructor
    

    /**
     * Apply this configuration to a <code>ServerSocket</code>
     * 
     * @param s
     * @throws SocketException
     */
    public void apply(ServerSocket s) throws SocketException
    {
        // If a setter throws, the ones after it are not applied; for example a receive buffer size
        // of 0 or less makes setReceiveBufferSize throw IllegalArgumentException before the
        // timeout and reuse flag are set.
        s.setPerformancePreferences(perfConnectionTime, perfLatency, perfBandwidth);
        s.setReceiveBufferSize(receiveBufferSize);
        s.setSoTimeout(soTimeout);
        s.setReuseAddress(reuseAddress);
    } // end apply
    

    public int getReceiveBufferSize()
    {
        return receiveBufferSize;
    }

    
    public boolean getReuseAddress()
    {
        return reuseAddress;
    }

    
    public int getSoTimeout()
    {
        return soTimeout;
    } // end getSoTimeout

    
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // Lists all seven fields; hashCode hashes this text, so any field that equals compares
        // also feeds the hash.
        sb.append("{backlog=").append(backlog);
        sb.append(", performance prefs (connection time, latency, bandwidth)=(");
        sb.append(perfConnectionTime).append(',');
        sb.append(perfLatency).append(',');
        sb.append(perfBandwidth).append("), receive buffer size=").append(receiveBufferSize);
        sb.append(", reuse address=").append(reuseAddress);
        sb.append(", socket timeout=").append(soTimeout);
        sb.append('}');

        return sb.toString();
    } // end toString

    
    @Override
    public int hashCode()
    {
        // The text covers exactly the fields equals compares, so two equal configurations always
        // produce equal hash codes.
        return toString().hashCode();
    } // end hashcode

    
    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(o instanceof ServerSocketConfig)) return false;
        
        final ServerSocketConfig ssc = (ServerSocketConfig)o;
        return this.getBacklog()            == ssc.getBacklog()             &&
               this.getPerfConnectionTime() == ssc.getPerfConnectionTime()  &&
               this.getPerfBandwidth()      == ssc.getPerfBandwidth()       &&
               this.getPerfLatency()        == ssc.getPerfLatency()         &&
               this.getReuseAddress()       == ssc.getReuseAddress()        &&
               this.getSoTimeout()          == ssc.getSoTimeout()           &&
               this.getReceiveBufferSize()  == ssc.getReceiveBufferSize();
    } // end equals


    /**
     * Private setters only assign the field and touch no socket; loadFromProperties is their only
     * caller.
     */
    private void setReceiveBufferSize(int size) throws SocketException
    {
        receiveBufferSize = size;
    } // end setReceiveBufferSize

    
    private void setReuseAddress(boolean on) throws SocketException
    {
        reuseAddress = on;
    } // end setReuseAddress

    
    private void setSoTimeout(int timeout) throws SocketException
    {
        soTimeout = timeout;
    } // end setSoTimeout

    
    public int getBacklog()
    {
        return backlog;
    } // end getBacklog


    
    private void setBacklog(int backlog)
    {
        this.backlog = backlog;
    } // end setBacklog


    
    public int getPerfBandwidth()
    {
        return perfBandwidth;
    } // end getPerfBandwidth


    
    public int getPerfConnectionTime()
    {
        return perfConnectionTime;
    } // end getPerfConnectionTime


    
    public int getPerfLatency()
    {
        return perfLatency;
    } // end getPerfLatency


    
    /**
     * Paramaters may be null in which case no initialization will be made
     * 
     * @param propertyPrefix
     * @param props
     * @return
     */
    public static ServerSocketConfig loadFromProperties(String propertyPrefix, Properties props)
    {
        // A null prefix becomes empty so the keys are the bare names; a null props makes every
        // lookup throw, each failure is logged and skipped, and the result is just the probed
        // defaults.
        propertyPrefix = (propertyPrefix == null) ? "" : propertyPrefix;
        final ServerSocketConfig ssc = new ServerSocketConfig();
        // key is set before each lookup so the warning in the matching catch names the property
        // that failed.
        String key = null;

        try
        {
            key = propertyPrefix + PROPERTY_REUSE_ADDRESS;
            // Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1" give
            // false, so a present key always overrides the default.
            final Boolean b = getBooleanProperty(key, props);
            if (b != null) ssc.setReuseAddress(b);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        Integer value;
        
        try
        {
            // Each key has its own try block: text such as "abc" makes Integer.valueOf throw
            // NumberFormatException, which is logged while this field keeps its default and the
            // later keys still load.
            key = propertyPrefix + PROPERTY_BACKLOG;
            value   = getIntegerProperty(key, props);
            if (value != null) ssc.setBacklog(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }

        try
        {
            key     = propertyPrefix + PROPERTY_PERF_BANDWIDTH;
            value   = getIntegerProperty(key, props);
            // The performance weights have no setters and are assigned directly; any int is
            // accepted.
            if (value != null) ssc.perfBandwidth = value;
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }

        try
        {
            key     = propertyPrefix + PROPERTY_PERF_CONNECTION_TIME;
            value   = getIntegerProperty(key, props);
            if (value != null) ssc.perfConnectionTime = value;
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }

        try
        {
            key     = propertyPrefix + PROPERTY_PERF_LATENCY;
            value   = getIntegerProperty(key, props);
            if (value != null) ssc.perfLatency = value;
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key     = propertyPrefix + PROPERTY_RECEIVE_BUFFER_SIZE;
            value   = getIntegerProperty(key, props);
            if (value != null) ssc.setReceiveBufferSize(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key     = propertyPrefix + PROPERTY_SO_TIMEOUT;
            value   = getIntegerProperty(key, props);
            if (value != null) ssc.setSoTimeout(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        
        return ssc;
    } // end loadFromProperties

    
    /**
     * Factory method for obtaining a <code>ServerSocketFactory<code> for this
     * ServerSocketConfig
     * @return
     */
    public ServerSocketFactory getServerSocketFactory()
    {
        // Returns the platform default factory as is; for sockets that get this configuration
        // applied, wrap a factory in ServerSocketConfigSocketFactory.
        return ServerSocketFactory.getDefault();
    } // end getServerSocketFactory


    private static Boolean getBooleanProperty(final String key, final Properties props) throws RuntimeException
    {
        final String value = props.getProperty(key);
        // Returns null when the key is absent, which the loader reads as keeping the default.
        return (value == null) ? null : Boolean.valueOf(value);
    }

    
    private static Integer getIntegerProperty(final String key, final Properties props) throws RuntimeException
    {
        final String value = props.getProperty(key);
        // Returns null when absent; text that is not a plain decimal int, including text with
        // surrounding spaces such as " 5", throws NumberFormatException, which the loader catches.
        return (value == null) ? null : Integer.valueOf(value);
    }

    
} // end class ServerSocketConfig
