/*
 * Holds the editable request side of one HTTP transaction (URL, method, version, headers,
 * credentials, proxy, cookies and entity body) and turns it into an HttpRequest. Each public
 * mutator first requires the owning transaction to be NOT_YET_STARTED and throws
 * IllegalStateException otherwise. Most then notify the transaction's listeners and rerun the
 * routines that rewrite header rows marked AUTO: Authorization, Proxy-Authorization,
 * Content-Length, Host and Cookie. The package-private do* methods change the header list without
 * the state check or that rerun, so the auto routines can edit rows without calling themselves
 * again.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.swing.SwingUtilities;

import net.cyvedex.nettool.httpmodel.Cookie;
import net.cyvedex.nettool.httpmodel.DefaultHttpRequest;
import net.cyvedex.nettool.httpmodel.Http;
import net.cyvedex.nettool.httpmodel.HttpBasicAuthCredentials;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpProxy;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.HttpRequestLine;
import net.cyvedex.nettool.httpmodel.HttpVersion;

public class HttpTxRequestModel {
    private final HttpTxModel tx;
    private URL url;
    private HttpMethod method = Http.DEFAULT_METHOD;
    /**
     * Cookies taken from the transaction's cookie session for the current URL. This cached list is
     * the only source of the value written into AUTO Cookie rows.
     */
    private final List<Cookie> requestCookies;
    private HttpBasicAuthCredentials basicAuthCredentials;
    private HttpBasicAuthCredentials proxyAuthCredentials;
    private HttpVersion httpVersion = Http.DEFAULT_VERSION;
    /**
     * Read-only view handed to callers, so every header change has to go through the methods that
     * fire events.
     */
    private final List<HttpTxModelRequestHeader> unmodifiableRequestHeaders;
    /**
     * Backing list; a row's position here is the index reported to listeners.
     */
    private final List<HttpTxModelRequestHeader> requestHeaders;
    private final InputDataDocument requestEntityDoc;
    private DataDocumentListener requestEntityListener;
    private HttpProxy proxy;

    /**
     * Listens to the entity document so that edits to the body reach this model's listeners and
     * recompute Content-Length.
     */
    HttpTxRequestModel(final HttpTxModel tx, final InputDataDocument requestEntityDoc) {
        this.tx = tx;
        this.requestEntityDoc = requestEntityDoc;
        this.requestCookies = new ArrayList<Cookie>();
        this.requestHeaders = new ArrayList<HttpTxModelRequestHeader>();
        this.unmodifiableRequestHeaders = Collections.unmodifiableList(this.requestHeaders);
        this.requestEntityListener = new DataDocumentListener() {
            public void documentModified(DataDocument entityBody) {
                for (HttpTxModelListener listener : tx.getListeners()) {
                    listener.requestEntityModified(tx, entityBody);
                }
                // Rerunning the auto headers here keeps an AUTO Content-Length row equal to the
                // new body size.
                handleAutoHeaderUpdate();
            }

            // Finalizing the body changes nothing here, because only modifications alter the
            // computed headers.
            public void documentFinalized(DataDocument entityBody) {
            }
        };
        this.requestEntityDoc.addListener(this.requestEntityListener);
    }

    /**
     * Headers are copied into a new list, but the entity document itself is passed, so later body
     * edits show in the built request; the HTTP version is not passed.
     */
    public HttpRequest toHttpRequest() {
        return new DefaultHttpRequest(
                getUrl(),
                getMethod(),
                getRequestHttpHeaders(),
                getRequestEntity(),
                this.proxy
        );
    }

    public InputDataDocument getRequestEntity() {
        return requestEntityDoc;
    }

    public void setHttpVersion(HttpVersion version) throws IllegalStateException {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.httpVersion = version;
        for (HttpTxModelListener listener : tx.getListeners()) {
            listener.requestHttpVersionModified(tx, version);
        }
    }

    /**
     * List.remove throws IndexOutOfBoundsException for a bad index. Listeners get the index the
     * row had before removal, and the auto headers are not recomputed.
     */
    public void removeRequestHeader(int index) throws IllegalStateException {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        HttpTxModelRequestHeader removedHeader = this.requestHeaders.remove(index);
        for (HttpTxModelListener listener : tx.getListeners()) {
            listener.requestHeaderRemoved(tx, index, removedHeader);
        }
    }

    public HttpVersion getHttpVersion() {
        return httpVersion;
    }

    public HttpBasicAuthCredentials getBasicAuthCredentials() {
        return basicAuthCredentials;
    }

    /**
     * Unlike the other setters, this one fires no listener event.
     */
    public void setProxy(HttpProxy proxy) {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.proxy = proxy;
    }

    /**
     * Updates the credentials, then fills in each AUTO Authorization row and leaves MANUAL rows as
     * they are. If no Authorization row exists at all, it appends an AUTO one.
     */
    public void setBasicAuthCredentials(HttpBasicAuthCredentials credentials) {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        assert credentials != null;
        this.basicAuthCredentials = credentials;
        for (HttpTxModelListener listener : tx.getListeners()) {
            listener.requestBasicAuthCredentialsModified(tx, credentials);
        }

        boolean foundAuthHeader = false;
        int index = 0;
        for (HttpTxModelRequestHeader header : getRequestHeaders()) {
            if (header.getName().equalsIgnoreCase("Authorization")) {
                foundAuthHeader = true;
                if (header.getAutoCalculate() == HttpTxModelRequestHeader.AutoCalculate.AUTO) {

                    // Only the value is replaced, so the row keeps its original name casing and
                    // its mode.
                    setRequestHeader(index, header.setValue(credentials.toAuthorizationHeader().getValue()));
                }
            }
            index++;
        }
        // A MANUAL Authorization row also counts as found, so in that case no AUTO row is added
        // beside it.
        if (!foundAuthHeader) {
            addRequestHeader(new HttpTxModelRequestHeader(
                    basicAuthCredentials.toAuthorizationHeader(), HttpTxModelRequestHeader.AutoCalculate.AUTO));
        }
    }

    /**
     * Works like setBasicAuthCredentials but for Proxy-Authorization, and fires no credentials
     * event; only header events reach listeners.
     */
    public void setProxyAuthorizationCredentials(HttpBasicAuthCredentials credentials) {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        assert SwingUtilities.isEventDispatchThread();
        assert credentials != null;
        this.proxyAuthCredentials = credentials;

        boolean foundAuthHeader = false;
        int index = 0;
        for (HttpTxModelRequestHeader header : getRequestHeaders()) {
            if (header.getName().equalsIgnoreCase("Proxy-Authorization")) {
                foundAuthHeader = true;
                if (header.getAutoCalculate() == HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                    setRequestHeader(index, header.setValue(credentials.toProxyAuthorizationHeader().getValue()));
                }
            }
            index++;
        }
        if (!foundAuthHeader) {
            addRequestHeader(new HttpTxModelRequestHeader(
                    proxyAuthCredentials.toProxyAuthorizationHeader(), HttpTxModelRequestHeader.AutoCalculate.AUTO));
        }
    }

    public List<HttpTxModelRequestHeader> getRequestHeaders() {
        return this.unmodifiableRequestHeaders;
    }

    /**
     * A URL given as the same object, or with the same external form as the current one, returns
     * early with no events. Otherwise listeners are told, then the session cookies are fetched
     * again for the new URL before the auto headers are recomputed, so Host and Cookie reflect it.
     */
    public void setUrl(URL url) throws IllegalStateException, IllegalArgumentException {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        tx.throwIfUnsupportedProtocol(url);
        if (url == this.url) {
            return;
        }

        if (this.url != null && this.url.toExternalForm().equals(url.toExternalForm())) {
            return;
        }

        this.url = url;
        for (HttpTxModelListener listener : tx.getListeners()) {
            listener.requestUrlModified(tx, url);
        }
        handleCookieSessionContextModified();
        handleAutoHeaderUpdate();
    }

    public URL getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) throws IllegalStateException {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.method = method;
        for (HttpTxModelListener listener : tx.getListeners()) {
            listener.requestMethodModified(tx, method);
        }
        handleAutoHeaderUpdate();
    }

    List<Cookie> getRequestCookies() {
        return requestCookies;
    }

    /**
     * Joins the cached cookies as name=value, ends each with ';' and puts a space before every
     * cookie but the first. For cookies a=1 and b=2 this gives "a=1; b=2;", and an empty list
     * gives "".
     */
    private String getCookieHeaderValue() {
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : requestCookies) {
            if (sb.length() > 0) {
                sb.append(' ');
            }

            sb.append(cookie.getName());
            sb.append('=');
            sb.append(cookie.getValue());
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * With no session, or a disabled one, it returns before touching anything, so the previous
     * cookies and Cookie header stay. Otherwise it replaces the cache with the session's cookies
     * for the current URL and rewrites the AUTO Cookie rows.
     */
    void handleCookieSessionContextModified() {
        if (tx.getCookieSession() == null || !tx.getCookieSession().isEnabled()) {
            return;
        }

        requestCookies.clear();
        requestCookies.addAll(tx.getCookieSession().getCookiesForRequest(getUrl()));
        handleCookieHeaderAutoUpdate();
    }

    /**
     * Public path: checks state, replaces the row, then recomputes every AUTO row, which may
     * overwrite the value just set if the row is AUTO.
     */
    public void setRequestHeader(int index, HttpTxModelRequestHeader newValue) throws IllegalStateException {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        doSetRequestHeader(index, newValue);
        handleAutoHeaderUpdate();
    }

    /**
     * Setting a row equal in both header and mode to the current one is a no-op, so no event
     * fires; the auto routines rely on this to stay quiet when nothing changes.
     */
    void doSetRequestHeader(int index, HttpTxModelRequestHeader newValue) {
        if (newValue.equals(this.requestHeaders.get(index))) {
            return;
        }
        HttpTxModelRequestHeader previousValue = this.requestHeaders.set(index, newValue);
        for (HttpTxModelListener listener : tx.getListeners()) {
            listener.requestHeaderModified(tx, index, previousValue, newValue);
        }
    }

    /**
     * Appends the row, then recomputes the auto headers, so a newly added AUTO Host or
     * Content-Length row is filled in at once.
     */
    public void addRequestHeader(HttpTxModelRequestHeader header) throws IllegalStateException {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        doAddRequestHeader(header);
        handleAutoHeaderUpdate();
    }

    void doAddRequestHeader(HttpTxModelRequestHeader header) {
        this.requestHeaders.add(header);
        for (HttpTxModelListener listener : tx.getListeners()) {
            // The new row is always last, so its index is size minus one.
            listener.requestHeaderAdded(tx, this.requestHeaders.size() - 1, header);
        }
    }

    /**
     * Matches names regardless of case and ignores the mode.
     */
    boolean containsRequestHeader(final String headerName) {
        for (HttpTxModelRequestHeader header : getRequestHeaders()) {
            if (header.getName().equalsIgnoreCase(headerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces all rows without firing events or recomputing auto headers, so listeners must be
     * brought up to date by the caller.
     */
    void doSetRequestHeaders(List<HttpTxModelRequestHeader> requestHeaders) {
        this.requestHeaders.clear();
        this.requestHeaders.addAll(requestHeaders);
    }

    /**
     * Returns -1 when there is no entity document.
     */
    public int getRequestEntityLength() {
        return requestEntityDoc == null ? -1 : requestEntityDoc.size();
    }

    /**
     * Recomputes AUTO rows in a fixed order: Authorization, Proxy-Authorization, Content-Length,
     * Host, then Cookie. MANUAL and NOT_SUPPORTED rows are never touched.
     */
    private void handleAutoHeaderUpdate() {
        handleAuthorizationHeaderAutoUpdate();
        handleProxyAuthorizationHeaderAutoUpdate();
        handleContentLengthHeaderAutoUpdate();
        handleHostHeaderAutoUpdate();
        handleCookieHeaderAutoUpdate();
    }

    /**
     * Uses the cached cookie list and does not query the session again.
     */
    private void handleCookieHeaderAutoUpdate() {
        int index = 0;
        for (HttpTxModelRequestHeader header : getRequestHeaders()) {
            if (header.getName().equalsIgnoreCase("Cookie") && header.getAutoCalculate() == HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                doSetRequestHeader(index, header.setValue(getCookieHeaderValue()));
            }
            index++;
        }
    }

    /**
     * Replaces the whole header with the one built from the credentials. With no credentials the
     * row keeps its old value; only clearBasicAuthCredentials removes it.
     */
    private void handleAuthorizationHeaderAutoUpdate() {
        int index = 0;
        for (HttpTxModelRequestHeader headerRow : getRequestHeaders()) {
            if (headerRow.getAutoCalculate() != HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                index++;
                continue;
            }

            if (headerRow.getHeader().getName().equalsIgnoreCase("Authorization")) {
                HttpBasicAuthCredentials basicAuthCredentials = getBasicAuthCredentials();
                if (basicAuthCredentials != null) {
                    HttpHeader basicAuthHeader = basicAuthCredentials.toAuthorizationHeader();
                    headerRow = headerRow.setHeader(basicAuthHeader);
                    doSetRequestHeader(index, headerRow);
                }
            }
            index++;
        }
    }

    private void handleProxyAuthorizationHeaderAutoUpdate() {
        int index = 0;
        for (HttpTxModelRequestHeader headerRow : getRequestHeaders()) {
            if (headerRow.getAutoCalculate() != HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                index++;
                continue;
            }

            if (headerRow.getHeader().getName().equalsIgnoreCase("Proxy-Authorization")) {
                if (proxyAuthCredentials != null) {
                    HttpHeader proxyAuthHeader = proxyAuthCredentials.toProxyAuthorizationHeader();
                    headerRow = headerRow.setHeader(proxyAuthHeader);
                    doSetRequestHeader(index, headerRow);
                }
            }
            index++;
        }
    }

    private void handleHostHeaderAutoUpdate() {
        StringBuilder sb = new StringBuilder();
        if (getUrl() != null) {
            sb.append(getUrl().getHost());
            if (getUrl().getPort() != -1) {
                sb.append(':').append(getUrl().getPort());
            }
        }
        String hostHeaderValue = sb.toString();

        int index = 0;
        for (HttpTxModelRequestHeader headerRow : getRequestHeaders()) {
            if (headerRow.getAutoCalculate() != HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                index++;
                continue;
            }

            if (headerRow.getName().equalsIgnoreCase("Host") && !hostHeaderValue.equals(headerRow.getValue())) {
                HttpHeader header = new HttpHeader(headerRow.getName(), hostHeaderValue);
                headerRow = headerRow.setHeader(header);
                // This goes through the public setRequestHeader, so a change starts a nested full
                // auto pass. In that pass the value already matches, so this row is not set again.
                setRequestHeader(index, headerRow);
            }

            index++;
        }
    }

    private void handleContentLengthHeaderAutoUpdate() {
        int index = 0;
        // Methods without a body get "0". Otherwise the body size is used, for example "42" for 42
        // bytes, or "-1" when there is no document.
        String contentLengthHeaderValue = !method.hasEntityBody() ? "0" : Integer.toString(getRequestEntityLength());
        for (HttpTxModelRequestHeader headerRow : getRequestHeaders()) {
            if (headerRow.getAutoCalculate() != HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                index++;
                continue;
            }

            if (headerRow.getName().equalsIgnoreCase("Content-Length") &&
                    !contentLengthHeaderValue.equals(headerRow.getValue())) {
                // Reuses the row's own name so its casing is kept.
                HttpHeader header = new HttpHeader(headerRow.getHeader().getName(), contentLengthHeaderValue);
                headerRow = headerRow.setHeader(header);
                doSetRequestHeader(index, headerRow);
            }
            index++;
        }
    }

    /**
     * Returns a new list of the underlying headers, so adding or removing rows later does not
     * change it.
     */
    List<HttpHeader> getRequestHttpHeaders() {
        List<HttpHeader> headers = new ArrayList<HttpHeader>(getRequestHeaders().size());
        for (HttpTxModelRequestHeader h : getRequestHeaders()) {
            headers.add(h.getHeader());
        }
        return headers;
    }

    /**
     * Null until a URL is set.
     */
    public HttpRequestLine getRequestLine() {
        if (getUrl() == null) {
            return null;
        }
        return new HttpRequestLine(getMethod(), getUrl(), httpVersion);
    }

    /**
     * Clears the credentials, tells listeners, then removes AUTO Authorization rows while keeping
     * MANUAL ones. Auto headers are not recomputed afterwards.
     */
    public void clearBasicAuthCredentials() {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.basicAuthCredentials = null;
        for (HttpTxModelListener listener : tx.getListeners()) {
            listener.requestBasicAuthCredentialsModified(tx, null);
        }

        for (ListIterator<HttpTxModelRequestHeader> iter = requestHeaders.listIterator(); iter.hasNext();) {
            HttpTxModelRequestHeader header = iter.next();
            if (header.getName().equalsIgnoreCase("Authorization") &&
                    header.getAutoCalculate() == HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                // The index is taken before the removal, so each event gives the position at that
                // moment. Rows at 1 and 3 are reported as 1 and then 2.
                int removedIndex = iter.previousIndex();
                iter.remove();
                for (HttpTxModelListener listener : tx.getListeners()) {
                    listener.requestHeaderRemoved(tx, removedIndex, header);
                }
            }
        }
    }

    /**
     * Same removal as clearBasicAuthCredentials for Proxy-Authorization rows, but it fires no
     * credentials event.
     */
    public void clearProxyAuthCredentials() {
        tx.throwIfNotInState(HttpTxState.NOT_YET_STARTED);
        this.proxyAuthCredentials = null;

        for (ListIterator<HttpTxModelRequestHeader> iter = requestHeaders.listIterator(); iter.hasNext();) {
            HttpTxModelRequestHeader header = iter.next();
            if (header.getName().equalsIgnoreCase("Proxy-Authorization") &&
                    header.getAutoCalculate() == HttpTxModelRequestHeader.AutoCalculate.AUTO) {
                int removedIndex = iter.previousIndex();
                iter.remove();
                for (HttpTxModelListener listener : tx.getListeners()) {
                    listener.requestHeaderRemoved(tx, removedIndex, header);
                }
            }
        }
    }

    public HttpProxy getProxy() {
        return proxy;
    }

    public HttpBasicAuthCredentials getProxyAuthCredentials() {
        return proxyAuthCredentials;
    }

}
