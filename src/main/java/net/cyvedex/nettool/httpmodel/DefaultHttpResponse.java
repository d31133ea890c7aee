/*
 * Holds a received HTTP response: a status line, an owned copy of the headers and an optional
 * body. The line and body can be set after construction, and toString renders them in wire layout:
 * status line, headers, a blank line, then the body.
 */
package net.cyvedex.nettool.httpmodel;

import java.util.ArrayList;
import java.util.List;

import net.cyvedex.nettool.httpmodel.tx.DataDocument;

public class DefaultHttpResponse implements HttpResponse {
    
    private HttpResponseLine responseLine;
    private final List<HttpHeader> headers;
    private DataDocument entityBody;
    
    public DefaultHttpResponse()  {
        // Leaves the response line and body null. Until setResponseLine is called, toString starts
        // with the text "null".
        this.headers = new ArrayList<HttpHeader>();
    }
    
    public DefaultHttpResponse(HttpResponseLine responseLine, List<HttpHeader> headers) {
        this(responseLine, headers, null);
    }
    
    public DefaultHttpResponse(HttpResponseLine responseLine, List<HttpHeader> headers, DataDocument body) {
        this.responseLine = responseLine;
        // Unlike the request, a null header list here throws NullPointerException from the
        // ArrayList copy.
        this.headers = new ArrayList<HttpHeader>(headers);
        this.entityBody = body;
    }
    
    public int size() {
        return -1;
    }

    public DataDocument getEntityBody() {
        return entityBody;
    }

    public List<HttpHeader> getHeaders() {
        // Returns the internal list, not a copy, so callers' changes show up in toString.
        return headers;
    }

    public HttpResponseLine getResponseLine() {
        return responseLine;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(responseLine).append("\r\n");
        
        for(HttpHeader header : headers) {
            sb.append(header).append("\r\n");
        }
        
        sb.append("\r\n");
        
        // A null or empty body stops the output at the blank line. Other bodies are decoded with
        // the platform default charset.
        if(entityBody != null && entityBody.size() > 0) {
            sb.append(new String(entityBody.getBytes()));
        }
        
        return sb.toString();
    }  

    public void setEntityBody(DataDocument entityBody) {
        this.entityBody = entityBody;
    }

    public void setResponseLine(HttpResponseLine responseLine) {
        this.responseLine = responseLine;
    }
}
