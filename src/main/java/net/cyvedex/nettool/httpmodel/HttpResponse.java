/*
 * Declares what a response exposes: status line, headers, optional body and a size.
 */
package net.cyvedex.nettool.httpmodel;

import java.util.List;

import net.cyvedex.nettool.httpmodel.tx.DataDocument;

public interface HttpResponse {  

    public int size();
    public DataDocument getEntityBody();
    public List<HttpHeader> getHeaders();
    public HttpResponseLine getResponseLine();
}
