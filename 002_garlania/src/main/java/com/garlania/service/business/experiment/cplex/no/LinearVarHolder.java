/*
 * Lets an object expose the CPLEX expression it represents.
 */
package com.garlania.service.business.experiment.cplex.no;

import ilog.concert.IloNumExpr;

public interface LinearVarHolder

{

    IloNumExpr getVar();



}
