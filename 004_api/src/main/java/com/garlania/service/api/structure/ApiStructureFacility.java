/*
 * Lombok data object for one structure facility: id, type text, icon id, name and its
 * source-status parameters.
 */
package com.garlania.service.api.structure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiStructureFacility {
    private Long id;
    private String type;
    private Long iconId;
    private String name;
    private FacilitySourceParams facilitySourceParams;

}
