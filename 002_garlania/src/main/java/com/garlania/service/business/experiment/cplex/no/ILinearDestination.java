package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.product.Product;

import ilog.concert.IloException;

/**
 * A node that receives flows. addInFlow runs for each source flow; addToObj runs after all of
 * them.
 */
public interface ILinearDestination

{

    /**

     * Initialize based on initialized source. Create flows between source

     * and destination for allowed products.

     */

    public void addInFlow(SourceDestinationProductFlowVT flow);

    /** Instantly during storing i.e. before calling addToObj */

    public boolean allowed(Product p);

    public void addToObj(final CPLEXProblem prob)

	    throws IloException;

}
