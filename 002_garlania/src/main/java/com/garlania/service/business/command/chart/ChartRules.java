/*
 * Static checks for chart placement on a dashboard grid that is LAYOUT_WIDTH columns wide and has
 * no lower bound on rows. A LayoutData gives a start column and row and a width and height in
 * cells. crossesBorder tests the left, right and top edges, and hasCollisions tests overlap using
 * inclusive column and row intervals. detailKeysIntersection returns the statistics keys that
 * every given statistic shares.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class ChartRules {
    /**
     * The number of grid columns; a chart must end at or before this column boundary.
     */
    public static final int LAYOUT_WIDTH = 6;

    /**
     * An empty collection gives an empty set, and a single statistic gives its own keys. Set.of
     * throws if a statistic reports a null or repeated key.
     */
    static Set<StatisticsKey> detailKeysIntersection(Collection<IStatistics> statistics) {
        return statistics.stream()
                .map(s -> Set.of(s.getStatisticsKeys()))
                .reduce(Sets::intersection)
                .orElse(Collections.emptySet()
        );
    }

    /**
     * The right edge is exclusive: start 3 with width 3 reaches 6 and passes, while width 4
     * reaches 7 and fails. Rows are checked only against going below zero.
     */
    static boolean crossesBorder(LayoutData rectangle, int width) {
        if (rectangle.getStartCol() + rectangle.getWidth() > width) {
            return true;
        }
        if (rectangle.getStartCol() < 0) {
            return true;
        }
        return rectangle.getStartRow() < 0;
    }

    /**
     * Returns true if at least one pair of the provided rectangles intersects
     */
    static boolean hasCollisions(Collection<LayoutData> rectangles, int width) {
        if (width < 1) {
            throw new IllegalArgumentException("Scroll width must be positive");
        }

        // Each rectangle is compared only with those after it, so each pair is tested once; for
        // three rectangles that is (0,1), (0,2) and (1,2).
        final List<LayoutData> rectangleList = new ArrayList<>(rectangles);
        for (int i = 0; i < rectangleList.size(); i++) {
            if (hasCollisions(rectangleList.get(i), rectangleList.subList(i + 1, rectangleList.size()), width)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the provided rectangle intersects with any of the other provided rectangles
     */
    static boolean hasCollisions(LayoutData rectangle, Collection<LayoutData> rectangles, int width) {
        if (width < 1) {
            throw new IllegalArgumentException("Scroll width must be positive");
        }
        // A rectangle equal to one in the collection counts as a collision, so the collection must
        // not contain the rectangle itself.
        for (LayoutData layoutData : rectangles) {
            if (intersects(layoutData, rectangle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean intersects(LayoutData rect1, LayoutData rect2) {
        // Ends are inclusive, start + size - 1: column 0 with width 2 covers 0..1, so a rectangle
        // at column 2 does not touch it. Both axes must overlap.
        return intersects(
                rect1.getStartCol(), rect1.getStartCol() + rect1.getWidth() - 1,
                rect2.getStartCol(), rect2.getStartCol() + rect2.getWidth() - 1
        ) && intersects(
                rect1.getStartRow(), rect1.getStartRow() + rect1.getHeight() - 1,
                rect2.getStartRow(), rect2.getStartRow() + rect2.getHeight() - 1
        );
    }

    /**
     * Returns true if the provided intervals [start1, end1] and [start2, end2] overlap
     */
    private static boolean intersects(int start1, int end1,  int start2, int end2) {
        // The clauses test whether either end of one interval lies inside the other. [0,1] and
        // [1,3] overlap at 1, while [0,1] and [2,3] do not.
        return start2 <= start1 && start1 <= end2 ||
                start2 <= end1 && end1 <= end2 ||
                start1 <= start2 && start2 <= end1 ||
                start1 <= end2 && end2 <= end1;
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private ChartRules() {

    }
}
