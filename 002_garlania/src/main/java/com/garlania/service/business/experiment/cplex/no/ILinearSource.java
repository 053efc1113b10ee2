/*
 * Declares what a source node in the linear model offers: its source data, a lookup of outgoing
 * flows to a destination for one product, registration of new outgoing flows, a product filter,
 * and its contribution to the objective.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;

import ilog.concert.IloException;

import java.util.Map;

public interface ILinearSource

{

    public ISourceData getSourceData();

    /**
     * The result is keyed by vehicle type. MultipleFlowsConstraint.init treats a null result as
     * having no flows to that destination.
     */
    public Map<VehicleType, SourceDestinationProductFlowVT> getOutFlow(IDestinationData dest, Product product);

    public void addOutFlow(SourceDestinationProductFlowVT flow, CPLEXProblem prob) throws IloException;

    /** Instantly during storing i.e. before calling addToObj */

    public boolean allowed(Product p);

    public void addToObj(final CPLEXProblem prob)

	    throws IloException;

}
