/*
 * Holds an outgoing HTTP request that is built from a URL. The constructor works out the target
 * host and port, the request line and an owned copy of the headers, and it keeps an optional body
 * and proxy. The getters expose that state, and toString renders it in wire layout: request line,
 * headers, a blank line, then the body.
 */
package net.cyvedex.nettool.httpmodel;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cyvedex.nettool.httpmodel.tx.DataDocument;

public class DefaultHttpRequest implements HttpRequest {
    
    private static final List<HttpHeader> EMPTY_HEADER_LIST = Collections.emptyList();
    
    private InetSocketAddress host;
    private HttpRequestLine requestLine;
    private final List<HttpHeader> headers;
    private DataDocument entityBody;
    private String protocol = "http";
    private HttpProxy proxy;
    private URL url;
    
    public DefaultHttpRequest(URL url)  {
        // Uses the default method, no headers, no body and no proxy.
        this(url, Http.DEFAULT_METHOD, EMPTY_HEADER_LIST, null, null);
    }
    
    public DefaultHttpRequest(URL url, HttpMethod method, List<HttpHeader> headers, DataDocument body, HttpProxy proxy) {

        this.host = new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        // A null header list is treated as empty, and the list is copied so the caller's list and
        // this request do not share changes.
        this.headers = new ArrayList<HttpHeader>(headers == null ? EMPTY_HEADER_LIST : headers);
        this.entityBody = body;
        this.requestLine = new HttpRequestLine(method, url);
        // Replaces the "http" initial value with the URL's own scheme.
        this.protocol = url.getProtocol();
        this.proxy = proxy;
        this.url = url;
    }

    @Override
    public URL getURL() {
        return url;
    }    
    
    @Override
    public int size() {
        // Returns -1 whatever the headers or body hold.
        return -1;
    }

    @Override
    public DataDocument getEntityBody() {
        return entityBody;
    }

    @Override
    public List<HttpHeader> getHeaders() {
        // Returns the internal list itself, so adding to it changes the headers that toString
        // prints.
        return headers;
    }

    @Override
    public InetSocketAddress getHost() {
        return host;
    }

    @Override
    public HttpRequestLine getRequestLine() {
        return requestLine;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(requestLine).append("\r\n");
        
        for(HttpHeader header : headers) {
            sb.append(header).append("\r\n");
        }
        
        sb.append("\r\n");
        
        // A null or empty body adds nothing after the blank line. Otherwise its bytes are decoded
        // with the platform default charset.
        if(entityBody != null && entityBody.size() > 0) {
            sb.append(new String(entityBody.getBytes()));
        }
        
        return sb.toString();
    }  

    /**
     * Only replaces the body; the headers are left as they are.
     */
    public void setEntityBody(DataDocument entityBody) {
        this.entityBody = entityBody;
    }

    @Override
    public HttpProxy getProxy() {
        return proxy;
    }
}
