/*
 * Record pairing a product with a destination; its equality and hash code derive from both
 * components.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.product.Product;

public record ProductAndDestination(
    Product product,
    IDestinationData destination
) {
}
