/*
 * Gives the package static access to its localized strings, all from a single resource bundle
 * loaded when the class initializes. Plain lookups go straight to the bundle. Formatted lookups
 * parse each pattern into a MessageFormat once per key and then reuse it.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

final class Resources {

	// start xliff:ignore
	private static final String BUNDLE_NAME = "net.cyvedex.nettool.tools.httpclient.controller.resources";
	// end xliff:ignore

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static final Map<String, MessageFormat> MESSAGE_FORMATTERS = new HashMap<String, MessageFormat>();

	private Resources() {
		// Not Used
	}

	public static String getString(final String key) {
		return RESOURCE_BUNDLE.getString(key);
	}

	/**
	 * On the first call for a key, the pattern is parsed and cached. For example, a pattern "{0}
	 * of {1}" with arguments 3 and 7 yields "3 of 7".
	 */
	public static String getFormattedString(final String key, final Object... args) {
		MessageFormat mf = MESSAGE_FORMATTERS.get(key);

		if (null == mf) {
			// Create a new formatter
			mf = new MessageFormat(RESOURCE_BUNDLE.getString(key));
			MESSAGE_FORMATTERS.put(key, mf);
		}

		return mf.format(args);

	}

}
