/*
 * Immutable key that combines a product with two inventory parameter values, s and S. Its equals
 * and hashCode both cover all three fields, so equal keys hash alike in hash-based collections.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.basic.product.Product;

public class ProductInvParamKey {
    private final Product product;
    private final double s;
    private final double S;

    public ProductInvParamKey(Product product, double s, double S) {
        super();
        this.product = product;
        this.s = s;
        this.S = S;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * The lowercase name separates this accessor for s from getS, which returns S.
     */
    public double gets() {
        return s;
    }

    public double getS() {
        return S;
    }

    @Override
    public int hashCode() {
        final int prime = 239;
        int result = 1;
        // A null product contributes 0, matching equals, which treats two null products as equal.
        result = prime * result + ((product == null) ? 0 : product.hashCode());
        // Boxing to Double hashes the bit pattern of each value.
        result = prime * result + ((Double) s).hashCode();
        result = prime * result + ((Double) S).hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProductInvParamKey other = (ProductInvParamKey) obj;
        if (product == null) {
            if (other.product != null)
                return false;
        } else if (!product.equals(other.product))
            return false;
        // Both parameters are compared with exact equality, not within a tolerance.
        if (s != other.s)
            return false;
        if (S != other.S)
            return false;

        return true;
    }

    @Override
    public String toString() {
        return String.format("ProductInvParamKey [product=%s, s=%s, S=%s]",
                product, s, S);
    }
}
