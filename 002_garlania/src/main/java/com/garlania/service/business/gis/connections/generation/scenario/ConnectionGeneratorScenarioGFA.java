/*
 * Builds straight connections for a GFA scenario from its sourcing records. Each usable record's
 * source is paired with every usable destination, product and time period of that record, and a
 * combination is kept only when the destination check passes. Customer destinations need demand in
 * the cache, while other destinations always pass because the source check here returns true. No
 * paths or vehicle types are involved, so no route provider is needed.
 */
package com.garlania.service.business.gis.connections.generation.scenario;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.gis.connections.BasicConnection;
import com.garlania.service.business.gis.connections.Connection;
import com.garlania.service.business.gis.connections.generation.IConnectionGenerator;
import com.garlania.service.domain.util.cacher.Cacher;
import com.garlania.service.exception.ManagerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ConnectionGeneratorScenarioGFA extends AConnectionGeneratorScenario {

    private final List<SourcingDataGFA> sourcingDataList;

    public ConnectionGeneratorScenarioGFA(Scenario scenario) {
        // The route provider is null because this generator never looks up paths.
        super(scenario, null);
        // Rejects any scenario whose type is not GFA before its sourcing data is read.
        if (scenario.getType() != ScenarioType.GFA)
            throw ManagerException.invalidPropertyValue(Messages.ConnectionGeneratorScenarioNO_Scenario_type, scenario.getType());
        sourcingDataList = scenario.getPersistables(true, SourcingDataGFA.class);
    }

    @Override
    public List<Connection> getConnections(BooleanSupplier terminateCondition,
                                           IConnectionGenerator.GenerationCallBack callBack) {
        // Checked before any work so that a run already cancelled returns an empty list at once.
        if (terminateCondition.getAsBoolean())
            return Collections.emptyList();
        // Time of the last progress callback; it starts at now, so the first callback comes only
        // after two seconds of work.
        long lastLog = System.currentTimeMillis();
        ArrayList<Connection> connections = new ArrayList<>();
        for (SourcingDataGFA sourcing : sourcingDataList) {
            if (sourcing.isExcluded())
                continue;
            ISourceData source = sourcing.getSource();
            // A record whose source is missing, excluded or has no location yields no connections
            // at all.
            if (source == null || source.isExcluded() || source.getLocation() == null)
                continue;
            List<IDestinationData> destinations = sourcing.getFlatDestination().stream()
                    .filter(d -> d != null && !d.isExcluded() && d.getLocation() != null)
                    .toList();
            // A record with no product set or no period set is skipped whole instead of failing.
            if (sourcing.getProduct() == null) continue;
            List<Product> products = sourcing.getProduct().list().stream()
                    .filter(p -> p != null && !p.isExcluded())
                    .toList();
            if (sourcing.getTimePeriod() == null) continue;
            List<TimePeriod> periods = sourcing.getTimePeriod().list().stream()
                    .filter(p -> p != null && !p.isExcluded())
                    .toList();


            for (IDestinationData destination : destinations) {
                for (Product product : products) {
                    for (TimePeriod period : periods) {
                        // Cancellation is checked for each combination; on cancel the connections
                        // gathered so far are dropped and an empty list is returned.
                        if (terminateCondition.getAsBoolean())
                            return Collections.emptyList();
                        long now = System.currentTimeMillis();
                        // Throttles progress reports to at most one per 2000 ms: with lastLog at
                        // 1000, a check at 2500 does nothing, one at 3000 fires and sets lastLog
                        // to 3000.
                        if (callBack != null && now - lastLog >= 2000) {
                            callBack.execute();
                            lastLog = now;
                        }

                        if (!checkDestination(destination, product, period))
                            continue;

                        // Connections are marked straight and carry no vehicle type.
                        connections.add(BasicConnection.builder()
                                .from(source)
                                .to(destination)
                                .product(product)
                                .period(period)
                                .straight(true)
                                .build());
                    }
                }
            }
        }
        return connections;
    }

    /**
     * Always true, so any non-customer destination is accepted for every product and period.
     */
    private boolean checkSource(Product product, TimePeriod period, ISourceData source) {
        return true; // GFA does not check the source
    }

    /**
     * Customers must have demand for the product in the period; any other destination is cast to
     * ISourceData, so it must implement that type for the cast to succeed.
     */
    private boolean checkDestination(IDestinationData destination, Product product, TimePeriod period) {
        return destination instanceof CustomerData
                ? Cacher.demandExists(scenario,
                (CustomerData) destination, product, period)
                : checkSource(product, period, (ISourceData) destination);
    }

}
