/*
 * Static helpers turn numbers into text with English symbols, no grouping and at most six fraction
 * digits, and turn dates into fixed patterns; parsing rejects any text that is not consumed in
 * full after trimming. The Spring constructor stores the message source in a static field, so
 * getMessage returns the bare code until the bean has been made. The username lives in a
 * ThreadLocal, so code on pooled threads must call resetSettings when it is done or the next task
 * on that thread inherits the value.
 */
package com.garlania.service.domain.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.springframework.stereotype.Component;

import com.garlania.service.localization.IAlxMessageSource;

/**
 * Formats and parses numbers and dates for the user a thread works for, and resolves messages in
 * that user's locale. The user is set per thread (the Open API and experiment threads set it);
 * numbers use a point as fraction separator and up to six fraction digits.
 */
@Component
public class UserAwareFormatters {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final String DATE_PATTERN = "yyyy-MM-dd";

	private static final String TIME_PATTERN = "HH:mm:ss";

	/**
	 * Each thread sees only its own value, and the value stays on a pooled thread until
	 * resetSettings removes it.
	 */
	private static final ThreadLocal<String> USERNAME = new ThreadLocal<>();

	/**
	 * Static so the static methods can reach the bean's source, and volatile so a value the
	 * constructor writes is seen by other threads.
	 */
	private static volatile IAlxMessageSource messageSource;

	/**
	 * Spring calls this when it makes the component; any further instance would overwrite the
	 * shared source.
	 */
	public UserAwareFormatters(IAlxMessageSource messageSource) {
		UserAwareFormatters.messageSource = messageSource;
	}

	public static void setUsername(String username) {
		USERNAME.set(username);
	}

	public static String getUsername() {
		return USERNAME.get();
	}

	/**
	 * Forgets the user of this thread, so the next call formats with the defaults again.
	 */
	public static void resetSettings() {
		USERNAME.remove();
	}

	/**
	 * A new format is made on every call because DecimalFormat is not thread-safe. The pattern
	 * keeps at least one integer digit and rounds half-even to six fraction digits, dropping
	 * trailing zeros: 1234567.1234567 becomes 1234567.123457, and 0.50 becomes 0.5.
	 */
	private static NumberFormat numberFormat() {
		DecimalFormat format = new DecimalFormat("#,##0.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		// Switches off the grouping the pattern asks for, so 1234567 prints without commas. It
		// also makes parse stop at a comma, which means "1,234" is rejected.
		format.setGroupingUsed(false);
		return format;
	}

	public static String format(Number value) {
		// A null number becomes an empty string; the primitive overloads cannot receive null and
		// need no such check.
		return value == null ? "" : numberFormat().format(value);
	}

	public static String format(double value) {
		return numberFormat().format(value);
	}

	public static String format(long value) {
		return numberFormat().format(value);
	}

	public static String format(LocalDateTime value) {
		return value == null ? "" : value.format(getDateTimeFormatter());
	}

	/** A time of day in the time part of the date-time pattern. */
	public static String format(LocalTime value) {
		return value == null ? "" : value.format(DateTimeFormatter.ofPattern(TIME_PATTERN));
	}

	public static String format(Date value) {
		// SimpleDateFormat is also made per call because it is not thread-safe, and it formats in
		// the JVM's default time zone.
		return value == null ? "" : new SimpleDateFormat(DATE_TIME_PATTERN).format(value);
	}

	public static DateTimeFormatter getDateTimeFormatter() {
		return DateTimeFormatter.ofPattern(DATE_TIME_PATTERN);
	}

	/** Formatter of dates without time, in the date part of the date-time pattern. */
	public static DateTimeFormatter getDateFormatter() {
		return DateTimeFormatter.ofPattern(DATE_PATTERN);
	}

	public static float parseFloat(String value) {
		return parse(value).floatValue();
	}

	public static double parseDouble(String value) {
		return parse(value).doubleValue();
	}

	public static long parseLong(String value) {
		// Fractions are not rejected: "12.7" parses to 12.7, and longValue cuts it to 12.
		return parse(value).longValue();
	}

	public static int parseInt(String value) {
		// A value beyond int range wraps around: "3000000000" parses to a long and intValue gives
		// -1294967296.
		return parse(value).intValue();
	}

	private static Number parse(String value) {
		// The value must not be null, since trim throws NullPointerException before any parsing
		// happens.
		String text = value.trim();
		ParsePosition position = new ParsePosition(0);
		Number number = numberFormat().parse(text, position);
		// parse returns null when nothing can be read, and an index short of the length means
		// trailing text. For example, "12abc" reads 12 but stops at index 2 of 5, so it is
		// rejected rather than quietly taken as 12.
		if (number == null || position.getIndex() != text.length()) {
			throw new NumberFormatException("Not a number: '" + value + "'");
		}
		return number;
	}

	/**
	 * The message of the code in English, with its arguments; the code itself when no message
	 * source is there yet.
	 */
	public static String getMessage(String code, Object[] args) {
		// The field is read once into a local, so the null check and the call see the same source.
		IAlxMessageSource source = messageSource;
		return source == null ? code : source.getMessage(code, args, Locale.ENGLISH);
	}
}
