/*
 * Holds nine client-socket options, seeded from an unconnected probe socket or from a properties
 * set, and applies them to any Socket. loadFromProperties starts from a probed instance and
 * overwrites each field whose prefixed key is present and parses, logging and skipping the rest.
 * apply sets the options in a fixed order, and a failure stops the sequence. The out-of-band
 * setting is the exception: it is tried last, skipped for SSL sockets, and only logged when it
 * fails. equals and hashCode rest on the same nine values.
 */
package net.cyvedex.nettool.net;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * This class is used to configure a <code>Socket</code>
 */
public class SocketConfig
{
    /* Socket properties */
    public static String PROPERTY_KEEP_ALIVE            = "socket.keepAlive";
    /**
     * loadFromProperties reads each key as prefix followed by this name, with no separator added,
     * so prefix "client." reads "client.socket.oobInline".
     */
    public static String PROPERTY_OOB_INLINE            = "socket.oobInline";
    public static String PROPERTY_RECEIVE_BUFFER_SIZE   = "socket.receiveBufferSize";
    public static String PROPERTY_REUSE_ADDRESS         = "socket.reuseAddress";
    public static String PROPERTY_SEND_BUFFER_SIZE      = "socket.sendBufferSize";
    public static String PROPERTY_SO_LINGER             = "socket.linger";
    public static String PROPERTY_SO_TIMEOUT            = "socket.socketTimeout";
    public static String PROPERTY_TCP_NO_DELAY          = "socket.tcpNoDelay";
    public static String PROPERTY_TRAFFIC_CLASS         = "socket.trafficClass";

    
    /**
     * Created on the first call to getDefaultSocketConfig and shared after that; with only private
     * setters, no public method can change it.
     */
    private static SocketConfig DEFAULT_INSTANCE;


    
    /**
     * @return
     * @see net.cyvedex.nettool.net.SocketConfig#SocketConfig()
     */
    public static SocketConfig getDefaultSocketConfig()
    {
        if (DEFAULT_INSTANCE == null)
            DEFAULT_INSTANCE = new SocketConfig();

        return DEFAULT_INSTANCE;
    }


    /**
     * Only the constructors and loadFromProperties write these fields; the private setters below
     * just assign.
     */
    private boolean keepAlive;
    private boolean oobInline;
    private int     receiveBufferSize;
    private boolean reuseAddress;
    /**
     * Linger time in seconds as getSoLinger reports it, -1 when lingering is off; apply treats
     * only values above zero as on.
     */
    private int     soLinger;
    private int     sendBufferSize;
    private int     soTimeout;
    private boolean tcpNoDelay;
    private int     trafficClass;

    
    /**
     * Stores the values as given, without checks; the parameters put sendBufferSize before
     * soLinger, unlike the field order, so callers must follow this list.
     */
    public SocketConfig(
        boolean keepAlive,
        boolean oobInline,
        int     receiveBufferSize,
        boolean reuseAddress,
        int     sendBufferSize,
        int     soLinger,
        int     soTimeout,
        boolean tcpNoDelay,
        int     trafficClass
        )
    {
        this.keepAlive         = keepAlive;
        this.oobInline         = oobInline;
        this.receiveBufferSize = receiveBufferSize;
        this.reuseAddress      = reuseAddress;
        this.sendBufferSize    = sendBufferSize;
        this.soLinger          = soLinger;
        this.soTimeout         = soTimeout;
        this.tcpNoDelay        = tcpNoDelay;
        this.trafficClass      = trafficClass;
    } // end constructor


