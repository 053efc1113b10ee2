/*
 * Lombok data holder for a list of objects of any type, plus rcId and scenarioId.
 */
package com.garlania.service.business.table_info;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class UpdateInputData {
    private List<?> objects;
    private Long rcId;
    private Long scenarioId;
}
