/*
 * Holds one link between two facilities, with optional product, period and vehicle type and a
 * straight flag, and decides whether it passes a map filter request. Lombok generates the
 * accessors and builder. The endpoint locations are read through from the facilities.
 * matchesFilterRequest ANDs four independent checks, and in each one an empty name list in the
 * request or a null attribute on the link lets the check pass.
 */
package com.garlania.service.business.gis.connections;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.service.api.map.ApiFilterRequest;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;

@Data
@Builder
public class BasicConnection implements Connection {

    private IFacilityData from;
    private IFacilityData to;
    private Product product;
    private TimePeriod period;
    private VehicleType vehicleType;
    /**
     * Exposed as isStraight for the Connection interface; ConnectionManager.buildRoutes skips
     * links with this flag set, so they never request a route.
     */
    @Getter private boolean straight;

    @Override
    public Location getFromLocation() {
        // A missing facility gives a null location instead of throwing.
        return from == null ? null : from.getLocation();
    }

    @Override
    public Location getToLocation() {
        return to == null ? null : to.getLocation();
    }

    /// Both `from` and `to` must match, if either field is null, the filter wont affect the connections
    @Override
    public boolean matchesFilterRequest(ApiFilterRequest filterRequest) {
        if (filterRequest == null) {
            return true;
        }

        // The && chain stops at the first failing check, but the checks do not depend on each
        // other, so their order changes only which ones run, not the result.
        return matchesFacilities(filterRequest)
                && matchesVehicleType(filterRequest)
                && matchesPeriod(filterRequest)
                && matchesProduct(filterRequest);
    }

    private boolean matchesFacilities(ApiFilterRequest filterRequest) {
        if (from == null || to == null) {
            return true;
        }

        // The request's name lists must be non-null. Example: from is a DC named A and to is a
        // CUSTOMER named B, with siteNames [A] and customerNames empty; from matches by name, to
        // matches because its list is empty, so the result is true.
        boolean fromMatches = switch (from.getFacilityType()) {
            case DC, FACTORY -> filterRequest.getSiteNames().isEmpty() || filterRequest.getSiteNames().contains(from.getName());
            case CUSTOMER -> filterRequest.getCustomerNames().isEmpty() || filterRequest.getCustomerNames().contains(from.getName());
            case SUPPLIER -> filterRequest.getSupplierNames().isEmpty() || filterRequest.getSupplierNames().contains(from.getName());
            // Facility types other than DC, FACTORY, CUSTOMER and SUPPLIER are never filtered out.
            default -> true;
        };

        if (!fromMatches) {
            return false;
        }

        return switch (to.getFacilityType()) {
            case DC, FACTORY -> filterRequest.getSiteNames().isEmpty() || filterRequest.getSiteNames().contains(to.getName());
            case CUSTOMER -> filterRequest.getCustomerNames().isEmpty() || filterRequest.getCustomerNames().contains(to.getName());
            case SUPPLIER -> filterRequest.getSupplierNames().isEmpty() || filterRequest.getSupplierNames().contains(to.getName());
            default -> true;
        };
    }

    private boolean matchesVehicleType(ApiFilterRequest filterRequest) {
        // A link with no vehicle type passes even when the request names vehicle types; period and
        // product below follow the same rule.
        return filterRequest.getVehicleTypeNames().isEmpty()
                || vehicleType == null
                || filterRequest.getVehicleTypeNames().contains(vehicleType.getName());
    }

    private boolean matchesPeriod(ApiFilterRequest filterRequest) {
        return filterRequest.getPeriodNames().isEmpty()
                || period == null
                || filterRequest.getPeriodNames().contains(period.getName());
    }

    private boolean matchesProduct(ApiFilterRequest filterRequest) {
        return filterRequest.getProductNames().isEmpty()
                || product == null
                || filterRequest.getProductNames().contains(product.getName());
    }
}
