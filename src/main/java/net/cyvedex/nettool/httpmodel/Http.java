/*
 * Holds the default method and version and parses version strings.
 */
package net.cyvedex.nettool.httpmodel;

public class Http {

    public static final HttpMethod DEFAULT_METHOD = HttpMethodSupport.GET;
    public static final HttpVersion DEFAULT_VERSION = new HttpVersion(1, 1);

    /**
     * Parses a status-line version such as "HTTP/1.1".
     */
    public static HttpVersion getHttpVersion(String version) {
        String s = version.trim();
        // "HTTP/1.1" becomes "1.1", dotIndex is 1, giving version (1, 1); text without a dot
        // throws.
        s = s.substring(s.indexOf('/') + 1);
        int dotIndex = s.indexOf('.');
        return new HttpVersion(Integer.parseInt(s.substring(0, dotIndex)), Integer.parseInt(s.substring(dotIndex + 1)));
    }
}
