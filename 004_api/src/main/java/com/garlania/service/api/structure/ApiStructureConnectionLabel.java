/*
 * Directed pairing of two facility labels, a from end and a to end, with Lombok builder,
 * constructors and accessors.
 */
package com.garlania.service.api.structure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ApiStructureConnectionLabel {
    private ApiStructureFacilityLabel from;
    private ApiStructureFacilityLabel to;
}
