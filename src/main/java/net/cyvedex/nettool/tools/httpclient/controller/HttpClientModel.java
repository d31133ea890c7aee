/*
 * Holds the HTTP client tool's shared state, namely the focused transaction, the UI mode, a cookie
 * session and the tool's UI panel, and notifies registered listeners when the focus or mode
 * changes. Listeners run synchronously in registration order on the caller's thread.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import net.cyvedex.nettool.httpmodel.tx.HttpClientCookieSession;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;

public class HttpClientModel {

    /**
     * An ArrayList accepts the same listener twice, and it is then notified twice; removeListener
     * removes one occurrence.
     */
    private final List<HttpClientModelListener> listeners = new ArrayList<HttpClientModelListener>();

    private HttpTxModel focusedHttpTransaction;

    /**
     * Null until setUiMode is first called.
     */
    private UiMode uiMode;

    private HttpClientCookieSession cookieSession = new HttpClientCookieSession();
    
    private JPanel uiComponent;
    
    // Normal state modes
    public enum UiMode {
        EDIT,
        IN_PROGRESS,
        VIEW
    }

    HttpClientModel(JPanel uiComponent) {
    	this.uiComponent = uiComponent;
    }

    public void addListener(HttpClientModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(HttpClientModelListener listener) {
        listeners.remove(listener);
    }

    void focusHttpTransaction(HttpTxModel httpTransaction) {
        // Compared by reference, so refocusing the same object, or null while nothing is focused,
        // notifies nobody.
        if (focusedHttpTransaction == httpTransaction) {
            return;
        }
        HttpTxModel previous = focusedHttpTransaction;
        focusedHttpTransaction = httpTransaction;
        for (HttpClientModelListener listener : listeners) {
            listener.httpTxFocused(previous, focusedHttpTransaction);
        }
    }

    /**
     * Passes the current transaction as both previous and new, so listeners redisplay it even
     * though the focus did not change.
     */
    void refocusCurrentTransaction() {
        for (HttpClientModelListener listener : listeners) {
            listener.httpTxFocused(focusedHttpTransaction, focusedHttpTransaction);
        }
    }
    
    void dispose() {
    }

    /**
     * No equality check: listeners are notified even when the mode is unchanged.
     */
    void setUiMode(UiMode uiMode) {
        this.uiMode = uiMode;

        for (HttpClientModelListener listener : listeners) {
            listener.uiModeSwitched(uiMode);
        }
    }

    public HttpTxModel getFocusedTx() {
        return focusedHttpTransaction;
    }

    public UiMode getUiMode() {
        return uiMode;
    }

    public HttpClientCookieSession getCookieSession() {
        return cookieSession;
    }
    
    JPanel getUiComponent() {
    	return uiComponent;
    }
}
