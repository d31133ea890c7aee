/*
 * Callbacks for watching an HttpTxModel, in two groups. One group reports edits to the request and
 * passes the value before the change, plus the list index for header events. The other reports the
 * transaction itself: start, response line, headers, cookies, entity data, completion, cancel
 * request, cancellation and exceptions. Every method receives the model that raised the event.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.net.URL;

import net.cyvedex.nettool.httpmodel.Cookie;
import net.cyvedex.nettool.httpmodel.HttpBasicAuthCredentials;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;
import net.cyvedex.nettool.httpmodel.HttpVersion;

public interface HttpTxModelListener {
	public void requestUrlModified(HttpTxModel httpTxModel, URL oldValue);
	public void requestHttpVersionModified(HttpTxModel httpTxModel, HttpVersion oldValue);
	public void requestMethodModified(HttpTxModel httpTxModel, HttpMethod oldValue);
	public void requestBasicAuthCredentialsModified(HttpTxModel httpTxModel, HttpBasicAuthCredentials oldValue);
	public void requestHeaderAdded(HttpTxModel httpTxModel, int index, HttpTxModelRequestHeader added);
	/**
	 * A modification passes both the old and the new header at the same index, so listeners can
	 * replace one row in place.
	 */
	public void requestHeaderModified(HttpTxModel httpTxModel, int index, HttpTxModelRequestHeader oldValue, HttpTxModelRequestHeader newValue);
	public void requestHeaderRemoved(HttpTxModel httpTxModel, int index, HttpTxModelRequestHeader removed);
	public void requestEntityModified(HttpTxModel httpTxModel, DataDocument entity);
	
	public void transactionStarted(HttpTxModel httpTxModel, String message);
	public void responseLineReceived(HttpTxModel httpTxModel, HttpResponseLine responseLine);
	public void responseHeaderReceived(HttpTxModel httpTxModel, int index, HttpHeader responseHeader);
        public void responseCookieReceived(HttpTxModel httpTxModel, int index, Cookie responseCookie);
	public void responseEntityDataReceived(HttpTxModel httpTxModel, DataDocument dataDocument);
	public void transactionCompleted(HttpTxModel httpTxModel);
	public void transactionCancelRequested(HttpTxModel httpTxModel);
	public void transactionCancelled(HttpTxModel httpTxModel);
	//handle the case where a transaction resulted in an exception
	public void transactionException(HttpTxModel httpTxModel, Exception e);
	
	/**
	 * Receives both the model that was redirected and the new model created for the redirect.
	 */
	public void redirectedTransactionCreated(HttpTxModel mainHttpTxModel, HttpTxModel newHttpTxModel);
}
