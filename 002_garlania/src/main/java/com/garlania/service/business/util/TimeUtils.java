/*
 * Turns a count of seconds into localized text such as 1 day 2 hours, with maxUnit capping the
 * largest unit used.
 */
package com.garlania.service.business.util;

import com.garlania.data.resource.Messages;
import com.garlania.service.localization.LocalizedMessages;

public class TimeUtils {

    public static String formatDurationLong(long seconds, LocalizedMessages localizedMessages, MaxUnit maxUnit) {
        // Zero and negative input both yield 0 with the plural seconds word.
        if (seconds <= 0) {
            return String.format("0 %s", localizedMessages.getMessage(Messages.TimeUnit_seconds));
        }

        long days = 0, hours = 0, minutes = 0, secs = 0;

        // The largest allowed unit absorbs all the excess: 90061 seconds gives 1 day, 1 hour, 1
        // minute, 1 second under DAYS, but 25 hours, 1 minute, 1 second under HOURS.
        switch (maxUnit) {
            case DAYS:
                days = seconds / 86400;         // 1 day = 86400 seconds
                hours = (seconds % 86400) / 3600;
                minutes = (seconds % 3600) / 60;
                secs = seconds % 60;
                break;
            case HOURS:
                hours = seconds / 3600;
                minutes = (seconds % 3600) / 60;
                secs = seconds % 60;
                break;
            case MINUTES:
                minutes = seconds / 60;
                secs = seconds % 60;
                break;
            case SECONDS:
                secs = seconds;
                break;
        }

        StringBuilder result = new StringBuilder();

        // Zero parts are skipped, a space goes between parts, and the singular word is used only
        // for exactly 1; 7200 seconds gives just 2 hours.
        if (days > 0) {
            result.append(days).append(" ");
            if (days > 1) result.append(localizedMessages.getMessage(Messages.TimeUnit_days));
            else result.append(localizedMessages.getMessage(Messages.TimeUnit_day));
        }

        if (hours > 0) {
            if (result.length() > 0) result.append(" ");
            result.append(hours).append(" ");
            if (hours > 1) result.append(localizedMessages.getMessage(Messages.TimeUnit_hours));
            else result.append(localizedMessages.getMessage(Messages.TimeUnit_hour));
        }

        if (minutes > 0) {
            if (result.length() > 0) result.append(" ");
            result.append(minutes).append(" ");
            if (minutes > 1) result.append(localizedMessages.getMessage(Messages.TimeUnit_minutes));
            else result.append(localizedMessages.getMessage(Messages.TimeUnit_minute));
        }

        if (secs > 0) {
            if (result.length() > 0) result.append(" ");
            result.append(secs).append(" ");
            if (secs > 1) result.append(localizedMessages.getMessage(Messages.TimeUnit_seconds));
            else result.append(localizedMessages.getMessage(Messages.TimeUnit_second));
        }

        return result.toString();
    }

    /**
     * Uses days as the largest unit.
     */
    public static String formatDurationLong(long seconds, LocalizedMessages localizedMessages) {
        return formatDurationLong(seconds, localizedMessages, MaxUnit.DAYS);
    }

    /**
     * Largest unit a duration is broken into; anything beyond it is counted in that unit.
     */
    public enum MaxUnit {DAYS, HOURS, MINUTES, SECONDS}

}
