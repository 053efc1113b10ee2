/*
 * Pairs a TimePeriod with an included flag, both immutable once constructed, and exposes the
 * period's id as its own.
 */
package com.garlania.service.business.generated;

import com.garlania.data.IModelObject;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.util.ITableDataSource;

import org.jetbrains.annotations.NotNull;

public class TimePeriodInclusion implements IModelObject, ITableDataSource {

    @NotNull private final TimePeriod timePeriod;

    private final boolean included;

    public TimePeriodInclusion(@NotNull TimePeriod timePeriod, boolean included) {
        this.timePeriod = timePeriod;
        this.included = included;
    }

    @NotNull
    public TimePeriod getTimePeriod() {
        return timePeriod;
    }

    public boolean isIncluded() {
        return included;
    }

    /**
     * Delegation means the id stays that of the period regardless of the flag's value.
     */
    @Override
    public Long getId() {
        return timePeriod.getId();
    }
}
