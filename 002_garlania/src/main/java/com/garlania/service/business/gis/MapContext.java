/*
 * Mutable holder for a map view's scenario, result, milk-run selection and mode, which also
 * derives a string key for that view.
 */
package com.garlania.service.business.gis;

import com.garlania.service.api.map.MapMode;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Builder
@Data
@Getter
@Setter
public class MapContext {
    Long scenarioId;
    Long rcId;
    Integer resultIndex;
    String selectedMilkRunHash;
    MapMode mapMode;

    /**
     * Uses scenarioId alone when rcId is null; otherwise, e.g. rcId 7, resultIndex 2, no hash,
     * mode ordinal 1 gives "7_2_1".
     */
    public String getKey() {
        return Optional.ofNullable(rcId)
                .map(r -> r + "_" + resultIndex + (null != selectedMilkRunHash ? "_" + selectedMilkRunHash : "") + "_" + mapMode.ordinal())
                .orElseGet(() -> Long.toString(scenarioId));
    }
}
