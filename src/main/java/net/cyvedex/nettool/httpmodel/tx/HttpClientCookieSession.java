package net.cyvedex.nettool.httpmodel.tx;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvedex.nettool.httpmodel.Cookie;

/**
 * This class is used to track the use of client cookies associated with an
 * active session. An active session stores the cookies received in responses
 * and will return them for subsequent transactions.
 */
public class HttpClientCookieSession {

	private boolean isEnabled = true;
	private List<Cookie> cookies = new CopyOnWriteArrayList<Cookie>();

	private static final List<Cookie> EMPTY_LIST = Collections.emptyList();

	public HttpClientCookieSession() {
		super();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(').append("enabled=").append(isEnabled);
		sb.append(", ").append("cookies=").append(cookies.size());
		if (!cookies.isEmpty()) {
			sb.append(" ").append(cookies);
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * This method accepts a received cookie from a response.
	 * 
	 * @param cookie
	 *            the cookie received in the response
	 */
	public synchronized void cookieReceived(Cookie cookie) {
		if (!isEnabled) {
			return;
		}

		// A cookie whose Domain attribute does not cover the sending host is dropped, for example
		// Domain=.example.com sent by a.example.com is kept, but Domain=other.com is dropped. If
		// no request URL is recorded, the domain is not checked.
		if (cookie.isDomainAttributeSpecified()
				&& (cookie.getRequestUrl() != null)
				&& !isDomainMatch(cookie.getRequestUrl().getHost(),
						cookie.getDomain())) {
			// the domain attribute must cover the host that sent the cookie.
			return;
		}

		// The index is counted by hand because the copy-on-write list is iterated by snapshot.
		// This is only consistent because every mutator except clearCookies and getCookies callers
		// holds the instance lock.
		int index = 0;
		for (Cookie c : cookies) {
			if (isMatchingCookie(c, cookie)) {
				// replace existing cookies based on request domain, name and path.
				setCookie(index, cookie);
				return;
			}
			index++;
		}

		addCookie(cookie);
	}

	private void setCookie(int index, Cookie cookie) {
		cookies.set(index, cookie);
	}

	private void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	private boolean isMatchingCookie(Cookie c1, Cookie c2) {
		// Matching uses the request domain, not the Domain attribute, so the same name and path
		// from two hosts are kept as two cookies.
		if (!isEqual(c1.getRequestDomain(), c2.getRequestDomain())) {
			return false;
		}

		if (!isEqual(c1.getName(), c2.getName())) {
			return false;
		}

		if (!isEqual(c1.getPath(), c2.getPath())) {
			return false;
		}

		return true;
	}

	/**
	 * Gets a set of cookies that match a request URL. If the session is
	 * disabled or there are no matching cookies, returns an empty list, never
	 * null.
	 * 
	 * @param requestUrl
	 *            the request URL to check against the cookie store
	 * @return a List<Cookie> containing matching cookies
	 */
	public synchronized List<Cookie> getCookiesForRequest(URL requestUrl) {
		if (isEnabled && (requestUrl != null)) {
			List<Cookie> requestCookies = new ArrayList<Cookie>();
			for (Cookie cookie : cookies) {
				if (cookie.isDomainAttributeSpecified()) {
					if (!isDomainMatch(requestUrl.getHost(), cookie.getDomain())) {
						continue;
					}
				} else {
					// A cookie without a Domain attribute is matched against the host that sent
					// it; with no recorded request URL it matches no request.
					if (cookie.getRequestUrl() == null || !isDomainMatch(requestUrl.getHost(),
							cookie.getRequestUrl().getHost())) {
						continue;
					}
				}

				if (cookie.isSecure()
						&& (!requestUrl.getProtocol().startsWith("https"))) {
					continue;
				}

				if (cookie.isPathAttributeSpecified()) {
					String urlPath = requestUrl.getPath();
					if (urlPath.length() == 0) {
						urlPath = "/";
					}

					// This is a plain prefix test, so Path=/a also matches "/ab".
					if (!urlPath.startsWith(cookie.getPath())) {
						continue;
					}

				}

				// Expired cookies are skipped here but stay in the store until they are replaced
				// or cleared.
				if (cookie.isExpired()) {
					continue;
				}

				requestCookies.add(cookie);

			}
			return requestCookies;
		} else {
			return EMPTY_LIST;
		}
	}

	/**
	 * Enables or disables the cookie session.
	 * 
	 * @param isEnabled
	 *            the enabled state of the cookie session
	 */
	public synchronized void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * Resets the persistent state of the data model. After calling this method,
	 * no client cookies are being tracked.
	 */
	public synchronized void clearCookies() {
		cookies.clear();
	}

	/**
	 * Returns the active set of cookies in the session. If there are no active
	 * cookies, an empty list is returned. The returned list is never null.
	 * 
	 * @return the active set of client cookies in the session
	 */
	public List<Cookie> getCookies() {
		// Returns the live list, not a copy. Changes the caller makes bypass the enabled flag and
		// the domain check.
		return cookies;
	}

	/**
	 * Gets the enabled flag of the cookie session.
	 * 
	 * @return the enabled flag
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	private static boolean isEqualUrl(URL url1, URL url2) {
		if ((url1 == null) || (url2 == null)) {
			return (url1 == url2);
		} else {
			return url1.toExternalForm().equals(url2.toExternalForm());
		}
	}

	private static boolean isEqual(Object obj1, Object obj2) {
		return (obj1 == null ? obj2 == null : obj1.equals(obj2));
	}

	private static boolean isDomainMatch(String host, String domain) {
		if ((host == null) || (domain == null)) {
			return false;
		}
		String h = host.toLowerCase(Locale.ROOT);
		String d = domain.toLowerCase(Locale.ROOT);
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		if (d.length() == 0) {
			return false;
		}
		if (h.equals(d)) {
			return true;
		}
		// When endsWith is true and the strings are not equal, h is longer than d, so the index is
		// at least 0.
		return h.endsWith(d) && (h.charAt(h.length() - d.length() - 1) == '.');
	}

}
