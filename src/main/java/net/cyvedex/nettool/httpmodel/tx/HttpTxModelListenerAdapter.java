/*
 * Provides a do-nothing implementation of the HttpTxModelListener callbacks, so a listener can
 * subclass it and override only the transaction events it cares about. Each method here has an
 * empty body, so any event left alone in a subclass is ignored.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.net.URL;

import net.cyvedex.nettool.httpmodel.Cookie;
import net.cyvedex.nettool.httpmodel.HttpBasicAuthCredentials;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;
import net.cyvedex.nettool.httpmodel.HttpVersion;

/**
 * Subclasses usually pass an instance to the transaction's listener list; the transaction argument
 * on each callback lets one listener serve several transactions.
 */
public class HttpTxModelListenerAdapter implements HttpTxModelListener {
    public void requestUrlModified(HttpTxModel tx, URL updatedUrl) {
    }

    public void requestHttpVersionModified(HttpTxModel tx, HttpVersion version) {
    }

    /**
     * Gets both the replaced and the replacing row at the same index, so an override can compare
     * them or undo the change.
     */
    public void requestHeaderModified(HttpTxModel tx, int index, HttpTxModelRequestHeader previousValue, HttpTxModelRequestHeader newValue) {
    }

    public void requestEntityModified(HttpTxModel tx, DataDocument entityBody) {
    }

    public void transactionStarted(HttpTxModel tx, String transactionId) {
    }

    public void responseLineReceived(HttpTxModel tx, HttpResponseLine responseLine) {
    }

    public void responseHeaderReceived(HttpTxModel tx, int index, HttpHeader addedHeader) {
    }

    public void responseEntityDataReceived(HttpTxModel tx, DataDocument entityBody) {
    }

    public void transactionCompleted(HttpTxModel tx) {
    }

    public void transactionCancelled(HttpTxModel tx) {
    }

    public void transactionException(HttpTxModel tx, Exception exception) {
    }

    public void transactionCancelRequested(HttpTxModel tx) {
    }

    /**
     * Called with the original transaction and the new one made for the redirect, so an override
     * can start listening to the new one.
     */
    public void redirectedTransactionCreated(HttpTxModel sourceTx, HttpTxModel redirectTx) {
    }

    public void responseCookieReceived(HttpTxModel tx, int index, Cookie cookie) {
    }

    public void requestBasicAuthCredentialsModified(HttpTxModel tx, HttpBasicAuthCredentials credentials) {
    }

    public void requestHeaderAdded(HttpTxModel tx, int index, HttpTxModelRequestHeader addedHeader) {
    }

    public void requestHeaderRemoved(HttpTxModel tx, int index, HttpTxModelRequestHeader removedHeader) {
    }

    public void requestMethodModified(HttpTxModel tx, HttpMethod method) {
    }

}
