package net.cyvedex.nettool.util;

public class StringUtils {

	/**
	 * Returns the string unchanged when it fits in maxLength characters, else its start cut to
	 * maxLength characters with "..." at the end.
	 */
	public static String shortenString(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		final String ellipsis = "...";
		// With maxLength 3 or less there is no room for dots: "abcdef", 2 gives "ab". "abcdef", 5
		// gives "ab...".
		if (maxLength <= ellipsis.length()) {
			return s.substring(0, maxLength);
		}
		return s.substring(0, maxLength - ellipsis.length()) + ellipsis;
	}
}
