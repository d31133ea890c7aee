/*
 * Models an HTTP status line as a version, a numeric code and a reason phrase. toString joins them
 * as "HTTP/1.1 404 Not Found", and equals and hashCode compare all three parts. The static parse
 * only checks a line of the form "METHOD HTTP-version" and never builds an instance.
 */
package net.cyvedex.nettool.httpmodel;

import java.text.ParseException;

public class HttpResponseLine {
    
    private int statusCode;
    private HttpVersion version;
    private String reasonPhrase;

    public HttpResponseLine(int statusCode, String reasonPhrase, HttpVersion version) {
        this.statusCode = statusCode;
        // A null reason becomes "", so later code never sees a null phrase. The version is kept as
        // given and must be non-null for toString, equals and hashCode.
        this.reasonPhrase = reasonPhrase == null ? "" : reasonPhrase;
        this.version = version;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder(version.toString());
        sb.append(" ").append(getStatusCodeAndReasonPhrase());
        return sb.toString();
    }
    
    public int hashCode() {
        // XORs the three parts, so equal lines always give equal hashes.
        return version.hashCode() ^ statusCode ^ reasonPhrase.hashCode();
    }
    
    public boolean equals(Object o) {
        if(!(o instanceof HttpResponseLine)) {
            return false;
        }
        
        HttpResponseLine hrl = (HttpResponseLine)o;

        return statusCode == hrl.statusCode && version.equals(hrl.version) && reasonPhrase.equals(hrl.reasonPhrase);
    }

    /**
     * Validates the given string as a line of the form "METHOD HTTP-version".
     * @param line the line to check.
     * @return always returns null.
     * @throws ParseException if the given line is syntactically incorrect and/or cannot be parsed.
     */
    public static HttpResponseLine parse(String line) throws ParseException {
        
        // The length check runs before trimming, so padding spaces count toward the 14 characters.
        if(line == null) {
            throw new ParseException("Invalid HTTP Request-Line: cannot be null.", -1);            
        } else if(line.length() < 14) {
            throw new ParseException("Invalid HTTP Request-Line: cannot be less than 14 characters.", -1);
        }
    
        line = line.trim();
        
        final char sp = ' ';
        
        try {
            // With no space, indexOf returns -1 and substring(0, -1) throws
            // IndexOutOfBoundsException, which the catch below turns into a ParseException.
            int spaceIndex = line.indexOf(sp);   // space after method
            String method = line.substring(0, spaceIndex);
            String version = line.substring(spaceIndex + 1); // the rest is the HTTP version
            
            // A status line such as "HTTP/1.1 200 OK" fails here: "HTTP/1.1" becomes the method
            // and "200 OK" contains a space.
            if(version.indexOf(" ") != -1) {
                throw new ParseException("Invalid HTTP Request-Line: is there a space in the request URI or HTTP version text?", -1);
            }
            else if(!version.startsWith("HTTP")) {
                throw new ParseException("Invalid HTTP Request-Line: the HTTP version must start with 'HTTP'.", -1);
            }
            
            // Check whether it is a known HTTP method
            HttpMethod httpMethod = HttpMethod.getMethod(method);            
            // The first token must be a name that HttpMethod.getMethod recognises. For example,
            // "OPTIONS HTTP/1.1" passes only if OPTIONS is known.
            if(httpMethod == null) {
                throw new ParseException("Invalid HTTP Request-Line: unknown HTTP method \"" + method + "\"", 0);
            }
            
            // Success is signalled only by the absence of an exception. The result is null in
            // every case.
            return null;
        } catch(IndexOutOfBoundsException ioobe) {
            throw new ParseException("Unable to parse HTTP Request Line: \"" + line + "\"\n" + ioobe.toString(), -1);
        }
    }
    
    public String getStatusCodeAndReasonPhrase() {
        StringBuilder sb = new StringBuilder();
        sb.append(statusCode);
        
        // An empty phrase drops the trailing space, so code 204 with "" gives "204", and 404 with
        // "Not Found" gives "404 Not Found".
        if(reasonPhrase.length() > 0) {
            sb.append(" ");
            sb.append(reasonPhrase);
        }
        
        return sb.toString();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public HttpVersion getVersion() {
        return version;
    }
    
    
}
