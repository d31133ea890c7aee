/*
 * Declares what a request exposes to its senders: target URL and socket address, request line,
 * headers, optional body and proxy, and a size.
 */
package net.cyvedex.nettool.httpmodel;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

import net.cyvedex.nettool.httpmodel.tx.DataDocument;

public interface HttpRequest {
    
    public int size();
    public URL getURL();
    public DataDocument getEntityBody();
    public List<HttpHeader> getHeaders();
    public InetSocketAddress getHost();    
    public HttpRequestLine getRequestLine();
    public HttpProxy getProxy();
}
