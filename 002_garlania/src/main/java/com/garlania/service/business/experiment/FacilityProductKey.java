/*
 * Composite map key made of a facility, a product and a time period, used to index per-facility
 * quantities such as demand or sourcing. Equality and hashing cover all three fields and accept
 * nulls. The natural ordering compares facility, then product, then period.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.no.period.ATimePeriod;

import java.text.MessageFormat;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Key class - product and period at the facility. Natural ordering:<br>
 * facility, product, period
 * @param <T>
 */
public class FacilityProductKey<T extends IFacilityData>
        implements Comparable<FacilityProductKey> {
    /**
     * The fields are final, so a key's hash stays stable while it sits in a hash map, as long as
     * the referenced objects' own hashes do not change.
     */
    private final T facility;
    private final AProduct product;
    private final ATimePeriod period;

    public FacilityProductKey(T facility, AProduct product, ATimePeriod period) {
        this.facility = facility;
        this.product = product;
        this.period = period;
    }

    public T getFacility() {
        return facility;
    }

    public AProduct getProduct() {
        return product;
    }

    public ATimePeriod getPeriod() {
        return period;
    }

    @Override
    public int hashCode() {
        // Folds in product, facility and period in that order, and a null field adds 0, so a key
        // with three nulls hashes to 239^3 = 13651919.
        final int prime = 239;
        int result = 1;
        result = prime * result + ((product == null) ? 0 : product.hashCode());
        result = prime * result + ((facility == null) ? 0 : facility.hashCode());
        result = prime * result + ((period == null) ? 0 : period.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain key
        // with the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FacilityProductKey other = (FacilityProductKey)obj;
        if (product == null) {
            if (other.product != null) {
                return false;
            }
        } else if (!product.equals(other.product)) {
            return false;
        }
        if (facility == null) {
            if (other.facility != null) {
                return false;
            }
        } else if (!facility.equals(other.facility)) {
            return false;
        }
        if (period == null) {
            return other.period == null;
        } else return period.equals(other.period);
    }

    @Override
    public String toString() {
        return MessageFormat.format("FPK [facility={0}, product={1}, period={2}]",
                                    new Object[] { facility, product, period });
    }


    @Override
    public int compareTo(@NotNull FacilityProductKey o) {
        // Comparator.comparing treats each extracted field as Comparable, so the fields must be
        // non-null and comparable, or a NullPointerException or ClassCastException is thrown.
        Comparator<FacilityProductKey> c = Comparator.comparing(FacilityProductKey::getFacility);
        Comparator<FacilityProductKey> c1 = c.thenComparing(FacilityProductKey::getProduct)
                                             .thenComparing(FacilityProductKey::getPeriod);
        return c1.compare(this, o);
    }
}
