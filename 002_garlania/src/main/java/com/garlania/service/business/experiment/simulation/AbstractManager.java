/*
 * Keeps a registry of simulation objects of one kind, each paired with the facility it sits under,
 * and drives per-object refreshes for subclasses. Subclasses supply init and the per-object
 * update. The no-argument update visits registered objects in registration order. The shared
 * helpers forward the scenario, model time and date from the ALXManager.
 */
package com.garlania.service.business.experiment.simulation;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.IFacility;
import com.anylogic.engine.Agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractManager<O> {
    protected final ALXManager manager;

    protected final List<O> objects;

    /**
     * Maps each object to the nearest IFacility among itself and its owner chain; an object with
     * no such ancestor gets no entry, so lookups for it return null.
     */
    protected final Map<O, IFacility> owners;

    public AbstractManager(ALXManager manager) {
        super();

        this.manager = manager;
        this.objects = new ArrayList<>();
        this.owners = new LinkedHashMap<>();
    }

    public void register(O object) {
        objects.add(object);

        //need to find owner site
        Agent owner;
        // Starts at the object itself and climbs getOwner until an IFacility or null is reached.
        // The cast means every registered object must be an Agent. Registering the same object
        // twice adds it to the list twice.
        for (owner = (Agent) object; owner != null && !(owner instanceof IFacility); owner = owner.getOwner());
        if (owner != null) owners.put(object, (IFacility) owner);
    }

    protected abstract void init();

    protected abstract void update(O object);

    public void update() {
        objects.forEach(this::update);
    }


    /*****************************************************************************************
     * 							 COMMON METHODS
     ******************************************************************************************/
    protected Scenario getScenario() {
        return manager.getScenario();
    }

    protected double time() {
        return manager.time();
    }

    protected Date date() {
        return manager.date();
    }

}
