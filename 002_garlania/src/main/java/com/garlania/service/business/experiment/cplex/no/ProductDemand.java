/*
 * Records the demand for one item either as a plain number or as a weighted combination of other
 * ProductDemand entries, and prints it in a readable form.
 */
package com.garlania.service.business.experiment.cplex.no;

import java.util.HashMap;
import java.util.Map;

public class ProductDemand {
    public final static boolean SIMPLE=false, COMPLEX=true;

    Object p;
    double simpleValue;
    Map<ProductDemand, Double> complexValue;
    boolean type;

    public ProductDemand(Object p) {
        this.p = p;
    }

    /**
     * Adds to the stored value instead of replacing it, so repeated calls accumulate.
     */
    public void setVal(double val) {
        simpleValue += val;
    }

    /**
     * Coefficients for the same key are added together; keys compare by identity because equals is
     * not overridden, and the first call switches the type to COMPLEX for good.
     */
    public void addVal(ProductDemand val, double coeff) {
        if (complexValue == null) {
            complexValue = new HashMap<>();
        }
        double c = complexValue.getOrDefault(val, 0.0);
        complexValue.put(val, coeff + c);
        type = COMPLEX;
    }

    @Override
    public String toString() {
        // For example "X{C:2.0 + 3.0Y}" for a base value of 2 plus 3 times Y's demand.
        StringBuilder s = new StringBuilder(p + "{" + (type == SIMPLE ? "S:" : "C:") + simpleValue);
        if (complexValue != null) {
            for (Map.Entry<ProductDemand, Double> entry : complexValue.entrySet()) {
                s.append(" + ").append(entry.getValue()).append(entry.getKey().p);
            }
        }
        s.append("}");
        return s.toString();
    }
}
