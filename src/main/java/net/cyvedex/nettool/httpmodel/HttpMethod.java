package net.cyvedex.nettool.httpmodel;

/**
 * An HTTP or WebDAV request method. Instances are shared constants of HttpMethodSupport and
 * WebDavMethodSupport and compare by identity, since WebDAV DELETE and OPTIONS share their names
 * with the HTTP ones.
 */
public class HttpMethod {

    /**
     * There is no equals or hashCode, so two instances with one name are different methods.
     */
    private final String name;
    private final boolean hasEntityBody;

    public HttpMethod(String name) {
        this(name, false);
    }

    public HttpMethod(String name, boolean hasEntityBody) {
        this.name = name;
        this.hasEntityBody = hasEntityBody;
    }

    public String getName() {
        return name;
    }

    public boolean hasEntityBody() {
        return hasEntityBody;
    }

    public String toString() {
        return name;
    }

    /**
     * Returns the HTTP method of the given name, else the WebDAV one, else null.
     */
    public static HttpMethod getMethod(String name) {
        // An HTTP method wins over a WebDAV one of the same name, so "DELETE" gives the HTTP
        // constant.
        HttpMethod method = HttpMethodSupport.getHttpMethod(name);
        return method != null ? method : WebDavMethodSupport.getWebDavMethod(name);
    }
}
