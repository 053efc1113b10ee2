/*
 * Keeps a non-null Product and an included flag side by side, reporting the product's id as the
 * wrapper's id.
 */
package com.garlania.service.business.generated;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.product.Product;
import com.garlania.data.util.ITableDataSource;

import org.jetbrains.annotations.NotNull;

public class ProductInclusion implements IModelObject, ITableDataSource {
    @NotNull private final Product product;

    private final boolean included;

    public ProductInclusion(@NotNull Product product, boolean included) {
        this.product = product;
        this.included = included;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    public boolean isIncluded() {
        return included;
    }


    /**
     * Delegates to the product; the included flag does not affect the returned id.
     */
    @Override
    public Long getId() {
        return product.getId();
    }

}
