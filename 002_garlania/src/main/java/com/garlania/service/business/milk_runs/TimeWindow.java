/*
 * Models a span of local date-times in which both the start and the end count as inside. A window
 * can be built from whole-day TimePeriods, converted to epoch seconds, tested for containment or
 * overlap, merged with an overlapping window, or extended at its end. Nothing checks that the
 * start precedes the end.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.no.period.TimePeriod;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

@Getter
@Setter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class TimeWindow {
    LocalDateTime startDateTime;
    LocalDateTime endDateTime;

    /**
     * Runs from 00:00 on the first day to 23:59:59.999999999 on the last, so windows built from
     * consecutive periods meet at midnight without overlapping.
     */
    public static TimeWindow fromTimePeriod(TimePeriod tp) {
        return TimeWindow.builder()
            .startDateTime(tp.getStartDate().atStartOfDay())
            .endDateTime(tp.getEndDate().atTime(LocalTime.MAX))
            .build();

    }

    public long getStartDateTimeEpochSec() {
        return getDateTimeEpochSec(startDateTime);
    }

    public long getEndDateTimeEpochSec() {
        return getDateTimeEpochSec(endDateTime);
    }

    /**
     * Truncates to whole seconds, so a one-day window from fromTimePeriod gives 86399. The result
     * is negative if the end precedes the start.
     */
    public long getDurationSec() {
        return ChronoUnit.SECONDS.between(startDateTime, endDateTime);
    }

    /**
     * Uses the JVM's default zone, so the result depends on the machine's zone setting.
     */
    private long getDateTimeEpochSec(LocalDateTime localDateTime) {
        return localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    public boolean isWithin(final @NotNull LocalDateTime dateTime) {
        return !dateTime.isBefore(startDateTime) && !dateTime.isAfter(endDateTime);
    }

   /**
    * True when this window lies inside other, with both bounds inclusive.
    */
   public boolean isWithin(final @NotNull TimeWindow other) {
        return !startDateTime.isBefore(other.getStartDateTime()) && !endDateTime.isAfter(
            other.getEndDateTime());
    }

   /**
    * Windows that touch across midnight also count. If A is day D 00:00 to D at MAX and B is D+1
    * 00:00 to D+1 at MAX, the first test fails and the third matches.
    */
   public boolean intersects(final @NotNull TimeWindow other) {
        // Normal intersection logic
        if (!endDateTime.isBefore(other.getStartDateTime()) && !startDateTime.isAfter(other.getEndDateTime())) {
            return true;
        }

        // Check for edge intersection: startDateTime == LocalTime.MIN and other's endDateTime == LocalTime.MAX on consecutive days
        if (startDateTime.toLocalTime().equals(LocalTime.MIN) && other.getEndDateTime().toLocalTime().equals(
            LocalTime.MAX) && startDateTime.toLocalDate().isEqual(
            other.getEndDateTime().toLocalDate().plusDays(1))) {
            return true;
        }

        // Check the reverse condition: if 'other' is the later interval
        return other.getStartDateTime().toLocalTime().equals(LocalTime.MIN) && endDateTime.toLocalTime().equals(
            LocalTime.MAX) && other.getStartDateTime().toLocalDate().isEqual(
            endDateTime.toLocalDate().plusDays(1));
    }


    /**
     * Day-adjacent windows pass the intersects check too. The result takes the earlier start and
     * the later end.
     */
    public TimeWindow merge(final @NotNull TimeWindow other) {
        if (!intersects(other)) {
            throw new IllegalArgumentException("Time windows do not intersect");
        }

        return TimeWindow.builder()
            .startDateTime(startDateTime.isBefore(other.getStartDateTime()) ? startDateTime : other.getStartDateTime())
            .endDateTime(endDateTime.isAfter(other.getEndDateTime()) ? endDateTime : other.getEndDateTime())
            .build();
    }

    /**
     * Moves only the end; a negative value shrinks the window.
     */
    public TimeWindow timeWindowByExpandedBySeconds(final long seconds) {
        return toBuilder().endDateTime(endDateTime.plusSeconds(seconds)).build();
    }
}
