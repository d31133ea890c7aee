/*
 * Pairs an HttpHeader with a mode that says whether the request model may rewrite the header's
 * value itself. Instances are never changed in place: each setter returns a new object built from
 * the current header and mode. Equality compares both the header and the mode, so the same name
 * and value with a different mode counts as a different row.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.util.Arrays;
import java.util.List;

import net.cyvedex.nettool.httpmodel.HttpHeader;

public class HttpTxModelRequestHeader {
    /**
     * AUTO rows get their value recomputed by the request model, MANUAL rows keep what the user
     * typed, and NOT_SUPPORTED marks headers that have no computed value.
     */
    public enum AutoCalculate {
        NOT_SUPPORTED, AUTO, MANUAL
    }

    /**
     * Header names whose values can be computed; isAutoCalculateSupported matches against these
     * regardless of case.
     */
    private static final List<String> SUPPORTED_AUTOCALCULATE_HEADERS =
            Arrays.asList("Content-Length", "Host", "Authorization", "Cookie");

    private HttpHeader header;
    private AutoCalculate autoCalculate;

    public HttpTxModelRequestHeader(HttpHeader header, AutoCalculate autoCalculate) {
        this.header = header;
        this.autoCalculate = autoCalculate;
    }

    public HttpTxModelRequestHeader(String headerName, String headerValue, AutoCalculate autoCalculate) {
        this.header = new HttpHeader(headerName, headerValue);
        this.autoCalculate = autoCalculate;
    }

    public String getName() {
        return header.getName();
    }

    public String getValue() {
        return header.getValue();
    }

    public AutoCalculate getAutoCalculate() {
        return autoCalculate;
    }

    public HttpHeader getHeader() {
        return header;
    }

    /**
     * The hash is built from the text form, which holds both the header's text and the mode, so
     * rows that differ only in mode usually hash differently.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object o) {
        if (!(o instanceof HttpTxModelRequestHeader)) {
            return false;
        }

        HttpTxModelRequestHeader h = (HttpTxModelRequestHeader) o;
        return this.header.equals(h.header) &&
                this.autoCalculate == h.autoCalculate;
    }

    /**
     * Returns a copy with the given header and the same mode, leaving this row untouched, so the
     * caller must store the result.
     */
    public HttpTxModelRequestHeader setHeader(HttpHeader header) {
        return new HttpTxModelRequestHeader(header, autoCalculate);
    }

    public HttpTxModelRequestHeader setName(String name) {
        return new HttpTxModelRequestHeader(name, header.getValue(), autoCalculate);
    }

    public HttpTxModelRequestHeader setValue(String value) {
        return new HttpTxModelRequestHeader(header.getName(), value, autoCalculate);
    }

    public HttpTxModelRequestHeader setAutoCalculate(AutoCalculate autoCalculate) {
        return new HttpTxModelRequestHeader(header, autoCalculate);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(header.toString());
        sb.append("  [").append(autoCalculate).append(']');
        return sb.toString();
    }

    /**
     * Case-insensitive lookup, so "content-length" returns true. A null name returns false because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isAutoCalculateSupported(final String headerName) {
        for (String supportedHeader : SUPPORTED_AUTOCALCULATE_HEADERS) {
            if (supportedHeader.equalsIgnoreCase(headerName)) {
                return true;
            }
        }
        return false;
    }

}