    /**
     * Picks up default settings from a default Socket
     */
    public SocketConfig()
    {
        SocketFactory socketFactory = SocketFactory.getDefault();
        
        // If creating or reading the probe socket throws, the trace is printed and the fields not
        // yet read keep Java's zero or false values.
        try
        {
            // This unconnected probe socket exists only to read the platform defaults, and is
            // closed once they are read.
            Socket s = socketFactory.createSocket();
            
            this.keepAlive          = s.getKeepAlive();
            this.oobInline          = s.getOOBInline();
            this.receiveBufferSize  = s.getReceiveBufferSize();
            this.reuseAddress       = s.getReuseAddress();
            this.soLinger           = s.getSoLinger();
            this.sendBufferSize     = s.getSendBufferSize();
            this.soTimeout          = s.getSoTimeout();
            this.tcpNoDelay         = s.getTcpNoDelay();
            this.trafficClass       = s.getTrafficClass();
            s.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    } // end constructor


    /**
     * Apply this configuration to a <code>Socket</code>
     * 
     * @param socket
     * @throws SocketException
     */
    public void apply(Socket socket) throws SocketException
    {
        // A SocketException or IllegalArgumentException from any setter here stops the remaining
        // settings, including the OOB step; for example a traffic class outside 0 to 255 makes
        // setTrafficClass throw.
        socket.setKeepAlive(keepAlive);
        socket.setReceiveBufferSize(receiveBufferSize);
        socket.setReuseAddress(reuseAddress);
        // Lingering is switched on only for a positive value: 5 gives setSoLinger(true, 5), while
        // 0 or -1 gives setSoLinger(false, ...), whose time is not used.
        socket.setSoLinger( (soLinger > 0), soLinger );
        socket.setSendBufferSize(sendBufferSize);
        socket.setSoTimeout(soTimeout);
        socket.setTcpNoDelay(tcpNoDelay);
        socket.setTrafficClass(trafficClass);
        
        // OOB inline is not applied to SSL sockets
        if (!(socket instanceof SSLSocket))
        {
            try
            {
                socket.setOOBInline(oobInline);
            }
            catch (SocketException e)
            {
                // setOOBInline() may not be supported by every Socket subclass
                final Logger logger = Logger.getLogger(getClass().getName());
                logger.warning("Socket#setOOBInline is probably not supported by this socket type: "
                    + socket.getClass() + "  ->  Exception: " + e);
            }
        }
    } // end apply


    public boolean getKeepAlive()
    {
        return keepAlive;
    }

    public boolean getOOBInline()
    {
        return oobInline;
    }

    public int getReceiveBufferSize()
    {
        return receiveBufferSize;
    }

    public boolean getReuseAddress()
    {
        return reuseAddress;
    }

    public int getSendBufferSize()
    {
        return sendBufferSize;
    }

    public int getSoLinger()
    {
        return soLinger;
    }

    public int getSoTimeout()
    {
        return soTimeout;
    }

    public boolean getTcpNoDelay()
    {
        return tcpNoDelay;
    }

    public int getTrafficClass()
    {
        return trafficClass;
    }


    /**
     * Private setters assign only and touch no socket; loadFromProperties is their only caller.
     */
    private void setKeepAlive(boolean on)
    {
        keepAlive = on;
    } // end setKeepAlive()


    private void setOOBInline(boolean on)
    {
        oobInline = on;
    } // end setOOBInline()


    private void setReceiveBufferSize(int size)
    {
        receiveBufferSize = size;
    } // end setReceiveBufferSize()

    
    private void setReuseAddress(boolean on)
    {
        reuseAddress = on;
    } // end setReuseAddress()


    private void setSendBufferSize(int size)
    {
        sendBufferSize = size;
    } // end setSendBufferSize()

    
    private void setSoLinger(int linger)
    {
        soLinger = linger;
    } // end setSoLinger()

    
    private void setSoTimeout(int timeout)
    {
        soTimeout = timeout;
    } // end setSoTimeout()

    
    private void setTcpNoDelay(boolean on)
    {
        tcpNoDelay = on;
    } // end setTcpNoDelay()

    
    private void setTrafficClass(int tc)
    {
        trafficClass = tc;
    } // end setTrafficClass()


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // Built through the getters and lists all nine values that equals compares.
        sb.append("{keep alive=").append(getKeepAlive());
        sb.append(", oob inline=").append(getOOBInline());
        sb.append(", receive buffer size=").append(getReceiveBufferSize());
        sb.append(", reuse address=").append(getReuseAddress());
        sb.append(", send buffer size=").append(getSendBufferSize());
        sb.append(", socket linger value=").append(getSoLinger());
        sb.append(", socket timeout=").append(getSoTimeout());
        sb.append(", tcp no delay=").append(getTcpNoDelay());
        sb.append(", traffic class=").append(getTrafficClass()).append('}');

        return sb.toString();
    } // end toString


