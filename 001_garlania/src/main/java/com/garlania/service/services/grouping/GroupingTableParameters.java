/*
 * Holds the collapse settings for a grouped table and turns them into a list of technical row ids
 * to collapse. computeCollapsedRows adds the id of every group in the given subtrees, and
 * computeCollapsedRowsInSubgroup applies per-group settings from collapseAllInSubgroup, adding or
 * removing ids. The ids are the same technical row ids that GroupedTable.appendToRowsList looks
 * up.
 */
package com.garlania.service.services.grouping;

import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.table.ApiTableProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Grouped Table Parameters
 */
@Getter
@Setter
public class GroupingTableParameters {
    private Boolean collapseAll;

    /**
     * Keyed by technical row id: true collapses that group, while false expands it together with
     * every group below it.
     */
    private Map<String, Boolean> collapseAllInSubgroup;

    /**
     * A list, so an id added twice stays listed after one removal, since remove drops only the
     * first occurrence.
     */
    private final List<String> collapsedRows;

    private final ApiTableProperties properties;

    /**
     * Constructor
     */
    public GroupingTableParameters() {
        collapseAll = false;
        collapseAllInSubgroup = new HashMap<>();
        collapsedRows = new ArrayList<>();
        properties = new ApiTableProperties();
    }

    /**
     * Walks each subtree depth-first, parents before children, skipping empty ids.
     */
    public void computeCollapsedRows(final List<GroupedTable> subTables) {
        if(!subTables.isEmpty()) {
            for (GroupedTable subTable : subTables) {
                String techRowId = subTable.getTechRow().id;
                if(!StringUtilities.isEmpty(techRowId)) {
                    collapsedRows.add(techRowId);
                }
                if(subTable.getSubGroupsAsList() != null && !subTable.getSubGroupsAsList().isEmpty()) {
                    computeCollapsedRows(subTable.getSubGroupsAsList());
                }
            }
        }
    }

    public void computeCollapsedRowsInSubgroup(final List<GroupedTable> subTables) {
        // Entries are matched only against the groups of this level, and the loop at the end then
        // descends, so deeper groups are matched after their ancestors. A deeper entry set to true
        // therefore collapses its group again even after an ancestor's false entry expanded it.
        for (String subgroupId : collapseAllInSubgroup.keySet()) {
            if(!subTables.isEmpty()) {
                for (GroupedTable subTable : subTables) {
                    String techRowId = subTable.getTechRow().id;
                    if(!StringUtilities.isEmpty(techRowId) && techRowId.equals(subgroupId)) {
                        if(Boolean.TRUE.equals(collapseAllInSubgroup.get(subgroupId))) {
                            collapsedRows.add(techRowId);
                        } else {
                            collapsedRows.remove(techRowId);
                            if(subTable.getSubGroupsAsList() != null && !subTable.getSubGroupsAsList().isEmpty()) {
                                computeCollapsedRowsInSubTable(subTable.getSubGroupsAsList());
                            }
                        }
                    }
                }
            }
        }
        for (GroupedTable subTable : subTables) {
            if(subTable.getSubGroupsAsList() != null && !subTable.getSubGroupsAsList().isEmpty()) {
                computeCollapsedRowsInSubgroup(subTable.getSubGroupsAsList());
            }
        }
    }

    /**
     * Removes the ids of every group below an expanded one, so its whole subtree opens.
     */
    private void computeCollapsedRowsInSubTable(final List<GroupedTable> subTables) {
        for (GroupedTable subTable : subTables) {
            String techRowId = subTable.getTechRow().id;
            if(!StringUtilities.isEmpty(techRowId)) {
                collapsedRows.remove(techRowId);
            }
            if(subTable.getSubGroupsAsList() != null && !subTable.getSubGroupsAsList().isEmpty()) {
                computeCollapsedRowsInSubTable(subTable.getSubGroupsAsList());
            }
        }
    }
}
