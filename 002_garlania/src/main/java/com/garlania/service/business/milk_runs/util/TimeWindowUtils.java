package com.garlania.service.business.milk_runs.util;

import com.garlania.data.no.period.ATimePeriod;
import com.garlania.service.business.milk_runs.TimeWindow;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Static helpers for lists of TimeWindow.
 */
public class TimeWindowUtils {

    public static List<TimeWindow> fromTimePeriod(@Nullable ATimePeriod timePeriod) {
        // A null period gives an empty list rather than null.
        return null == timePeriod ? Collections.emptyList() :
                // First convert to the simpler TimeWindow objects and then normalize the time windows
                normalizeTimeWindows(timePeriod.list().stream().map(TimeWindow::fromTimePeriod).toList());
    }

    /**
     * This method sorts the time windows by their start and merges time windows that intersect.
     * If there is a gap between the end time of one time window and the start time of the next, they will not be merged.
     * This method provides a sorted, non-overlapping representation of the time windows, which makes implementations later on easier.
     *
     * @param timeWindows the time windows to normalize
     * @return the merged time windows, or the input itself if it is null or has fewer than two entries
     */
    public static List<TimeWindow> normalizeTimeWindows(List<TimeWindow> timeWindows) {
        // If the list is null, empty or has only one time window, further normalization is not required
        if(null == timeWindows || timeWindows.size() < 2) {
            // The input list itself is returned here, possibly null, so callers cannot rely on
            // getting a separate copy.
            return timeWindows;
        }
        // Copy the time windows as input
        ArrayList<TimeWindow> timeWindowsToUse = new ArrayList<>(timeWindows);
        // Sort by start date, to be sure they are correctly sorted for the iteration
        timeWindowsToUse.sort(Comparator.comparing(TimeWindow::getStartDateTime));
        // Merge intersecting time windows and consider them as a single time window
        ArrayList<TimeWindow> mergedTimeWindows = new ArrayList<>();
        // Always start with the first time window
        TimeWindow currentTimeWindow = timeWindowsToUse.getFirst();
        // Decide if a time window is mergeable or not
        for(int i = 1; i < timeWindowsToUse.size(); i++) {
            TimeWindow nextTimeWindow = timeWindowsToUse.get(i);
            // If the current time window intersects with the next
            if(currentTimeWindow.intersects(nextTimeWindow)) {
                // A chain of overlapping windows is folded into the one current window before
                // anything is added to the result.
                currentTimeWindow = currentTimeWindow.merge(nextTimeWindow);
            } else {
                // Otherwise, add it to the result list, since it does not need to be merged,
                // and start with a new time window as base
                mergedTimeWindows.add(currentTimeWindow);
                currentTimeWindow = nextTimeWindow;
            }
        }
        // The loop never adds the last current window, so it is added here.
        mergedTimeWindows.add(currentTimeWindow);

        return mergedTimeWindows;
    }

    public static boolean containsDate(List<TimeWindow> timeWindows, LocalDateTime date) {
        // An empty list always gives false.
        return timeWindows.stream().anyMatch(tw -> tw.isWithin(date));
    }

    /**
     * Intersect the second list of time windows successively with every time window of the first list.
     *
     * @param timeWindows1 The first list of time windows.
     * @param timeWindows2 The second list of time windows.
     * @return The parts of the second list that lie within every time window of the first list.
     */
    public static List<TimeWindow> intersectTimeWindows(List<TimeWindow> timeWindows1, List<TimeWindow> timeWindows2) {
        // With an empty first list the second list is returned unchanged. Each step can only drop
        // or clip windows, never add new ones.
        List<TimeWindow> result = timeWindows2;
        for(TimeWindow timeWindow : timeWindows1) {
            result = intersectWithTimeWindow(result, timeWindow);
        }
        return result;
    }

    /**
     * Compute the intersection of a list of time windows with a single time window.
     *
     * @param timeWindows A list of time windows.
     * @param timeWindow A single time window.
     * @return The time windows that intersect with the single time window, clipped to its bounds.
     */
    public static List<TimeWindow> intersectWithTimeWindow(List<TimeWindow> timeWindows, TimeWindow timeWindow) {
        // Each window is clipped to the bounds of timeWindow, e.g. 07:00–09:00 against 08:00–17:00
        // becomes 08:00–09:00. Windows that do not intersect are dropped.
        return timeWindows.stream()
                .filter(timeWindow::intersects)
                .map(tw -> TimeWindow.builder()
                        .startDateTime(tw.getStartDateTime().isBefore(timeWindow.getStartDateTime()) ? timeWindow.getStartDateTime() : tw.getStartDateTime())
                        .endDateTime(tw.getEndDateTime().isAfter(timeWindow.getEndDateTime()) ? timeWindow.getEndDateTime() : tw.getEndDateTime())
                        .build())
                .toList();
    }

    /**
     * Invert the time windows of a list of time windows within the global time window.
     *
     * @param globalTimeWindow The global time window.
     * @param timeWindows The list of time windows to invert.
     * @return The list of inverted time windows.
     */
    public static List<TimeWindow> invertTimeWindows(TimeWindow globalTimeWindow, List<TimeWindow> timeWindows) {
        // Gaps are counted in whole seconds. With a global window of 08:00:00–18:00:00 and one
        // window of 10:00:00–12:00:00, the result is 08:00:00–09:59:59 and 12:00:01–18:00:00.
        ArrayList<TimeWindow> invertedWindows = new ArrayList<>();
        ArrayList<TimeWindow> sortedTimeWindows = new ArrayList<>(timeWindows);
        sortedTimeWindows.sort(Comparator.comparing(TimeWindow::getStartDateTime));

        LocalDateTime currentStart = globalTimeWindow.getStartDateTime();

        for (TimeWindow window : sortedTimeWindows) {
            if (currentStart.isBefore(window.getStartDateTime())) {
                invertedWindows.add(TimeWindow.builder()
                        .startDateTime(currentStart)
                        .endDateTime(window.getStartDateTime().minusSeconds(1))
                        .build());
            }
            // The next gap may start one second after this window ends.
            LocalDateTime afterWindow = window.getEndDateTime().plusSeconds(1);
            currentStart = afterWindow.isAfter(currentStart) ? afterWindow : currentStart;
        }

        // Allowing equality keeps a trailing gap that is a single second long.
        if (currentStart.isBefore(globalTimeWindow.getEndDateTime()) || currentStart.equals(globalTimeWindow.getEndDateTime())) {
            invertedWindows.add(TimeWindow.builder()
                    .startDateTime(currentStart)
                    .endDateTime(globalTimeWindow.getEndDateTime())
                    .build());
        }

        return invertedWindows;
    }

    /**
     * Create a copy of the time windows
     * @param timeWindows the time windows to copy
     * @return a new list with copies of the time windows
     */
    public static List<TimeWindow> copiedTimeWindows(List<TimeWindow> timeWindows) {
        // Each element is rebuilt into a new TimeWindow, and the returned list is unmodifiable.
        return timeWindows.stream().map(tw -> tw.toBuilder().build()).toList();
    }
}
