/*
 * Pairs an IPersistable source with min, max and step values, so a table row can be treated as an
 * IPersistable that reports its source's id. The inherited name, description and inclusion type
 * stay fixed.
 */
package com.garlania.service.services.variation;

import com.garlania.data.IPersistable;

public class VariationSourcingSplitTableEntry extends NotPersistable {
    /**
     * Separate from the id reported by getId, which always comes from the source.
     */
    private Long objectId;
    private IPersistable source;
    private Double min;
    private Double max;
    private Double step;

    public VariationSourcingSplitTableEntry(IPersistable source, Double min, Double max, Double step) {
        this.source = source;
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /**
     * Leaves min, max and step null until their setters are called.
     */
    public VariationSourcingSplitTableEntry(IPersistable source) {
        this.source = source;
    }

    public VariationSourcingSplitTableEntry() {
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    /**
     * Delegates to the source instead of returning the inherited -1. This fails with a
     * NullPointerException when the no-args constructor was used and no source was set.
     */
    @Override
    public Long getId() {
        return source.getId();
    }

    public IPersistable getSource() {
        return source;
    }

    public void setSource(IPersistable source) {
        this.source = source;
    }

    /**
     * The bounds and step are stored exactly as given; nothing here checks that min does not
     * exceed max or that step is positive.
     */
    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getStep() {
        return step;
    }

    public void setStep(Double step) {
        this.step = step;
    }
}
