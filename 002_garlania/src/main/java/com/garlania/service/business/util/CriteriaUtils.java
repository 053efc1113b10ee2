/*
 * Builds JPA Criteria expressions and predicates over an entity attribute named data, calling
 * database functions by name: the PostgreSQL JSON path extractors, lower, TO_CHAR, DATE_TRUNC,
 * textregexeq, and functions such as cast_value_to_numeric and compare_times that must exist in
 * the database. Element accessors take a one-based key and feed the cast helpers, whose results
 * the filter builders compare against user filter strings. Filter strings may start with =, <, >,
 * <= or >=. The builders strip that operator, convert the rest and pick the matching comparison.
 */
package com.garlania.service.business.util;

import com.garlania.service.business.specification.SmartParser;
import com.garlania.service.domain.util.UserAwareFormatters;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class CriteriaUtils {

  private CriteriaUtils() {}

  /**
   * Reads data -> 'data' -> (key - 1) as text, so key is one-based: key 1 addresses "0", the first
   * element when the value is a JSON array.
   */
  public static Expression<String> getJsonElement(CriteriaBuilder cb, Root<?> e, int key) {
    return cb.function("jsonb_extract_path_text", String.class,
        e.get("data"), cb.literal("data"), cb.literal(String.valueOf(key - 1)));
  }

  /**
   * Unlike getJsonElement, this passes key unchanged and calls the json rather than the jsonb
   * extractor, so key 1 addresses "1".
   */
  public static Expression<String> extractPath(CriteriaBuilder cb, Root<?> e, int key) {
    String createdKey = String.valueOf(key);
    return cb.function("json_extract_path_text", String.class,
        e.get("data"), cb.literal("data"), cb.literal(createdKey));
  }

  public static Expression<String> getToLower(CriteriaBuilder cb, Expression<String> e) {
    return cb.function("lower", String.class, e);
  }

  /**
   * The call is declared String and then typed as Number with as(), so it can be used with numeric
   * comparisons such as cb.le and cb.gt in getNumericFilterPredicate.
   */
  public static Expression<Number> getJsonElementAsNumeric(CriteriaBuilder cb, Root<?> e, int key) {
    return cb.function("cast_value_to_numeric", String.class, CriteriaUtils.getJsonElement(cb, e, key))
        .as(Number.class);
  }

  public static Expression<Number> getJsonElementAsNumericOrNull(CriteriaBuilder cb, Root<?> e, int key) {
    return cb.function("cast_value_to_numeric_or_null", String.class, CriteriaUtils.getJsonElement(cb, e, key))
        .as(Number.class);
  }

  /**
   * Typed as Timestamp so the DATE_TRUNC comparisons in getDateTimeFilterPredicate can compare it
   * with Timestamp values.
   */
  public static Expression<Timestamp> getJsonElementAsTimestamp(CriteriaBuilder cb, Root<?> e, int key) {
    return cb.function("cast_value_to_timestamp", Timestamp.class, CriteriaUtils.getJsonElement(cb, e, key));
  }

  /**
   * The caller chooses the Java result type, and the argument may be any expression, not only a
   * JSON element.
   */
  public static <T> Expression<T> getAnyValueAsTimestamp(Class<T> returnType, CriteriaBuilder cb, Expression<?> e) {
    return cb.function("cast_any_value_to_timestamp", returnType, e);
  }

  /**
   * Uses the same database cast as above but on an arbitrary string expression, and is typed as
   * String so that it can feed TO_CHAR.
   */
  public static Expression<String> getJsonElementAsTimestamp(CriteriaBuilder cb, Expression<String> e) {
    return cb.function("cast_value_to_timestamp", String.class, e);
  }

  /**
   * The expression is passed through cast_value_to_timestamp before formatting, so format must be
   * a database TO_CHAR pattern, not a Java one.
   */
  public static Expression<String> getToChar(CriteriaBuilder cb, Expression<String> e, String format) {
    return cb.function("TO_CHAR", String.class, CriteriaUtils.getJsonElementAsTimestamp(cb, e), cb.literal(format));
  }

  /**
   * Matches the element text against a POSIX pattern: an optional leading minus, one or more
   * digits, then optionally a dot followed by digits; exponents, a leading plus and a bare dot do
   * not match.
   */
  public static Expression<String> checkIfElementIsNumeric(CriteriaBuilder cb, Root<?> e, int key) {
    return cb.function("textregexeq", String.class, CriteriaUtils.getJsonElement(cb, e, key),
        cb.literal("^-?[[:digit:]]+(\\.[[:digit:]]+)?$"));
  }

  /**
   * Returns null instead of throwing when SmartParser rejects the text, and the private
   * getDateTimeFilterPredicate turns that null into a predicate matching no rows. Other exception
   * types still propagate.
   */
  private static Timestamp getTimestamp(String v) {
    try {
      return Timestamp.valueOf(SmartParser.smartParseLocalDateTime(v));
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  /**
   * Maps a unit to a DATE_TRUNC or compare_times precision name; any unit not listed, such as
   * SECONDS, MILLIS or WEEKS, becomes "second".
   */
  public static String chronoUnitToDateTruncArgument(ChronoUnit unit) {
    return switch (unit) {
      case YEARS -> "year";
      case MONTHS -> "month";
      case DAYS -> "day";
      case HOURS -> "hour";
      case MINUTES -> "minute";
      default -> "second";
    };
  }

  /**
   * Applies f only to a non-null converted value; for null it returns cb.or() with no terms, which
   * JPA defines as false.
   */
  private static <T> Predicate getDateTimeFilterPredicate(Function<T, Predicate> f, CriteriaBuilder cb, @Nullable T v) {
    return Optional
        .ofNullable(v)
        .map(f)
        .orElse(cb.or());
  }

  public static Predicate getTimeFilterPredicate(
      CriteriaBuilder cb,
      String v,
      Expression<LocalTime> column,
      Function<String, LocalTime> converter) {
    // pos is the length of the operator. The two-character operators are tested first so that ">="
    // is not read as ">". Example: ">=x" gives pos 2, vv "x" and operator ">=", while "x" gives
    // pos 0 and the default operator "=".
    int pos = 0;
    if (v.startsWith(">=") || v.startsWith("<=")) {
      pos = 2;
    } else if (v.startsWith("<") || v.startsWith(">") || v.startsWith("=")) {
      pos = 1;
    }
    String vv = pos > 0 ? v.substring(pos) : v;
    // The comparison runs in the database function compare_times. It receives the column as text,
    // the converted value, the operator and the precision taken from vv, and its Boolean result is
    // compared with true to form a predicate.
    return cb.equal(
        cb.function(
            "compare_times",
            Boolean.class,
            column.as(String.class),
            cb.literal(converter.apply(vv)),
            cb.literal(pos > 0 ? v.substring(0, pos) : "="),
            cb.literal(CriteriaUtils.chronoUnitToDateTruncArgument(SmartParser.getSmallestTimeUnit(vv)))),
        cb.literal(true));
  }

  /**
   * Both sides are compared after the column is truncated with DATE_TRUNC to the smallest unit
   * SmartParser finds in the value. For example, a value whose smallest unit is DAYS compares the
   * column truncated to "day", so "=" matches any time within that day.
   */
  public static <T extends Comparable<? super T>> Predicate getDateTimeFilterPredicate(
      CriteriaBuilder cb,
      String v,
      Class<? extends T> clazz,
      Expression<T> column,
      Function<String, T> converter) {

    // v must not be null, because startsWith would throw. The "=" test comes first, and each
    // two-character operator is tested before its one-character prefix, so ">=" and "<=" are never
    // taken as ">" or "<".
    if (v.startsWith("=")) {
      // The operator is removed and the rest trimmed, so "= value" and "=value" convert alike;
      // converter runs before the lambda, and a null result yields the false predicate.
      String vv = v.substring(1).trim();
      return getDateTimeFilterPredicate(
          ts -> cb.equal(
              cb.function(
                  "DATE_TRUNC",
                  clazz,
                  cb.literal(CriteriaUtils.chronoUnitToDateTruncArgument(SmartParser.getSmallestDateTimeUnit(vv))),
                  column),
              ts),
          cb,
          converter.apply(vv));
    }

    if (v.startsWith(">=")) {
      String vv = v.substring(2).trim();
      return getDateTimeFilterPredicate(
          ts -> cb.greaterThanOrEqualTo(
              cb.function(
                  "DATE_TRUNC",
                  clazz,
                  cb.literal(CriteriaUtils.chronoUnitToDateTruncArgument(SmartParser.getSmallestDateTimeUnit(vv))),
                  column),
              ts),
          cb,
          converter.apply(vv));
    }

    if (v.startsWith("<=")) {
      String vv = v.substring(2).trim();
      return getDateTimeFilterPredicate(
          ts -> cb.lessThanOrEqualTo(
              cb.function(
                  "DATE_TRUNC",
                  clazz,
                  cb.literal(CriteriaUtils.chronoUnitToDateTruncArgument(SmartParser.getSmallestDateTimeUnit(vv))),
                  column),
              ts),
          cb,
          converter.apply(vv));
    }

    if (v.startsWith("<")) {
      String vv = v.substring(1).trim();
      return getDateTimeFilterPredicate(
          ts -> cb.lessThan(
              cb.function(
                  "DATE_TRUNC",
                  clazz,
                  cb.literal(CriteriaUtils.chronoUnitToDateTruncArgument(SmartParser.getSmallestDateTimeUnit(vv))),
                  column),
              ts),
          cb,
          converter.apply(vv));
    }

    if (v.startsWith(">")) {
      String vv = v.substring(1).trim();
      return getDateTimeFilterPredicate(
          ts -> cb.greaterThan(
              cb.function(
                  "DATE_TRUNC",
                  clazz,
                  cb.literal(CriteriaUtils.chronoUnitToDateTruncArgument(SmartParser.getSmallestDateTimeUnit(vv))),
                  column),
              ts),
          cb,
          converter.apply(vv));
    }

    // With no operator prefix the whole string is the value and the test is equality, the same as
    // with a leading "="; this path does not trim v.
    return getDateTimeFilterPredicate(
        ts -> cb.equal(
            cb.function(
                "DATE_TRUNC",
                clazz,
                cb.literal(CriteriaUtils.chronoUnitToDateTruncArgument(SmartParser.getSmallestDateTimeUnit(v))),
                column),
            ts),
        cb,
        converter.apply(v));
  }

  /**
   * Overload for JSON elements: it casts the element at the one-based key to Timestamp and
   * converts the filter value with getTimestamp, so an unparseable value matches no rows.
   */
  public static Predicate getDateTimeFilterPredicate(CriteriaBuilder cb, Root<?> e, int key, String v) {
    return CriteriaUtils.getDateTimeFilterPredicate(
        cb,
        v,
        Timestamp.class,
        CriteriaUtils.getJsonElementAsTimestamp(cb, e, key),
        CriteriaUtils::getTimestamp);
  }

  /**
   * Here "=" is tested first, then "<=" and ">=" before "<" and ">". Any exception raised while
   * building, including one from a null v or from parsing, makes the method return null instead of
   * a predicate, so callers must check for null.
   */
  public static Predicate getNumericFilterPredicate(CriteriaBuilder cb, Root<?> e, int key, String v) {
    try {
      if (v.startsWith("=")) {
        return cb.equal(
            CriteriaUtils.getJsonElementAsNumeric(cb, e, key),
            parseDouble(v, 1));
      } else if (v.startsWith("<=")) {
        return cb.le(
            CriteriaUtils.getJsonElementAsNumeric(cb, e, key),
            parseDouble(v, 2));
      } else if (v.startsWith(">=")) {
        return cb.ge(
            CriteriaUtils.getJsonElementAsNumeric(cb, e, key),
            parseDouble(v, 2));
      } else if (v.startsWith(">")) {
        return cb.gt(
            CriteriaUtils.getJsonElementAsNumeric(cb, e, key),
            parseDouble(v, 1));
      } else if (v.startsWith("<")) {
        return cb.lt(
            CriteriaUtils.getJsonElementAsNumeric(cb, e, key),
            parseDouble(v, 1));
      } else {
        // With no prefix the whole string is parsed and compared for equality.
        return cb.equal(
            CriteriaUtils.getJsonElementAsNumeric(cb, e, key),
            parseDouble(v, 0));
      }
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Skips index operator characters and trims the rest; for example, "<= 2.5" with index 2 passes
   * "2.5" to the parser.
   */
  private static Double parseDouble(String value, int index) {
    return UserAwareFormatters.parseDouble(value.substring(index).trim());
  }

  /**
   * Follows properties in order starting at root, so ("owner", "id") builds
   * root.get("owner").get("id"), then compares the end path with o. With no properties the root
   * itself is compared. Any failure, such as an unknown attribute name, gives Optional.empty
   * instead of an exception.
   */
  public static <T> Optional<Predicate> safeChainEqual(CriteriaBuilder cb, Root<T> root, Object o, String... properties) {
    Object accessChain = root;
    try {
      for (String property : properties)
        accessChain = ((Path<?>) accessChain).get(property);
      Predicate idEqual = cb.equal(((Expression<?>) accessChain), o);
      return Optional.of(idEqual);
    } catch (Exception e) {
      return Optional.empty();
    }
  }
}
