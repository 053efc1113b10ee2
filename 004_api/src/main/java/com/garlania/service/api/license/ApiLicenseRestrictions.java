/*
 * Mutable holder of seven limits on entity counts, filled through the Lombok builder, setters or
 * public fields; each boxed Integer may be left null.
 */
package com.garlania.service.api.license;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class ApiLicenseRestrictions {

    public Integer maxDcs;

    public Integer maxFactories;

    public Integer maxCustomers;

    public Integer maxLocations;

    public Integer maxProducts;

    public Integer maxSuppliers;

    public Integer maxReplications;
}
