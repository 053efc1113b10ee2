package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.no.constraint.LinearSiteConstraint;

import ilog.concert.IloException;
import ilog.cplex.IloCplex;

import java.util.Map;

/**
 * A site that is both a source and a destination and also holds per-product inventory variables.
 */
public interface ILinearStorage extends ILinearSource, ILinearDestination

{

    /**
     * The site data backing this storage.
     */
    public SiteData getStorageData();

    /** all products on site: linearVars: p flow excluded */

    public Map<Product, ProductStorageVars> getStorages();

    /** get storage object by product, linearVars: p flow excluded */

    public ProductStorageVars getStorage(final Product p);

    /** 

     * Create inventory objects by product and create flows which end or start site

     * @throws IloException 

     */

    public ProductStorageVars addStorage(IloCplex cplex, Product p, LinearSiteConstraint ssc)

	    throws IloException;

}
