package net.cyvedex.nettool.httpmodel;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.util.EncodingUtil;

public class HttpBasicAuthCredentials implements Serializable {
    
    private String username;
    private String password;

    
    public HttpBasicAuthCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        
        // The buffer built here is never read; toBasicAuthHeaderValue builds the credentials again
        // on each call.
        StringBuffer buf = new StringBuffer(username.length() + password.length() + 1);
        buf.append(username).append(':').append(password);        
    }
    
    /**
     * Returns an HttpHeader object containing this HTTP basic authentication.
     * @return returns the HttpHeader containing this HTTP basic authentication.
     */
    public HttpHeader toAuthorizationHeader() {
        return new HttpHeader("Authorization", toBasicAuthHeaderValue());
    }

    
    /**
     * Returns a Proxy-Authorization HttpHeader object containing this HTTP basic authentication.
     * @return returns the HttpHeader containing this HTTP basic authentication.
     */
    public HttpHeader toProxyAuthorizationHeader() {
        return new HttpHeader("Proxy-Authorization", toBasicAuthHeaderValue());
    }
    
    
    
    /**
     * Returns the Basic authentication header value for these credentials.
     * @return returns the header value in the form "Basic &lt;Base64 data&gt;"
     */
    public String toBasicAuthHeaderValue() {
        StringBuilder buf = new StringBuilder(username.length() + password.length() + 1);
        buf.append(username).append(':').append(password);
        // For example, "user:pass" encodes to "dXNlcjpwYXNz", giving the value "Basic
        // dXNlcjpwYXNz".
        String encoded = EncodingUtil.getAsciiString(Base64.encodeBase64(buf.toString().getBytes()));
        // The capacity is 6 for "Basic " plus the length of the encoded text.
        buf = new StringBuilder(6 + encoded.length());
        buf.append("Basic ").append(encoded);
        return buf.toString();
    }
    
    public String toString() {
        // The result contains the password in plain text.
        return username + " : " + password + "  ->  " + toBasicAuthHeaderValue();
    }
    
    public boolean equals(Object o) {
        return (o instanceof HttpBasicAuthCredentials) && (username.equals(((HttpBasicAuthCredentials)o).getUsername()) && password.equals(((HttpBasicAuthCredentials)o).getPassword()));
    }
    
    public int hashCode() {
        return username.hashCode() ^ password.hashCode();
    }

    
    /**
     * Parses a full header String "Authorization: Basic <Base64 data>" and returns an HttpBasicAuthCredentials instance.
     * @param fullAuthHeader  the full header String "Authorization: Basic <Base64 data>"
     * @return returns an HttpBasicAuthCredentials instance
     */
    public static HttpBasicAuthCredentials parseFullAuthHeader(String fullAuthHeader) throws IOException {
        // Skips 15 characters, the length of "Authorization: ", so exactly one space must follow
        // the colon.
        String s = fullAuthHeader.substring(15);
        return parseAuthHeaderValue(s);
    }

    /**
     * Parses a full header value containing Basic authentication credentials.
     * @param authHeaderValue The value of the Basic Auth header, i.e. "Basic VGVzdHVzZXI6VGVzdHVzZXI=".
     * @return returns an HttpBasicAuthCredentials instance
     */
    public static HttpBasicAuthCredentials parseAuthHeaderValue(String authHeaderValue) throws IOException {
        try {
            // Skips the 6 characters of "Basic " without checking that they are there.
            String base64Auth = authHeaderValue.substring(6);
            String decodedAuth = new String(Base64.decodeBase64(base64Auth.getBytes()));
            int separator = decodedAuth.indexOf(':');
            // Splits at the first ':', so the password may itself contain ':'. With no ':',
            // indexOf returns -1 and substring throws, which is rethrown as an IOException.
            String username = decodedAuth.substring(0, separator);
            String password = decodedAuth.substring(separator+1);
            return new HttpBasicAuthCredentials(username, password);
        } catch(Exception e) {
            IOException ioe = new IOException("Exception parsing Http Authorization Header: " + e.toString());
            ioe.initCause(e);
            throw ioe;
        }                
    }

    
    public String getPassword() {
        return password;
    }
    
    public String getUsername() {
        return username;
    }
}
