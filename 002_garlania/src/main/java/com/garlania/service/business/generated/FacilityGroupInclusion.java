/*
 * Holds a FacilityGroup together with an included flag, both final, and answers the interfaces' id
 * query from the group.
 */
package com.garlania.service.business.generated;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.util.ITableDataSource;

import org.jetbrains.annotations.NotNull;

public class FacilityGroupInclusion implements IModelObject, ITableDataSource {
    @NotNull
    private final FacilityGroup facilityGroup;

    private final boolean included;

    public FacilityGroupInclusion(@NotNull FacilityGroup facilityGroup, boolean included) {
        this.facilityGroup = facilityGroup;
        this.included = included;
    }

    @NotNull
    public FacilityGroup getFacilityGroup() {
        return facilityGroup;
    }

    public boolean isIncluded() {
        return included;
    }


    /**
     * Delegates to the group, so two wrappers around the same group share an id even if their
     * flags differ.
     */
    @Override
    public Long getId() {
        return facilityGroup.getId();
    }
}
