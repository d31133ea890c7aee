/*
 * Wraps a Commons HttpClient cookie as the project's Cookie and records the URL of the request
 * whose response set it. Most getters and setters forward straight to the wrapped cookie, so
 * changes made through this wrapper change that cookie. Equality compares the cookie fields one by
 * one plus the request URL, while the hash comes from the wrapped cookie alone.
 */
package net.cyvedex.nettool.httpmodel.tx.impl.jakartahttpclient;

import java.net.URL;
import java.util.Date;

import net.cyvedex.nettool.httpmodel.Cookie;

public class HttpClientCookie implements Cookie
{
	private org.apache.commons.httpclient.Cookie impl;
	/**
	 * Request that received the cookie; getRequestDomain falls back to its host when the cookie
	 * carries no Domain attribute.
	 */
	private URL requestUrl;


	public HttpClientCookie(URL requestUrl, org.apache.commons.httpclient.Cookie impl)
	{
		this.impl = impl;
		this.requestUrl = requestUrl;
	}


	public boolean equals(Object obj)
	{
		if (!(obj instanceof HttpClientCookie))
			return false;

		HttpClientCookie c = (HttpClientCookie)obj;

		// Two wrappers are equal only if every listed field matches, so cookies that differ only
		// in request URL or expiry are not equal.
		return isEqual(getName(),        c.getName()) &&
			   isEqual(getDomain(),      c.getDomain()) &&
			   isEqualUrl(getRequestUrl(),   c.getRequestUrl()) &&
			   isEqual(getValue(),       c.getValue()) &&
			   isEqual(getPath(),        c.getPath()) &&
			   isEqual(getExpiryDate(),  c.getExpiryDate()) &&
			   isSecure() == c.isSecure() &&
			   getVersion() == c.getVersion();
	}


	private static boolean isEqualUrl(URL a, URL b)
	{
		if (a == null || b == null)
			return a == b;

		// URLs are compared by their external form rather than URL.equals, which avoids the host
		// name lookup URL.equals may perform.
		return a.toExternalForm().equals(b.toExternalForm());
	}


	private static boolean isEqual(final Object a, final Object b)
	{
		return a == null ? b == null : a.equals(b);
	}


	public String getComment()
	{
		return impl.getComment();
	}


	public String getDomain()
	{
		return impl.getDomain();
	}


	public Date getExpiryDate()
	{
		if (impl.getExpiryDate() == null)
			return null;

		// Returns a clone so callers cannot change the wrapped cookie's expiry by mutating the
		// returned Date.
		return (Date)impl.getExpiryDate().clone();
	}


	public String getName()
	{
		return impl.getName();
	}


	public String getPath()
	{
		return impl.getPath();
	}


	public String getValue()
	{
		return impl.getValue();
	}


	public int getVersion()
	{
		return impl.getVersion();
	}


	public int hashCode()
	{
		// The hash is taken from the wrapped cookie alone and does not include the request URL.
		return impl.hashCode();
	}


	public boolean isDomainAttributeSpecified()
	{
		return impl.isDomainAttributeSpecified();
	}


	public boolean isExpired()
	{
		return impl.isExpired();
	}


	public boolean isExpired(Date now)
	{
		return impl.isExpired(now);
	}


	public boolean isPathAttributeSpecified()
	{
		return impl.isPathAttributeSpecified();
	}


	public boolean isPersistent()
	{
		return impl.isPersistent();
	}


	public boolean isSecure()
	{
		return impl.getSecure();
	}


	public void setComment(String comment)
	{
		impl.setComment(comment);
	}


	public void setDomain(String domain)
	{
		impl.setDomain(domain);
	}


	public void setDomainAttributeSpecified(boolean value)
	{
		impl.setDomainAttributeSpecified(value);
	}


	public void setExpiryDate(Date expiryDate)
	{
		impl.setExpiryDate(expiryDate);
	}


	public void setName(String name)
	{
		impl.setName(name);
	}


	public void setPath(String path)
	{
		impl.setPath(path);
	}


	public void setPathAttributeSpecified(boolean value)
	{
		impl.setPathAttributeSpecified(value);
	}


	public void setSecure(boolean secure)
	{
		impl.setSecure(secure);
	}


	public void setValue(String value)
	{
		impl.setValue(value);
	}


	public void setVersion(int version)
	{
		impl.setVersion(version);
	}


	public String toExternalForm()
	{
		return impl.toExternalForm();
	}


	public String toString()
	{
		return impl.toString();
	}


	public URL getRequestUrl()
	{
		return requestUrl;
	}


	public void setRequestUrl(URL requestUrl)
	{
		this.requestUrl = requestUrl;
	}


	public String getRequestDomain()
	{
		if (isDomainAttributeSpecified())
			return getDomain();
		else
			return requestUrl.getHost();
	}
}
