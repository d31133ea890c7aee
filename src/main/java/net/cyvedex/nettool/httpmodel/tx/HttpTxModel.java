package net.cyvedex.nettool.httpmodel.tx;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.SwingUtilities;

import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpMethodSupport;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelRequestHeader.AutoCalculate;
import net.cyvedex.nettool.net.SocketConfig;

/**
 * The http tx model represents the complete request/response for any given
 * request, and manages initiation, cancellation and completion of the
 * transaction.
 * 
 */
public class HttpTxModel {

    /** Controls redirection policy */
    public enum RedirectPolicy {

        /** No redirection at all */
        NO_REDIRECT,

        /** Redirection for GET and HEAD requests */
        GET_HEAD_METHODS,

        /** Redirection for all type of requests */
        ALL_METHODS
    };

    private static HttpTxModelDocumentFactory docFactory;

    private static HttpTxConnectionProvider connectionProvider;

    private HttpTxState txState = HttpTxState.NOT_YET_STARTED;

    private HttpClientCookieSession cookieSession;

    private long startTimestamp = -1;

    private long endTimestamp = -1;

    private Exception transactionException;

    private String transactionId;

    private final List<HttpTxModelListener> listeners;

    private HttpTxConnection connection;

    private ExecutorService executor;

    private final HttpTxRequestModel request;

    private final HttpTxResponseModel response;

    private RedirectPolicy redirectPolicy;

    private int maxRedirectsToFollow;

    private SocketConfig connectionSocketConfig;

    /**
     * Default constructor that creates a new empty HTTP transaction model.
     */
    public HttpTxModel() {
        // docFactory is static and must be set with setDocumentFactory before any model is
        // created. Otherwise this constructor fails on a null factory.
        this(
            docFactory.createRequestEntityDocument()
            ,docFactory.createResponseEntityDocument()
            ,docFactory.createResponseHeaderDocument()
        );
    }

    private HttpTxModel(
        InputDataDocument requestEntityDoc
       ,OutputDataDocument responseEntityDoc
       ,OutputDataDocument responseHeaderDoc) {

        this.request = new HttpTxRequestModel(this,requestEntityDoc);
        this.response = new HttpTxResponseModel(this,responseEntityDoc,responseHeaderDoc);

        this.redirectPolicy = RedirectPolicy.GET_HEAD_METHODS;
        // A copy-on-write list lets listeners be added or removed while events are being sent from
        // the worker thread or the Swing thread.
        this.listeners = new CopyOnWriteArrayList<HttpTxModelListener>();

        connectionSocketConfig = SocketConfig.getDefaultSocketConfig();
    }

