/*
 * Defines 25 WebDAV HttpMethod constants and exposes them three ways: as an unmodifiable list of
 * names, as an unmodifiable list of method objects, and through a lookup map keyed by name. All
 * three are built once during class initialization, which runs the static declarations in textual
 * order, so the constants must exist before the lists and the map that read them. The two lists
 * hold the methods in the same order. The map is filled from the method list, so a constant left
 * out of that list can't be found by name.
 */
package net.cyvedex.nettool.httpmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides class definitions for the WebDAV method types.
 */
public class WebDavMethodSupport {

	/**
	 * Every constant here is built with the same true flag; the string passed in, not the field
	 * name, is what the lists and the lookup use.
	 */
	public static final HttpMethod WEBDAV_ACL = new HttpMethod("ACL", true);
	public static final HttpMethod WEBDAV_BIND = new HttpMethod("BIND", true);
	public static final HttpMethod WEBDAV_CHECKIN = new HttpMethod("CHECKIN",
			true);
	public static final HttpMethod WEBDAV_CHECKOUT = new HttpMethod("CHECKOUT",
			true);
	public static final HttpMethod WEBDAV_COPY = new HttpMethod("COPY", true);
	public static final HttpMethod WEBDAV_DELETE = new HttpMethod("DELETE",
			true);
	public static final HttpMethod WEBDAV_LABEL = new HttpMethod("LABEL", true);
	public static final HttpMethod WEBDAV_LOCK = new HttpMethod("LOCK", true);
	public static final HttpMethod WEBDAV_MKCOL = new HttpMethod("MKCOL", true);
	public static final HttpMethod WEBDAV_MKWORKSPACE = new HttpMethod(
			"MKWORKSPACE", true);
	public static final HttpMethod WEBDAV_MOVE = new HttpMethod("MOVE", true);
	public static final HttpMethod WEBDAV_OPTIONS = new HttpMethod("OPTIONS",
			true);
	public static final HttpMethod WEBDAV_POLL = new HttpMethod("POLL", true);
	public static final HttpMethod WEBDAV_PROPFIND = new HttpMethod("PROPFIND",
			true);
	public static final HttpMethod WEBDAV_PROPPATCH = new HttpMethod(
			"PROPPATCH", true);
	public static final HttpMethod WEBDAV_REBIND = new HttpMethod("REBIND",
			true);
	public static final HttpMethod WEBDAV_REPORT = new HttpMethod("REPORT",
			true);
	public static final HttpMethod WEBDAV_SEARCH = new HttpMethod("SEARCH",
			true);
	public static final HttpMethod WEBDAV_SUBSCRIBE = new HttpMethod(
			"SUBSCRIBE", true);
	public static final HttpMethod WEBDAV_UNBIND = new HttpMethod("UNBIND",
			true);
	public static final HttpMethod WEBDAV_UNCHECKOUT = new HttpMethod(
			"UNCHECKOUT", true);
	public static final HttpMethod WEBDAV_UNLOCK = new HttpMethod("UNLOCK",
			true);
	public static final HttpMethod WEBDAV_UNSUBSCRIBE = new HttpMethod(
			"UNSUBSCRIBE", true);
	public static final HttpMethod WEBDAV_UPDATE = new HttpMethod("UPDATE",
			true);
	/**
	 * The name keeps its hyphen, so getWebDavMethod("VERSION-CONTROL") finds this constant while
	 * "VERSIONCONTROL" returns null.
	 */
	public static final HttpMethod WEBDAV_VERSIONCONTROL = new HttpMethod(
			"VERSION-CONTROL", true);

	/**
	 * Names are read from the constants above, so this field must stay below them; a new constant
	 * has to be added here and to WEBDAV_METHODS in the same position.
	 */
	private static final List<String> WEBDAV_METHOD_NAMES = Collections
			.unmodifiableList(Arrays.asList(WEBDAV_ACL.getName(),
					WEBDAV_BIND.getName(), WEBDAV_CHECKIN.getName(),
					WEBDAV_CHECKOUT.getName(), WEBDAV_COPY.getName(),
					WEBDAV_DELETE.getName(), WEBDAV_LABEL.getName(),
					WEBDAV_LOCK.getName(), WEBDAV_MKCOL.getName(),
					WEBDAV_MKWORKSPACE.getName(), WEBDAV_MOVE.getName(),
					WEBDAV_OPTIONS.getName(), WEBDAV_POLL.getName(),
					WEBDAV_PROPFIND.getName(), WEBDAV_PROPPATCH.getName(),
					WEBDAV_REBIND.getName(), WEBDAV_REPORT.getName(),
					WEBDAV_SEARCH.getName(), WEBDAV_SUBSCRIBE.getName(),
					WEBDAV_UNBIND.getName(), WEBDAV_UNCHECKOUT.getName(),
					WEBDAV_UNLOCK.getName(), WEBDAV_UNSUBSCRIBE.getName(),
					WEBDAV_UPDATE.getName(), WEBDAV_VERSIONCONTROL.getName()));

	/**
	 * Callers receive this unmodifiable view, so add or remove through it throws
	 * UnsupportedOperationException.
	 */
	private static final List<HttpMethod> WEBDAV_METHODS = Collections
			.unmodifiableList(Arrays.asList(WEBDAV_ACL, WEBDAV_BIND,
					WEBDAV_CHECKIN, WEBDAV_CHECKOUT, WEBDAV_COPY,
					WEBDAV_DELETE, WEBDAV_LABEL, WEBDAV_LOCK, WEBDAV_MKCOL,
					WEBDAV_MKWORKSPACE, WEBDAV_MOVE, WEBDAV_OPTIONS,
					WEBDAV_POLL, WEBDAV_PROPFIND, WEBDAV_PROPPATCH,
					WEBDAV_REBIND, WEBDAV_REPORT, WEBDAV_SEARCH,
					WEBDAV_SUBSCRIBE, WEBDAV_UNBIND, WEBDAV_UNCHECKOUT,
					WEBDAV_UNLOCK, WEBDAV_UNSUBSCRIBE, WEBDAV_UPDATE,
					WEBDAV_VERSIONCONTROL));

	/**
	 * The map itself is mutable but private; the class exposes only lookups through get.
	 */
	private static final Map<String, HttpMethod> WEBDAV_METHOD_MAP = new HashMap<String, HttpMethod>();
	static {
		// This block must stay after WEBDAV_METHODS is assigned, because static initializers run
		// in textual order and the loop reads that list.
		for (HttpMethod method : WEBDAV_METHODS) {
			// Keys are the exact method names; a repeated name would overwrite the earlier entry.
			WEBDAV_METHOD_MAP.put(method.getName(), method);
		}
	}

	/**
	 * This method returns a List of the supported WebDAV HTTP method names.
	 * 
	 * @return List<String>
	 */
	public static List<String> getWebDavMethodNames() {
		return WEBDAV_METHOD_NAMES;
	}

	/**
	 * This method returns a List of the supported WebDAV HTTP methods.
	 * 
	 * @return List<HttpMethod>
	 */
	public static List<HttpMethod> getWebDavMethods() {
		return WEBDAV_METHODS;
	}

	/**
	 * This method returns a named WebDAV-related HttpMethod object or null if
	 * no match can be found.
	 * 
	 * @param methodName
	 *            the method name of the function
	 * @return the HTTP method, or null
	 */
	public static HttpMethod getWebDavMethod(String methodName) {
		// Lookup is case-sensitive, so "propfind" returns null; a null name also returns null
		// because no null key is ever stored.
		return WEBDAV_METHOD_MAP.get(methodName);
	}

}
