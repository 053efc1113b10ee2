/*
 * Parses user-entered text into Boolean, LocalDate, LocalDateTime and LocalTime values. It accepts
 * US short forms (M/d/yy, h:mm a), partial ISO values that it completes with the first month,
 * first day or midnight, and full ISO text. Two companion methods report the finest ChronoUnit
 * such text spells out. Every method is static and shares only the three formatters.
 */
package com.garlania.service.business.specification;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartParser {
    /**
     * The two-digit "yy" year maps into 2000–2099, so "3/7/24" parses as 2024-03-07.
     */
    private static DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("M/d/yy");

    /**
     * Matches text such as "3/7/24 9:05 PM"; callers upper-case the input first because the AM/PM
     * text is matched case-sensitively.
     */
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("M/d/yy h:mm a");

    /**
     * Uses a 12-hour clock with an AM/PM marker, so "9:30 PM" gives 21:30.
     */
    private static DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("h:mm a");

    /**
     * Private constructor to prevent initialization.
     */
    private SmartParser() {
    }

    /**
     * Parse the value as a Boolean.
     * 
     * @param value the value.
     * @return converted into Boolean, or null if not recognized.
     */
    @Nullable
    public static Boolean smartParseBoolean(@NotNull String value) {
        // Matching ignores case, so "Yes" gives true and "F" gives false; unrecognised text such
        // as "maybe" gives null, and a null value throws NullPointerException.
        switch (value.toLowerCase()) {
            case "1":
            case "y":
            case "yes":
            case "t":
            case "true":
                return true;
            case "0":
            case "n":
            case "no":
            case "f":
            case "false":
                return false;
            default:
                return null;
        }
    }

    /**
     * Get the smallest time unit.
     * 
     * @param value the value
     * @return the smallest time unit.
     */
    public static ChronoUnit getSmallestTimeUnit(String value) {
        // Examples: "9:30 pm" and "9:30" give MINUTES, and a bare hour such as "14" gives HOURS.
        if (value.matches("\\d{1,2}:\\d{1,2}\\s+[APap][Mm]")) {
            return ChronoUnit.MINUTES;
        } else if (value.matches("\\d{1,2}:\\d{1,2}")) {
            return ChronoUnit.MINUTES;
        } else if (value.matches("\\d{1,2}")) {
            return ChronoUnit.HOURS;
        }

        // Any other text, including full "HH:mm:ss" values and unparseable input, reports SECONDS.
        return ChronoUnit.SECONDS;
    }

    public static ChronoUnit getSmallestDateTimeUnit(String value) {
        // Checks run in order, so "2024" gives YEARS, "2024-05" MONTHS, "5/6/24" or "2024-05-06"
        // DAYS, and "2024-05-06 10" HOURS.
        if (value.matches("\\d{1,2}/\\d{1,2}/\\d{2}\\s+\\d{1,2}:\\d{1,2}\\s+[APap][Mm]")) {
            return ChronoUnit.MINUTES;
        } else if (value.matches("\\d{1,2}/\\d{1,2}/\\d{2}")) {
            return ChronoUnit.DAYS;
        } else if (value.matches("\\d+")) {
            return ChronoUnit.YEARS;
        } else if (value.matches("\\d+-\\d{2}")) {
            return ChronoUnit.MONTHS;
        } else if (value.matches("\\d+-\\d{2}-\\d{2}")) {
            return ChronoUnit.DAYS;
        } else if (value.matches("\\d+-\\d{2}-\\d{2}[T\\s]\\d{2}")) {
            return ChronoUnit.HOURS;
        } else if (value.matches("\\d+-\\d{2}-\\d{2}[T\\s]\\d{2}:\\d{2}")) {
            return ChronoUnit.MINUTES;
        }

        return ChronoUnit.SECONDS;
    }

    public static LocalDate smartParseLocalDate(String value) {
        if (value.matches("\\d+")) {
            // A bare year is completed to 1 January, so "2024" gives 2024-01-01 and "2024-05"
            // gives 2024-05-01.
            return LocalDate.parse(value + "-01-01");
        } else if (value.matches("\\d+-\\d{2}")) {
            return LocalDate.parse(value + "-01");
        } else if (value.matches("\\d{1,2}/\\d{1,2}/\\d{2}")) {
            return LocalDate.parse(value, dateFormatter);
        }

        // fall back to the ISO format
        return LocalDate.parse(value);
    }

    public static LocalDateTime smartParseLocalDateTime(String value) {
        if (value.matches("\\d{1,2}/\\d{1,2}/\\d{2}\\s+\\d{1,2}:\\d{1,2}\\s+[APap][Mm]")) {
            // The US forms are checked before spaces are rewritten, because their spaces must not
            // become a "T".
            return LocalDateTime.parse(value.toUpperCase(), dateTimeFormatter);
        } else if (value.matches("\\d{1,2}/\\d{1,2}/\\d{2}")) {
            return LocalDate.parse(value, dateFormatter).atStartOfDay();
        }

        // Every space becomes "T", so "2024-05-06 10:30" turns into the ISO form
        // "2024-05-06T10:30".
        String valueReplacedSpaces = value.replaceAll(" ", "T");

        // complete partial ISO values
        if (valueReplacedSpaces.matches("\\d+")) {
            return LocalDateTime.parse(valueReplacedSpaces + "-01-01T00:00");
        } else if (valueReplacedSpaces.matches("\\d+-\\d{2}")) {
            return LocalDateTime.parse(valueReplacedSpaces + "-01T00:00");
        } else if (valueReplacedSpaces.matches("\\d+-\\d{2}-\\d{2}")) {
            return LocalDateTime.parse(valueReplacedSpaces + "T00:00");
        } else if (valueReplacedSpaces.matches("\\d+-\\d{2}-\\d{2}T\\d{2}")) {
            // An hour-only value gets its minutes, so "2024-05-06T10" becomes 10:00 on that day.
            return LocalDateTime.parse(valueReplacedSpaces + ":00");
        }

        return LocalDateTime.parse(valueReplacedSpaces);
    }

    /**
     * Parse the value as a time, accepting several formats.
     * 
     * @param value the time value.
     * @return a local time.
     */
    public static LocalTime smartParseLocalTime(String value) {
        if (value.matches("\\d{1,2}:\\d{1,2}\\s+[APap][Mm]")) {
            return LocalTime.parse(value.toUpperCase(), timeFormatter);
        } else if (value.matches("\\d:\\d{2}")) {
            // A one-digit hour is zero-padded for ISO parsing, so "9:30" becomes "09:30".
            return LocalTime.parse("0" + value);
        } else if (value.matches("\\d{2}")) {
            return LocalTime.parse(value + ":00");
        } else if (value.matches("\\d")) {
            // A bare one-digit hour becomes a full time, so "7" gives 07:00.
            return LocalTime.parse("0" + value + ":00");
        }

        // fall back to the ISO format
        return LocalTime.parse(value);
    }
}
