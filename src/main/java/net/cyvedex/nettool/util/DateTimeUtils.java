package net.cyvedex.nettool.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains common constants used when performing date/time
 * operations.
 */
public class DateTimeUtils {

	/**
	 * The locale for parsing <acronym title="Request For Comments">RFC</acronym> dates.
	 */
	public static final Locale LOCALE_US = Locale.US;

	/**
	 * The standard date timezone (GMT).
	 */
	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

	/**
	 * The RFC1123 pattern to use when formatting dates.
	 */
	public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

	/**
	 * The nine E letters, as with any four or more, select the full weekday name.
	 */
	public static final String RFC850_PATTERN = "EEEEEEEEE, dd-MMM-yy HH:mm:ss z";
	
	/**
	 * The RFC1036 pattern to use when formatting dates.
	 */
	private static final String rfc1036Pattern = "EEEEEEEEE, dd-MMM-yy HH:mm:ss z";

	/**
	 * The asctime standard pattern to use when formatting dates.
	 */
	private static final String asctimePattern = "EEE MMM d HH:mm:ss yyyy";

	/**
	 * A standard <code>SimpleDateFormat</code> pattern.
	 */
	private static final String simplePattern = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A standard <code>SimpleDateFormat</code> pattern.
	 */
	private static final String timeOnlyPattern = "HH:mm:ss";

	/**
	 * Pattern for timestamp down to milliseconds.
	 */
	private static final String filePatternWithMs = "yyyyMMdd_HHmmss_SSS";

	/**
	 * Pattern for less granular timestamp.
	 */
	private static final String filePattern = "yyyyMMdd_HHmmss";
	
	/**
	 * Obsolete format for cookies as defined in Netscape specification.
	 */
	public static final String OLD_COOKIE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss z";

	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>simplePattern</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat simpleFormat = 
		new SimpleDateFormat(simplePattern, LOCALE_US);
	
	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>RFC1123_PATTERN</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat rfc1123Format = 
		new SimpleDateFormat(RFC1123_PATTERN, LOCALE_US);

	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>RFC850_PATTERN</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat rfc850Format = 
		new SimpleDateFormat(RFC850_PATTERN, LOCALE_US);
	
	/**
	 * The same instance as <code>rfc1123Format</code>.
	 */
	public static final SimpleDateFormat httpFormat = rfc1123Format;

	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>OLD_COOKIE_PATTERN</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat oldCookieFormat =
		new SimpleDateFormat(OLD_COOKIE_PATTERN, LOCALE_US);
	
	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>rfc1036Pattern</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat rfc1036Format = 
		new SimpleDateFormat(rfc1036Pattern, LOCALE_US);

	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>asctimePattern</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat asctimeFormat = 
		new SimpleDateFormat(asctimePattern, LOCALE_US);

	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>timeOnlyPattern</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat timeOnlyFormat = 
		new SimpleDateFormat(timeOnlyPattern, LOCALE_US);

	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>filePatternWithMs</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat fileFormatWithMs = 
		new SimpleDateFormat(filePatternWithMs, LOCALE_US);

	/**
	 * A <code>SimpleDateFormat</code> instance representing
	 * <code>filePattern</code> in <code>LOCALE_US</code>.
	 */
	public static final SimpleDateFormat fileFormat = 
		new SimpleDateFormat(filePattern, LOCALE_US);
	
	static {
		// HTTP and cookie dates are always given in GMT.
		for (SimpleDateFormat format : new SimpleDateFormat[] {rfc1123Format, rfc850Format, oldCookieFormat, rfc1036Format, asctimeFormat}) {
			format.setTimeZone(GMT_ZONE);
		}
	}

	/**
	 * Private constructor to enforce that this class is a utility class.
	 */
	private DateTimeUtils() {
		
	}
}
