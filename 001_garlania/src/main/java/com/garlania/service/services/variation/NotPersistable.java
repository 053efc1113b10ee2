/*
 * Supplies a fixed IPersistable implementation whose getters return constants and whose setters
 * discard their argument. The table entry classes extend it so they can be used wherever an
 * IPersistable is expected.
 */
package com.garlania.service.services.variation;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.scenario.Scenario;

public class NotPersistable implements IPersistable {

    @Override
    public Long getId() {
        // A constant -1 identifier, so every instance reports the same id unless a subclass
        // overrides it.
        return -1L;
    }

    @Override
    public Scenario getScenario() {
        return null;
    }

    @Override
    public String getName() {
        return "stub";
    }

    public void setName(String name) {

    }

    public String getDescription() {
        return "stub";
    }

    public void setDescription(String description) {

    }

    public InclusionType getInclusionType() {
        // Every instance reports the Consider inclusion type, and setInclusionType below cannot
        // change it.
        return InclusionType.Consider;
    }

    public void setInclusionType(InclusionType inclusionType) {

    }
}
