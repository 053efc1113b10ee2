/*
 * A DC is a Facility that holds the products it stocks and ships, the product and destination
 * pairs it sources, and lookup maps in both directions between products and destinations. It also
 * holds vehicle counts by type and its gates. Lombok's toBuilder lets a modified copy be built
 * from an existing instance.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder(toBuilder = true)
public class DC extends Facility {
    private Set<Product> inventoryProducts;

    private Set<Product> shippingProducts;

    private Set<ProductAndDestination> sourcingProductsAndDestinations;

    /**
     * Each of these two maps is the inverse of the other, so code that edits one must edit both to
     * keep them consistent.
     */
    private Map<Product, Set<IDestinationData>> productToDestinations;

    private Map<IDestinationData, Set<Product>> destinationToProducts;

    private Map<VehicleType, Integer> vehicleTypeToAmount;

    private List<Gate> gates;
}
