/*
 * Pairs one CustomerData with a boolean included flag; both are fixed at construction and exposed
 * through getters.
 */
package com.garlania.service.business.generated;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.util.ITableDataSource;

import org.jetbrains.annotations.NotNull;

public class CustomerInclusion implements IModelObject, ITableDataSource {
    @NotNull private final CustomerData customerData;
    private final boolean included;

    public CustomerInclusion(@NotNull CustomerData customerData, boolean included) {
        this.customerData = customerData;
        this.included = included;
    }

    @NotNull
    public CustomerData getCustomerData() {
        return customerData;
    }

    public boolean isIncluded() {
        return included;
    }

    /**
     * The wrapper reports the wrapped customer's id as its own, so the id is the same whether or
     * not the customer is included.
     */
    @Override
    public Long getId() {
        return customerData.getId();
    }
}