    void checkForRedirection() {

        // A zero or negative redirect limit turns following off even when the policy allows it.
        // Since the field starts at 0, redirects are only followed after setFollowRedirects is
        // given a positive count.
        if (redirectPolicy == RedirectPolicy.NO_REDIRECT || maxRedirectsToFollow <= 0) {
            return;
        }

        // Under GET_HEAD_METHODS, only GET and HEAD requests are redirected. Any other method
        // stops at the 3xx response.
        if (redirectPolicy == RedirectPolicy.ALL_METHODS
            || request.getMethod().equals(HttpMethodSupport.GET)
            || request.getMethod().equals(HttpMethodSupport.HEAD)) {

            switch(response.getResponseLine().getStatusCode()) {
            case 301:   // Moved Permanently (old request Method kept)
            case 302:   // Found (old request Method kept)
            case 303:   // See Other (uses GET)
            case 307:   // Temporary Redirect (old request Method kept)

                final HttpHeader locationHeader = response.getResponseHeaderByName("Location");
                // A Location header that is missing or empty is ignored, and the transaction
                // simply ends with the redirect response.
                if (locationHeader != null && locationHeader.getValue().length() > 0) {

                    // The redirect is handed to the Swing event thread rather than started on the
                    // thread that called this method, so listeners are told about the new
                    // transaction on that thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            doRedirection(locationHeader.getValue());
                        }
                    });
                }
                break;
            }
        }
    }

    private void doRedirection(String redirectionUrl) {

        URL url;

        try {
            // Only absolute URLs parse here; a relative Location value such as "/next" has no
            // protocol, so it ends up in the malformed-URL path and is reported to listeners
            // rather than followed.
            url = new URL(redirectionUrl);
        }
        catch (MalformedURLException e) {

            for (HttpTxModelListener listener : listeners) {
                listener.transactionException(
                    this
                   ,new Exception("Malformed Location field for redirect: " + e.getMessage(),e)
                );
            }
            return;
        }

        // When the redirect target has a different protocol, host or effective port, the clone
        // drops the Authorization header and the basic auth credentials, so they are only sent
        // back to the same origin. Proxy credentials are always copied.
        final HttpTxModel redirectTx = cloneHttpRequest(isSameOrigin(url,request.getUrl()));
        // Each hop takes one from the remaining budget. For example, a limit of 2 lets the first
        // and second redirects through, and the third clone starts at 0, so checkForRedirection
        // returns without following it.
        redirectTx.maxRedirectsToFollow--;

        // A 303 answer switches the follow-up to GET. For 301, 302 and 307 the original method is
        // kept.
        if (response.getResponseLine().getStatusCode() == 303) {
            redirectTx.getRequest().setMethod(HttpMethodSupport.GET);
        }

        redirectTx.getRequest().setUrl(url);

        for (HttpTxModelListener listener : listeners) {
            listener.redirectedTransactionCreated(this,redirectTx);
        }

        redirectTx.startTransaction();
    }

    /**
     * Disposes this model - release any associated resources.
     */
    public void dispose() {

        // Shutting down lets any queued start or cancel task finish and stops new ones from being
        // accepted.
        shutdownExecutor();
    }

    /**
     * Creates an HTTP transaction model for a new HTTP request.
     * 
     * @param request the request
     * @param cookieSession the cookie session associated with the request
     * @return a new http transaction model
     */
    public static HttpTxModel createHttpTxModelRequest(HttpRequest request,HttpClientCookieSession cookieSession) {

        HttpTxModel tx = new HttpTxModel(
            docFactory.createRequestEntityDocument(request.getEntityBody())
           ,docFactory.createResponseEntityDocument()
           ,docFactory.createResponseHeaderDocument());

        tx.getRequest().setUrl(request.getURL());
        tx.getRequest().setProxy(request.getProxy());
        tx.getRequest().setMethod(request.getRequestLine().getMethod());

        List<HttpTxModelRequestHeader> requestHeaders = new ArrayList<HttpTxModelRequestHeader>();

        for (HttpHeader header : request.getHeaders()) {
            // Headers that support auto calculation start as MANUAL, which keeps the value taken
            // from the source request.
            AutoCalculate auto = HttpTxModelRequestHeader.isAutoCalculateSupported(header.getName())
                ? AutoCalculate.MANUAL
                : AutoCalculate.NOT_SUPPORTED;
                
            requestHeaders.add(new HttpTxModelRequestHeader(header,auto));
        }

        tx.setCookieSession(cookieSession);
        tx.getRequest().doSetRequestHeaders(requestHeaders);
        return tx;
    }

    /**
     * Creates a clone, ready to run transaction, containing the same request
     * information as this tx model.
     * 
     * @return the cloned tx model.
     */
    public HttpTxModel cloneHttpRequest() {
        return cloneHttpRequest(true);
    }

    private static boolean isSameOrigin(URL a, URL b) {

        // A null URL on either side is never treated as the same origin, so credentials are
        // stripped in that case.
        if (a == null || b == null) {
            return false;
        }

        int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();

        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && portA == portB;
    }

    private HttpTxModel cloneHttpRequest(boolean sameOrigin) {

        // Cloning is refused only while the transaction is IN_PROGRESS. Every other state,
        // including a finished or failed one, is allowed.
        throwIfNotInState(
            HttpTxState.NOT_YET_STARTED
           ,HttpTxState.CANCELLING
           ,HttpTxState.CANCELLED
           ,HttpTxState.COMPLETED
           ,HttpTxState.EXCEPTION);

        // The clone gets a copy of the request body but new, empty response documents, so it can
        // run again from scratch.
        HttpTxModel tx = new HttpTxModel(
            docFactory.createRequestEntityDocument(request.getRequestEntity())
           ,docFactory.createResponseEntityDocument()
           ,docFactory.createResponseHeaderDocument()
        );

        tx.getRequest().setUrl(request.getUrl());
        tx.getRequest().setMethod(request.getMethod());
        if (sameOrigin) {
            tx.getRequest().doSetRequestHeaders(request.getRequestHeaders());
        }
        else {
            List<HttpTxModelRequestHeader> headers = new ArrayList<HttpTxModelRequestHeader>();
            for (HttpTxModelRequestHeader header : request.getRequestHeaders()) {
                if (!header.getName().equalsIgnoreCase("Authorization")) {
                    headers.add(header);
                }
            }
            tx.getRequest().doSetRequestHeaders(headers);
        }
        tx.setFollowRedirects(redirectPolicy,maxRedirectsToFollow);
        tx.setConnectionSocketConfig(connectionSocketConfig);
        tx.getRequest().setProxy(request.getProxy());

        if (request.getProxyAuthCredentials() != null) {
            tx.getRequest().setProxyAuthorizationCredentials(
                request.getProxyAuthCredentials());
        }

        if (sameOrigin && request.getBasicAuthCredentials() != null) {
            tx.getRequest().setBasicAuthCredentials(
                request.getBasicAuthCredentials());
        }

        // This locks on the cookie session, so it needs a non-null session, and it keeps the
        // enabled check and the header update together.
        synchronized (cookieSession) {

            tx.setCookieSession(cookieSession);

            // When cookies are off, each Cookie header is set to MANUAL so that its value is sent
            // as written and not worked out from the session.
            if (!cookieSession.isEnabled()) {

                int index = 0;

                for (HttpTxModelRequestHeader header : tx.getRequest().getRequestHeaders()) {

                    if (header.getName().equalsIgnoreCase("Cookie")) {
                        tx.getRequest().doSetRequestHeader(
                            index,header.setAutoCalculate(AutoCalculate.MANUAL));
                    }
                    // The index counts every header and not just the Cookie headers, so that it
                    // matches the header's position in the list.
                    index++;
                }
            }
        }

        return tx;
    }

    /**
     * Adds a tx model listener to that notified for various model events.
     * 
     * @param listener the listener
     */
    public void addListener(HttpTxModelListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the given tx model listener.
     * 
     * @param listener the listener to remove.
     */
    public void removeListener(HttpTxModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns a string that identifies the transaction, built from the start
     * time and the request URL.
     * 
     * @return the transaction identifier.
     */
    public String getTransactionId() {
        return transactionId;
    }

    void throwIfUnsupportedProtocol(URL url) throws IllegalArgumentException {

        if (url == null) {
            throw new IllegalArgumentException("Null not permitted.");
        }

        String protocol = url.getProtocol();

        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("Supported protocols are: HTTP, HTTPS");
        }
    }

    /**
     * The (approximate) time the transaction started.
     * @return the (approximate) time in millis
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * A best estimate of when a response finishes being received.
     * @return the best estimate in millis.
     */
    public long getEndTimestamp() {
        return endTimestamp;
    }

    void doSetEndTimestamp() throws IllegalStateException {

        // The end time may only be set while the transaction is running or being cancelled.
        throwIfNotInState(HttpTxState.IN_PROGRESS,HttpTxState.CANCELLING);
        endTimestamp = System.currentTimeMillis();
    }

    /**
     * The exception that occurred that cased this transaction to stop (if there is
     * any exception).
     * 
     * @return the exception (or null if no exception).
     */
    public Exception getTransactionException() {
        return transactionException;
    }

    void shutdownExecutor() {

        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Returns the request part of this model.
     * 
     * @return the request model.
     */
    public HttpTxRequestModel getRequest() {
        return request;
    }

    void handleTransactionStarted() {

        // This writes the start time again and generates the id from it, so the id is based on the
        // time set here.
        startTimestamp = System.currentTimeMillis();
        txState = HttpTxState.IN_PROGRESS;
        transactionId = doGenerateTxId();

        for (HttpTxModelListener listener : listeners) {
            listener.transactionStarted(this,transactionId);
        }
    }

    void ensureExecutorIsAvailable() {

        if (executor == null) {

            // A single thread keeps the start and cancel tasks of one model in the order they were
            // submitted. The thread name shows the method and URL to help with debugging.
            executor = Executors.newSingleThreadExecutor(
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("HttpTxModel Executor : ");
                        sb.append(getRequest().getMethod().toString()).append(' ');
                        sb.append(getRequest().getUrl());
                        return new Thread(r,sb.toString());
                    }
                }
           );
        }
    }

    /**
     * Starts the transaction.
     * @throws IllegalStateException if not in a state allowing the transaction to start.
     */
    public void startTransaction() throws IllegalStateException {

        // A model runs only once. After it has left NOT_YET_STARTED, use cloneHttpRequest to send
        // the same request again.
        throwIfNotInState(HttpTxState.NOT_YET_STARTED);

        request.handleCookieSessionContextModified();
        // The state is set to IN_PROGRESS on the calling thread before the task is queued. This
        // means a second start, or a cancel, is checked against the new state straight away.
        doSetModelState(HttpTxState.IN_PROGRESS);
        ensureExecutorIsAvailable();

        // A method without a body clears any entity that was entered, so it is never sent. The
        // document is then finalized in both cases.
        if (!request.getMethod().hasEntityBody() && request.getRequestEntityLength() > 0) {
            request.getRequestEntity().clearDocument();
        }

        request.getRequestEntity().finalizeDocument();

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // The start time is taken again on the worker thread, so it reflects when the
                // connection work actually began rather than when the task was queued.
                startTimestamp = System.currentTimeMillis();

                HttpRequest httpRequest = request.toHttpRequest();
                HttpTxConnectionListener listener = response.getTxConnectionListener();

                // connectionProvider is static and must be set before any transaction starts.
                connection = connectionProvider.getConnection(
                    httpRequest,listener,connectionSocketConfig);

                connection.startTransaction();
            }
        });
    }

    /**
     * Cancels the transaction.
     */
    public void cancelTransaction() throws IllegalStateException {

        throwIfNotInState(HttpTxState.IN_PROGRESS);

        // Cancelling runs on the same single-thread executor, so it waits until the start task has
        // finished and the connection exists.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // The state may have changed before this task ran. In that case there is nothing
                // left to cancel.
                if (txState != HttpTxState.IN_PROGRESS) {
                    return;
                }

                doSetModelState(HttpTxState.CANCELLING);

                if (connection != null) {

                    try {
                        connection.cancelTransaction();
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    // Listeners hear about the cancel only when a connection existed. They are
                    // told even if the connection itself rejected the cancel.
                    for (HttpTxModelListener listener : listeners) {
                        listener.transactionCancelRequested(HttpTxModel.this);
                    }
                }
            }
        });
    }

    String doGenerateTxId() {

        StringBuilder sb = new StringBuilder();
        // The id is the start time plus the URL's string hash, for example "1700000000000-12345".
        // Two transactions for the same URL in the same millisecond get the same id.
        sb.append(startTimestamp).append('-');

        if (request.getUrl() != null) {
            sb.append(request.getUrl().toString().hashCode());
        }

        return sb.toString();
    }

    void throwIfNotInState(HttpTxState... states) throws IllegalStateException {

        for (HttpTxState state : states) {
            if (state == txState) {
                return;
            }
        }

        throw new IllegalStateException("Model should be in one of these states: " + Arrays.asList(states) +
            "; but is in state: " + txState);
    }

    /**
     * Returns the current state of this transaction model (which represents the
     * state of the associated http tx).
     * 
     * @return the current state
     */
    public HttpTxState getTransactionState() {
        return txState;
    }

    void doSetModelState(HttpTxState modelState) {
        txState = modelState;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(txState);

        if (request.getMethod() == null) {
            sb.append(" -");
        }
        else {
            sb.append(' ').append(request.getMethod());
        }

        if (request.getUrl() != null) {
            sb.append("  ").append(request.getUrl());
        }

        return sb.toString();
    }

    /**
     * Controls if the connection should follow http redirects. Note: must be
     * called before {@link #startTransaction()}.
     * 
     * @param redirectPolicy
     *            the redirection policy.
     * @param maxRedirectsToFollow
     *            max number of redirects to follow.
     * @throws IllegalStateException
     *             if the transaction has already started
     */
    public void setFollowRedirects(RedirectPolicy redirectPolicy, int maxRedirectsToFollow) {

        // The redirect settings are fixed once the transaction starts. Clones copy both the policy
        // and the remaining count.
        throwIfNotInState(HttpTxState.NOT_YET_STARTED);

        this.redirectPolicy = redirectPolicy;
        this.maxRedirectsToFollow = maxRedirectsToFollow;
    }

    /**
     * Returns the redirection policy for this tx model.
     * @return the redirection policy
     */
    public RedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }

    /**
     * Sets the redirection policy for this transaction.
     * @param redirectPolicy the redirection policy
     */
    public void setRedirectPolicy(RedirectPolicy redirectPolicy) {

        throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.redirectPolicy = redirectPolicy;
    }

    /**
     * Returns the socket configuration for this tx model.
     * 
     * @return the socket config.
     */
    public SocketConfig getConnectionSocketConfig() {
        return connectionSocketConfig;
    }

    /**
     * Sets the socket configuration for this transaction.
     * @param socketConfig the socket config
     */
    public void setConnectionSocketConfig(SocketConfig socketConfig) {

        throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.connectionSocketConfig = socketConfig;
    }

    /**
     * Returns the cookie session assigned to this tx model.
     * @return the cookie session
     */
    public HttpClientCookieSession getCookieSession() {
        return cookieSession;
    }

    /**
     * Sets the cookie session assigned to this tx model.
     * @param cookieSession the cookie session
     */
    public void setCookieSession(HttpClientCookieSession cookieSession) {

        throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.cookieSession = cookieSession;
        // The request is told about the change so that cookie-dependent headers can be
        // recalculated from the new session.
        request.handleCookieSessionContextModified();
    }

    List<HttpTxModelListener> getListeners() {
        return listeners;
    }

    ExecutorService getExecutor() {
        return executor;
    }

    void setTransactionException(Exception transactionException) {
        this.transactionException = transactionException;
    }

    int getMaxRedirectsToFollow() {
        return maxRedirectsToFollow;
    }

    /**
     * Returns the response part of this http transaction model.
     * @return the response model
     */
    public HttpTxResponseModel getResponse() {
        return response;
    }

    public static HttpTxConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    public static void setConnectionProvider(HttpTxConnectionProvider connectionProvider) {
        HttpTxModel.connectionProvider = connectionProvider;
    }

    public static HttpTxModelDocumentFactory getDocumentFactory() {
        return docFactory;
    }

    public static void setDocumentFactory(HttpTxModelDocumentFactory documentFactory) {
        HttpTxModel.docFactory = documentFactory;
    }
}
