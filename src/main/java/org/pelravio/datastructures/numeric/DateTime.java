package org.pelravio.datastructures.numeric;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.pelravio.exceptions.WrappedException;

/**
 * A point in time, parsed from or formatted to text with SimpleDateFormat patterns. Month and day
 * names are read and written in English, as in mail headers.
 */
public class DateTime {
	/**
	 * toString uses this pattern until setDisplayFormat replaces it.
	 */
	private static final String DEFAULTDISPLAYFORMAT = "yyyy-MM-dd HH:mm:ss";

	private long millis;
	private String displayFormat = DEFAULTDISPLAYFORMAT;

	public DateTime(long millis) {
		this.millis = millis;
	}

	/**
	 * Parses the text with the given format, and throws when the text does not match it.
	 */
	public DateTime(String text, String format) throws WrappedException {
		try {
			// A new SimpleDateFormat is built on every call because instances are not thread-safe.
			// A pattern that the text does not match raises ParseException.
			this.millis = new SimpleDateFormat(format, Locale.US).parse(text).getTime();
		} catch(ParseException e) {
			// The error carries the rejected text as its argument, so the message can show the
			// input.
			throw new WrappedException("DateTime.CannotParseDate", e, text);
		}
	}

	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	public String getFormattedDateCustom(String format) {
		// No time zone is set, so the output uses the JVM default zone. For example, 10:15 +0200
		// prints as 08:15 only when that zone is UTC.
		return new SimpleDateFormat(format, Locale.US).format(new Date(millis));
	}

	public static Timestamp getCurrentTimeStamp() throws WrappedException {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String getCurrentDateTimeInFormat(String format) {
		return new DateTime(System.currentTimeMillis()).getFormattedDateCustom(format);
	}

	public String toString() {
		return getFormattedDateCustom(displayFormat);
	}
}