    @Override
    public int hashCode()
    {
        // The text covers every field equals checks, so equal configurations always hash alike.
        return toString().hashCode();
    } // end hashcode


    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof SocketConfig)) return false;
        
        final SocketConfig sc = (SocketConfig)o;
        return this.getKeepAlive()          == sc.getKeepAlive()            &&
               this.getOOBInline()          == sc.getOOBInline()            &&
               this.getReceiveBufferSize()  == sc.getReceiveBufferSize()    &&
               this.getReuseAddress()       == sc.getReuseAddress()         &&
               this.getSendBufferSize()     == sc.getSendBufferSize()       &&
               this.getSoLinger()           == sc.getSoLinger()             &&
               this.getSoTimeout()          == sc.getSoTimeout()            &&
               this.getTcpNoDelay()         == sc.getTcpNoDelay()           &&
               this.getTrafficClass()       == sc.getTrafficClass();
    }


    /**
     * Paramaters may be null in which case no initialization will be made
     * 
     * @param propertyPrefix
     * @param props
     * @return
     */
    public static SocketConfig loadFromProperties(String propertyPrefix, Properties props)
    {
        // A null prefix becomes empty; a null props makes each lookup throw, each failure is
        // logged and skipped, and the probed defaults are returned.
        propertyPrefix = (propertyPrefix == null) ? "" : propertyPrefix;
        final SocketConfig sc = new SocketConfig();
        // Updated before each lookup so the warning in the matching catch names the failing key.
        String key = null;

        try
        {
            key = propertyPrefix + PROPERTY_REUSE_ADDRESS;
            // Boolean.valueOf gives true only for "true" in any letter case; any other present
            // text, such as "on", sets the flag to false.
            final Boolean b = getBooleanProperty(key, props);
            if (b != null) sc.setReuseAddress(b);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key = propertyPrefix + PROPERTY_KEEP_ALIVE;
            final Boolean b = getBooleanProperty(key, props);
            if (b != null) sc.setKeepAlive(b);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key = propertyPrefix + PROPERTY_OOB_INLINE;
            final Boolean b = getBooleanProperty(key, props);
            if (b != null) sc.setOOBInline(b);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key = propertyPrefix + PROPERTY_TCP_NO_DELAY;
            final Boolean b = getBooleanProperty(key, props);
            if (b != null) sc.setTcpNoDelay(b);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        Integer value;
        
        try
        {
            // Text such as "64k" makes Integer.valueOf throw NumberFormatException; the catch logs
            // it, this field keeps its default, and the later keys still load.
            key   = propertyPrefix + PROPERTY_RECEIVE_BUFFER_SIZE;
            value = getIntegerProperty(key, props);
            if (value != null) sc.setReceiveBufferSize(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }

        try
        {
            key   = propertyPrefix + PROPERTY_SEND_BUFFER_SIZE;
            value = getIntegerProperty(key, props);
            if (value != null) sc.setSendBufferSize(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key   = propertyPrefix + PROPERTY_SO_LINGER;
            value = getIntegerProperty(key, props);
            // Any int is stored; a negative or zero linger value later makes apply turn lingering
            // off.
            if (value != null) sc.setSoLinger(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key   = propertyPrefix + PROPERTY_SO_TIMEOUT;
            value = getIntegerProperty(key, props);
            if (value != null) sc.setSoTimeout(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        try
        {
            key   = propertyPrefix + PROPERTY_TRAFFIC_CLASS;
            value = getIntegerProperty(key, props);
            // Stored without a range check; a value outside 0 to 255 is rejected only when apply
            // calls setTrafficClass.
            if (value != null) sc.setTrafficClass(value);
        }
        catch (Exception e)
        {
            Logger.global.warning("Unable to load property: " + key + "\n" + e);
        }
        
        return sc;
    } // end loadFromProperties


    private static Boolean getBooleanProperty(final String key, final Properties props)
    throws RuntimeException
    {
        final String value = props.getProperty(key);
        // Returns null when the key is absent, which the loader reads as keeping the default.
        return (value == null) ? null : Boolean.valueOf(value);
    }

    
    private static Integer getIntegerProperty(final String key, final Properties props)
    throws RuntimeException
    {
        final String value = props.getProperty(key);
        // Returns null when absent; text that is not a plain decimal int, including text with
        // surrounding spaces, throws NumberFormatException, which the loader catches.
        return (value == null) ? null : Integer.valueOf(value);
    }
    
} // end class SocketConfig
