/*
 * Holds a grouping template together with its grouped table rows, so a later request can check
 * whether its template matches and then page through the stored rows. The constructor copies the
 * given row list, so later changes to the caller's list do not reach the cache.
 */
package com.garlania.service.api.charts.grouping;

import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.util.Pair;
import com.garlania.service.api.charts.ApiTableChartData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class GroupedTableCache implements Serializable {
    @Getter
    @Setter
    private GroupingTemplate template;
    @Getter
    @Setter
    private List<ApiTableChartData.Row> rows;

    public GroupedTableCache(GroupingTemplate template, List<ApiTableChartData.Row> rows) {
        this.template = template;
        this.rows = new ArrayList<>(rows);
    }

    /**
     * Returns false when either template is null, so a cache built without a template never
     * matches any request.
     */
    public boolean checkGroupingTemplate(GroupingTemplate newTemplate) {
        if (this.template != null && newTemplate != null) {
            return this.template.checkEqual(newTemplate);
        } else {
            return false;
        }
    }

    /**
     * Pages from offset skip and also returns the full row count; when fewer than take plus skip
     * rows exist, the slice stops at the list end. For example, 25 rows with take 10 and skip 20
     * gives rows 20 to 24 and a total of 25. skip must not exceed the row count, or subList
     * throws; the slice is a view of the cached list.
     */
    public Pair<List<ApiTableChartData.Row>, Integer> getRows(int take, int skip) {
        List<ApiTableChartData.Row> resultRows = this.rows.size() >= take + skip ? this.rows.subList(skip, take + skip) : this.rows.subList(skip, this.rows.size());
        return Pair.of(resultRows, this.rows.size());
    }
}
