/*
 * Holds the program-wide logger and the one settings object, built at class load.
 */
package net.cyvedex.nettool;

import java.util.logging.Logger;

public class Globals {

	public static final Logger LOGGER = Logger.getLogger("net.cyvedex.nettool");

	public static final NetToolConfig CONFIG = new NetToolConfig();

}
