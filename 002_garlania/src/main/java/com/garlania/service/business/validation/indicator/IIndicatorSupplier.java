/*
 * Produces one indicator for a given validation status.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.service.business.validation.Status;

public interface IIndicatorSupplier {
    IIndicator<?> get(Status status);
}
