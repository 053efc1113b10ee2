/*
 * Attaches an included flag to a SupplierData; both are final and set only in the constructor.
 */
package com.garlania.service.business.generated;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.util.ITableDataSource;

import org.jetbrains.annotations.NotNull;

public class SupplierInclusion implements IModelObject, ITableDataSource {

    @NotNull private final SupplierData supplier;

    private final boolean included;

    public SupplierInclusion(@NotNull SupplierData supplier, boolean included) {
        this.supplier = supplier;
        this.included = included;
    }

    @NotNull
    public SupplierData getSupplier() {
        return supplier;
    }

    public boolean isIncluded() {
        return included;
    }

    /**
     * Answers with the supplier's own id, so the wrapper and its supplier are identified the same
     * way.
     */
    @Override
    public Long getId() {
        return supplier.getId();
    }
}
