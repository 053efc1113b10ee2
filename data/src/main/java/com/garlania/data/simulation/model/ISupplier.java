package com.garlania.data.simulation.model;

import com.garlania.data.basic.facility.SupplierData;

/** A supplier of the simulation model; custom supplier types implement it. */
public interface ISupplier extends ISourceSim<SupplierData> {
}
