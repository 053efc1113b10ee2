/*
 * Links external table data to a scenario and unlinks it again, with each operation running in a
 * transaction.
 */
package com.garlania.service.business;

import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.scenario.Scenario;

import jakarta.transaction.Transactional;

import org.springframework.stereotype.Component;

@Component
public class ExternalTableManager extends AbstractManager {

    @Transactional
    public void add(Scenario scenario, ExternalTableData tableData) {

        // Sets the data's scenario reference before adding it to the scenario's collection, so the
        // link is recorded in both directions.
        tableData.setScenario(scenario);

        scenario.getExternalTables().add(tableData);
    }

    @Transactional
    public void remove(Scenario scenario, ExternalTableData data) {
        // Removes the entry from the collection only; the data's own scenario reference is left
        // unchanged.
        scenario.getExternalTables().remove(data);
    }

}
