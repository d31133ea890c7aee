package net.cyvedex.nettool.httpmodel;

import java.text.ParseException;

/**
 * Represents an HTTP Header.
 *
 */
public class HttpHeader {

    private String name;
    private String value;
    
    /**
     * Constructs an instance of HttpHeader with the specified name/value.
     * @param name The name of the header.
     * @param value The value of the header.
     */
    public HttpHeader(String name, String value) {
        super();
        // Neither the name nor the value may be null, which keeps hashCode and equals free of null
        // checks.
        if(name == null || value == null) {
            throw new NullPointerException();
        }
        this.name = name;
        this.value = value;
    }
    
    public String toString() {
        return new StringBuilder(this.name).append(": ").append(this.value).toString();
    }
    
    public int hashCode() {
        return name.hashCode() ^ value.hashCode();
    }
    
    public boolean equals(Object o) {
        if(!(o instanceof HttpHeader))
            return false;
        
        HttpHeader hh = (HttpHeader)o;
        return (name.equals(hh.name) && value.equals(hh.value));
    }
    
    public String getName() {
        return name;
    }
    
    public String getValue() {
        return value;
    }

    /**
     * Attempts to parse a string in the form "header : value" and returns a
     * new instance of HttpHeader.  N.B. this method does not do deep parsing
     * of the header value field.
     * 
     * @param line The string from which to parse the header.
     * @return Returns a new instance of HttpHeader containing the headername and value.
     * @throws ParseException if the given line cannot be parsed, i.e. if it uses a 
     * syntax that doesn't conform to the HTTP/1.x specification.
     */
    public static HttpHeader parse(String line) throws ParseException {

        if(line == null) {
            throw new ParseException("Invalid HTTP header: cannot parse null string!", -1);
        } else if(line.length() < 2) {
            throw new ParseException("Invalid HTTP header: line is too short.", -1);
        }
        
        int colonIndex = line.indexOf(':');
        if(colonIndex == -1) {
            throw new ParseException("Invalid HTTP header: must contain ':' character.", -1);
        }
                
        // The name is not trimmed, so "Host : x" gives the name "Host " with its trailing space.
        String name = line.substring(0, colonIndex);
        String value = null;
        // A line ending in ':' gives an empty value; any other value has its surrounding
        // whitespace trimmed.
        if(colonIndex == line.length() - 1) {
            value = "";
        }
        else {
            value = line.substring(colonIndex+1).trim();
        }
        
        return new HttpHeader(name, value);
    }
    
    
    
}
