package net.cyvedex.nettool.httpmodel;

import java.net.URL;
import java.text.ParseException;

/**
 * Represents an HTTP Request Line.
 *
 */
public class HttpRequestLine 
{
    private HttpMethod method;
    private String path;
    private HttpVersion version;
    private String string;

    private static String getPathFromUrl(URL url) {
        String s = url.toExternalForm();
        s = s.substring(s.indexOf(url.getAuthority()) + url.getAuthority().length());
        // The fragment stays with the client and is not part of the request path.
        if (url.getRef() != null) s = s.substring(0, s.indexOf('#'));
        return s;
    }
    
    public HttpRequestLine(HttpMethod method, URL requestURL, HttpVersion version) {
        this(method, getPathFromUrl(requestURL), version);
    }
    
    public HttpRequestLine(HttpMethod method, URL url) {
        this(method, url, Http.DEFAULT_VERSION);
    }
    
    private HttpRequestLine(HttpMethod method, String path, HttpVersion version) {
        this.method = method;
        // A null or empty path becomes "/", so a bare host gives "GET / HTTP/x.y".
        this.path = path == null || path.length() == 0 ? "/" : path;
        this.version = version;        
        StringBuilder sb = new StringBuilder(this.method.toString());
        sb.append(" ").append(this.path).append(" ").append(this.version);
        // The text form is built once; hashCode uses it, while equals compares the individual
        // fields.
        string = sb.toString();
    }
    
    public HttpRequestLine(HttpMethod method, String requestURL) {
        this(method, requestURL, Http.DEFAULT_VERSION);
    }
    
    public String toString() {
        return string;
    }
    
    public int hashCode() {
        return string.hashCode();
    }
    
    public boolean equals(Object o) {
        if(!(o instanceof HttpRequestLine)) {
            return false;
        }
        
        HttpRequestLine hrl = (HttpRequestLine)o;

        return getMethod().equals(hrl.getMethod()) && getPath().equals(hrl.getPath()) && version.equals(hrl.getVersion());
    }

    /**
     * Parses the given string (HTTP request line) and constructs a new instance of an HttpRequestLine.
     * @param line the HTTP request line to parse.
     * @return returns a new instance of an HttpRequestLine for the given HTTP request line.
     * @throws ParseException if the given request line is syntactically incorrect and/or cannot be parsed.
     */
    public static HttpRequestLine parse(String line) throws ParseException {
        
        if(line == null) {
            throw new ParseException("Invalid HTTP Request-Line: cannot be null.", -1);            
        } else if(line.length() < 14) {
            throw new ParseException("Invalid HTTP Request-Line: cannot be less than 14 characters.", -1);
        }
    
        line = line.trim();
        
        final char sp = ' ';
        
        try {
            // Parse the actual request line
            int spaceIndex = line.indexOf(sp);   // space after method
            String method = line.substring(0, spaceIndex);
            // With no second space, indexOf returns -1 and substring throws, which the catch turns
            // into a ParseException.
            String requestURI = line.substring(spaceIndex+1, (spaceIndex = line.indexOf(sp, spaceIndex + 1)));  // space after request URI
            String version = line.substring(spaceIndex + 1); // the rest is the HTTP version
            
            if(version.indexOf(" ") != -1) {
                throw new ParseException("Invalid HTTP Request-Line: is there a space in the request URI or HTTP version text?", -1);
            }
            else if(!version.startsWith("HTTP/")) {
                throw new ParseException("Invalid HTTP Request-Line: the HTTP version must start with 'HTTP/'.", -1);
            }
            // Removes the "HTTP/" prefix, leaving e.g. "1.1" split into major 1 and minor 1.
            version = version.substring(5);
            
            int dotIndex = version.indexOf('.');
            if(dotIndex == -1) {
                throw new ParseException("Invalid HTTP Request-Line: the HTTP version must contain major.minor", -1);
            }
            
            // A non-numeric version part throws NumberFormatException, which the catch turns into
            // a ParseException.
            int major = Integer.valueOf(version.substring(0, dotIndex)).intValue();
            int minor = Integer.valueOf(version.substring(dotIndex + 1)).intValue();
            HttpVersion httpVersion = new HttpVersion(major, minor);
    
            // Check whether it is a known HTTP method
            HttpMethod httpMethod = HttpMethod.getMethod(method);            
            if(httpMethod == null) {
                throw new ParseException("Invalid HTTP Request-Line: unknown HTTP method \"" + method + "\"", 0);
            }
            
            // This string overload passes the URI through unchanged, apart from the empty-to-"/"
            // rule.
            return new HttpRequestLine(httpMethod, requestURI, httpVersion);
        } catch(IndexOutOfBoundsException | NumberFormatException ex) {
            throw new ParseException("Unable to parse HTTP Request Line: \"" + line + "\"\n" + ex.toString(), -1);
        }
    }
    
    public HttpMethod getMethod() {
        return method;
    }
    
    public String getPath() {
        return path;
    }

    public HttpVersion getVersion() {
        return version;
    }
}
