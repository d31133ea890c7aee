/*
 * Declares a read-only view of a cookie: its name, value, attributes and version, the URL and
 * domain of the request it came with, expiry checks against now or a given date, and a text form.
 */
package net.cyvedex.nettool.httpmodel;

import java.net.URL;
import java.util.Date;

public interface Cookie {
    public abstract boolean equals(Object o);

    public abstract String getComment();

    public abstract String getDomain();

    public abstract Date getExpiryDate();

    public abstract String getName();

    public abstract String getPath();

    public abstract String getRequestDomain();

    public abstract URL getRequestUrl();

    public abstract String getValue();

    public abstract int getVersion();

    public abstract int hashCode();

    public abstract boolean isDomainAttributeSpecified();

    public abstract boolean isExpired();

    public abstract boolean isExpired(Date date);

    /**
     * Whether the domain and path attributes were given is asked separately from the getters that
     * return their values.
     */
    public abstract boolean isPathAttributeSpecified();

    public abstract boolean isPersistent();

    public abstract boolean isSecure();

    public abstract String toExternalForm();
}
