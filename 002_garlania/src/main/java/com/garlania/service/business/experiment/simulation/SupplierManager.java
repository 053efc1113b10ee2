/*
 * Gives each registered supplier agent its opening state and applies the scenario's open/close
 * changes to it as periods start. register gathers the non-excluded change states that apply to
 * each supplier's data. init sets the initial Open or Closed state, then initializes the agent
 * with the scenario and the source and destination maps. periodStart applies and removes the
 * changes due in the given period.
 */
package com.garlania.service.business.experiment.simulation;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.simulation.model.SiteState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupplierManager extends AbstractManager<ISupplier> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SupplierManager.class);

    /**
     * Pending state changes per supplier. Applied changes are removed, so each takes effect once.
     */
    private final Map<ISupplier,List<SiteChangeState>> statesByObjects=new LinkedHashMap<>();

    public SupplierManager(ALXManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        for(ISupplier supplier:objects) {
            supplier.setState(supplier.getData().isInitiallyOpened()?SiteState.Open:SiteState.Closed);
            supplier.init(supplier.getData(),getScenario(),manager.getSourcesMap(),manager.getDestinationMap());
        }
    }

    @Override
    public void register(ISupplier object) {
        super.register(object);
        //changes in agents
        {
            List<SiteChangeState> allStates=new ArrayList<>();
            statesByObjects.put(object, allStates);
            for(SiteChangeState changeState:manager.getScenario().getPersistables(true, SiteChangeState.class).filterExcluded()) {
                if(changeState.isAppliable(object.getData()))
                    allStates.add(changeState);
            }
        }
    }


    @Override
    protected void update(ISupplier object) {
    }

    //Period start agents
    public void periodStart(TimePeriod period) {
        for(ISupplier supplier:objects) {
            // Changes whose period contains the starting period are due now.
            List<SiteChangeState> newStates=statesByObjects.get(supplier).stream().filter(changeState->changeState.getPeriod().contains(period)).toList();

            if(newStates.size()==0)
                continue;

            if(newStates.size()>1)
                LOGGER.debug("More than one state change found for supplier {} for period {}",supplier.getData().getName(),period.getName());

            // With several due changes, the first in scenario order decides the state; the rest
            // are only logged.
            supplier.setState(newStates.get(0).isOpen()?SiteState.Open:SiteState.Closed);

            // All due changes are removed, including the ones overridden above.
            statesByObjects.get(supplier).removeAll(newStates);
        }
    }


}
