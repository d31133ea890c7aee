package net.cyvedex.nettool.tools.tcptunnel;

import java.util.Date;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.net.tunnel.Tunnel;
import net.cyvedex.nettool.tools.tcptunnel.txtable.TxTableRow;
import net.cyvedex.nettool.util.DateTimeUtils;

/**
 * Holds the data that represents a TCP tunnel transaction.
 */
public class TcpTunnelSession extends TunnelSession implements TxTableRow {
    
    public static final String FIELD_TIMESTAMP                      = "Timestamp";
    public static final String FIELD_LISTEN_PORT                    = "Listen Port";
    public static final String FIELD_TARGET_HOST                    = "Endpoint Hostname";
    public static final String FIELD_TUNNEL_PORT                  = "Endpoint Port";
    public static final String FIELD_ORIGIN_BYTES_LENGTH              = "Origin bytes";
    public static final String FIELD_ENDPOINT_BYTES_LENGTH       = "Endpoint bytes";
    public static final String FIELD_RESPONSE_TIME                  = "Duration (ms)";
    public static final String FIELD_EXCEPTION                  = "Exception";
    
    /**
     * The order of names must match FIELD_CLASSES entry for entry, as both arrays are passed
     * together to build the table columns.
     */
    private static final String[] ALL_FIELDS = new String[] {
        FIELD_TIMESTAMP,
        FIELD_LISTEN_PORT,
        FIELD_TARGET_HOST,
        FIELD_TUNNEL_PORT,
        FIELD_ORIGIN_BYTES_LENGTH,
        FIELD_ENDPOINT_BYTES_LENGTH,
        FIELD_RESPONSE_TIME,
        FIELD_EXCEPTION
    };
    
    /**
     * The listen and endpoint ports are returned as Integer values; the byte counts and duration
     * come back as Strings, which may carry a running marker.
     */
    private static final Class[] FIELD_CLASSES = new Class[] {
        String.class, // timestamp
        Integer.class, // listen port
        String.class, // hostname
        Integer.class, // port
        String.class, // origin bytes length
        String.class, // endpoint bytes length
        String.class, // response time
        Exception.class // an exception, if it happened
    };
    
    public static String[] getAllFields() {
        return ALL_FIELDS;
    }
    
    public static Class[] getAllFieldClasses() {
        return FIELD_CLASSES;
    }

    public String[] getFieldNames() {
        return ALL_FIELDS;
    }
    
    public TcpTunnelSession(Tunnel tunnel) {
        // What each direction's document shows is capped at the configured tunnel maximum.
        super(tunnel, Globals.CONFIG.getTcpTunnelMaxBytes());
    }

    public Object getFieldValue(String fieldName) {
        if (FIELD_LISTEN_PORT.equals(fieldName))
            return getListenPort();
        if (FIELD_ORIGIN_BYTES_LENGTH.equals(fieldName)) {
            // A trailing "..." marks a count that can still grow while the tunnel runs.
            String value = String.valueOf(getOriginBytes().length);
            if (getTunnel().isRunning())
                value += " ...";
            return value;
        }
        if (FIELD_ENDPOINT_BYTES_LENGTH.equals(fieldName)) {
            String value = String.valueOf(getEndpointBytes().length);
            if (getTunnel().isRunning())
                value += " ...";
            return value;
        }
        if (FIELD_RESPONSE_TIME.equals(fieldName)) {
            // A start timestamp of -1 means the tunnel has not started yet.
            if (getRequestTimestamp() == -1)
                return "...";
            // While running or not yet ended, elapsed time is measured against now; for example
            // started 1500 ms ago gives "1500 ...". Once ended it returns the final difference,
            // as text like the column's other values.
            if (getResponseTimestamp() == -1 || getTunnel().isRunning()) {
                long timeElapsed = (System.currentTimeMillis() - getRequestTimestamp());
                return Long.toString(timeElapsed) + " ...";
            }
            return String.valueOf(getResponseTimestamp() - getRequestTimestamp());
        }
        if (FIELD_TARGET_HOST.equals(fieldName))
            return getHost();
        if (FIELD_TIMESTAMP.equals(fieldName)) {
            // Not started yet is marked as in the duration column.
            if (getRequestTimestamp() == -1)
                return "...";
            return DateTimeUtils.simpleFormat.format(new Date(getRequestTimestamp()));
        }
        if (FIELD_TUNNEL_PORT.equals(fieldName))
            return getTunnelPort();
        if (FIELD_EXCEPTION.equals(fieldName)) {
            // The exception column shows the exception's string form, or nothing when none
            // occurred.
            Exception ex = getException();
            if (ex == null)
                return null;
            else
                return String.valueOf(ex);
        }
        return null;
    }
    
	// convenience methods
    
    private int getListenPort() {
        return getTunnel().getListenPort();
    }
    
    private String getHost() {
        return getTunnel().getEndpointHostname();
    }
    
    private int getTunnelPort() {
        return getTunnel().getEndpointPort();
    }
    
    private long getRequestTimestamp() {
        return getTunnel().getStartTimestamp();
    }
    
    private long getResponseTimestamp() {
        return getTunnel().getEndTimestamp();
    }

}
