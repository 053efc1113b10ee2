/*
 * Holds one order as a routing node: what product goes to which destination, how much, when, its
 * status and messages, and the path information sets leading from and to it. getHash reduces the
 * order to a string identity built from its demand, index, product, destination, quantity and
 * time. Lombok generates the accessors, equality and a builder that can copy an existing order
 * through toBuilder. getLocation tolerates a missing destination, but getName and getDescription
 * require one.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.service.business.milk_runs.util.HashUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Lombok equality here compares every field declared in this class, including parentOrder and both
 * PathInfo sets, but not fields inherited from Node.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@SuperBuilder(toBuilder = true)
public class Order extends Node implements HashId {
    private Product product;
    private IDestinationData facilityData;
    private Double quantity;
    private Double quantityInProductUnit;
    private LocalDateTime dateTime;
    private Status status;
    private Double splitSize;
    private String statusMessage;
    private String messageDescription;
    private DemandData demand;
    private List<Gate> gates;
    private Order parentOrder;
    private int index;
    private double totalPrice;
    private boolean overlapsScenarioPeriodEndTime;
    private Set<PathInfo> pathInfosFrom;
    private Set<PathInfo> pathInfosTo;

    @Override
    public String getHash() {
        // Each absent part (demand, product, facility, quantity, time) becomes an empty string
        // before hashing; index is always present because it is a primitive.
        return HashUtils.getHashInternal(
            Optional.ofNullable(this.demand).map(d -> String.valueOf(d.getId())).orElse(""),
            String.valueOf(this.index),
            Optional.ofNullable(this.product).map(p -> String.format("%d", p.getId())).orElse(""),
            Optional.ofNullable(this.facilityData).map(f -> String.format("%d", f.getId())).orElse(""),
            Optional.ofNullable(this.quantity).map(Objects::toString).orElse(""),
            Optional.ofNullable(this.dateTime).map(Objects::toString).orElse("")
        );
    }

    @Override
    public Location getLocation() {
        // Returns null when no destination is set, rather than failing.
        return Optional.ofNullable(this.facilityData).map(IFacilityData::getLocation).orElse(null);
    }

    @Override
    public String getName() {
        // Unlike getLocation, this dereferences facilityData directly, so the destination must be
        // set.
        return this.facilityData.getName();
    }

    @Override
    public IDestinationData getFacilityData() {
        return facilityData;
    }

    public String getDescription() {
        // Needs facilityData, product and the product's unit to be set; quantity prints with two
        // decimals and the time uses LocalDateTime's default text form.
        return String.format("%s (%s/%.2f %s/%s)",
            this.facilityData.getName(), this.product.getName(), this.quantity, this.product.getUnit().getName(), this.dateTime);
    }

    // Quantity scaled by 10^volumePrecision and truncated to a long; 0 when no quantity is set
    public long getLongQuantity(int volumePrecision) {
        // For example, quantity 1.237 with precision 2 scales to about 123.7, and longValue drops
        // the fraction, giving 123.
        return Optional.ofNullable(getQuantity())
            .map(q -> q * Math.pow(10, volumePrecision))
            .orElse(0.0)
            .longValue();
    }
}
