/*
 * Adds per-column row ranges to the table-properties request and can reduce them to a merged,
 * ordered set. The normalizer copies and sorts the ranges by column id, then rowFrom, then rowTo.
 * It then walks them once, holding a current range and extending it with each following range on
 * the same column that overlaps or touches it. Any other range closes the current one and starts
 * the next.
 */
package com.garlania.service.api.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ApiIndexSelectionRequest extends ApiTablePropertiesRequest {
    public List<ApiIndexColumnSelection> indexSelectionList;

    /**
     * Returns an empty immutable list for null or empty input, and otherwise a new list, leaving
     * indexSelectionList unchanged. Example: column A with ranges 5–8, 1–3 and 4–4 sorts to 1–3,
     * 4–4, 5–8. Here 4 follows 3 and 5 follows 4, so the result is the single range A 1–8.
     */
    public List<ApiIndexColumnSelection> normalizeAndGetIndexSelectionList() {
        if (indexSelectionList == null || indexSelectionList.isEmpty()) {
            return List.of();
        }
        // Use a mutable copy to sort
        List<ApiIndexColumnSelection> sortedSelections = new ArrayList<>(indexSelectionList);
        sortedSelections.sort(Comparator.comparing(ApiIndexColumnSelection::getColumnId)
                .thenComparingInt(ApiIndexColumnSelection::getRowFrom)
                .thenComparingInt(ApiIndexColumnSelection::getRowTo));

        List<ApiIndexColumnSelection> newIndexSelectionList = new ArrayList<>();
        ApiIndexColumnSelection currentIndexColumnSelection = sortedSelections.get(0);

        for (int i = 1; i < sortedSelections.size(); i++) {
            ApiIndexColumnSelection indexColumnSelection = sortedSelections.get(i);
            boolean sameColumn = Objects.equals(indexColumnSelection.columnId, currentIndexColumnSelection.columnId);
            // After sorting, a same-column range never starts before the current one, so comparing
            // its start with the current end is enough to detect overlap.
            boolean rangesOverlap = indexColumnSelection.getRowFrom() <= currentIndexColumnSelection.getRowTo();
            boolean rangesAreAdjacent = indexColumnSelection.getRowFrom() == currentIndexColumnSelection.getRowTo() + 1;

            if (sameColumn && (rangesOverlap || rangesAreAdjacent)) {
                // If they overlap or are adjacent, merge them
                currentIndexColumnSelection = new ApiIndexColumnSelection(
                        currentIndexColumnSelection.columnId,
                        currentIndexColumnSelection.getRowFrom(),
                        Math.max(currentIndexColumnSelection.getRowTo(), indexColumnSelection.getRowTo())
                );
            } else {
                newIndexSelectionList.add(currentIndexColumnSelection);
                currentIndexColumnSelection = indexColumnSelection;
            }
        }
        // Flush the range still being built, because the loop only emits a range when a new one
        // replaces it.
        newIndexSelectionList.add(currentIndexColumnSelection);

        return newIndexSelectionList;
    }
}
