/*
 * Serves localized strings from a resource bundle loaded once when the class initializes, and
 * keeps one MessageFormat per key so a pattern is parsed only the first time that key is
 * formatted.
 */
package net.cyvedex.swing.text.search;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

final class Resources {

    private static final String BUNDLE_NAME = "net.cyvedex.swing.text.search.resources";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private static final Map<String, MessageFormat> MESSAGE_FORMATTERS = new HashMap<String, MessageFormat>();

    private Resources() {
    }

    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }

    public static String getFormattedString(String key, Object... args) {
        MessageFormat mf = MESSAGE_FORMATTERS.get(key);
        if (mf == null) {
            // A key missing from the bundle throws here, before anything is put in the cache.
            mf = new MessageFormat(RESOURCE_BUNDLE.getString(key));
            MESSAGE_FORMATTERS.put(key, mf);
        }
        return mf.format(args);
    }
}
