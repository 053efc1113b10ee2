/*
 * Wraps an IPersistable with an object id and an included flag, so a table row can be treated as
 * an IPersistable that reports the wrapped value's id.
 */
package com.garlania.service.services.variation;

import com.garlania.data.IPersistable;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class VariationPersistableTableEntry extends NotPersistable {
    private Long objectId;
    private IPersistable value;
    private Boolean included;

    /**
     * New rows start with included false and a null objectId. The no-args constructor leaves
     * included null as well.
     */
    public VariationPersistableTableEntry(IPersistable value) {
        this.value = value;
        this.included = false;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public IPersistable getValue() {
        return value;
    }

    public void setValue(IPersistable value) {
        this.value = value;
    }

    /**
     * Returns a Boolean rather than a boolean, so callers get null when the no-args constructor
     * was used and setIncluded was never called.
     */
    public Boolean isIncluded() {
        return included;
    }

    public void setIncluded(Boolean included) {
        this.included = included;
    }

    /**
     * Reports the wrapped value's id instead of the inherited -1. Needs value to be set first,
     * otherwise this throws a NullPointerException.
     */
    @Override
    public Long getId() {
        return value.getId();
    }
}
