/*
 * Composite key with six index slots that default to the Key.ANY wildcard, plus an optional CPLEX
 * expression. The Lombok equality covers every field, including expression. The CQEngine
 * attributes expose each slot by name, so a collection of keys can be indexed and queried slot by
 * slot.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.query.option.QueryOptions;

import ilog.concert.IloNumExpr;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@NoArgsConstructor

@Getter

@Setter

@EqualsAndHashCode

public class IndexArrayKey

{

    @NonNull

    private Object		site		= Key.ANY;

    @NonNull

    private Object		from		= Key.ANY;

    @NonNull

    private Object		to		= Key.ANY;

    @NonNull

    private Object		product		= Key.ANY;

    @NonNull

    private Object		period		= Key.ANY;

    private Object		iple		= Key.ANY;



    private IloNumExpr expression;



    /**
     * Leaves all six slots at ANY, so this key matches on its expression only.
     */
    public IndexArrayKey(final IloNumExpr expr)

    {

	expression = expr;

    }



    /**
     * Lombok null-checks only the site parameter; the other five are assigned as given, null
     * included.
     */
    public IndexArrayKey(@NonNull final Object site, final Object from, final Object to,

			 final Object product, final Object period, final Object iple)

    {

	this.site = site;

	this.from = from;

	this.to = to;

	this.product = product;

	this.period = period;

	this.iple = iple;

    }



    /**
     * Copies the six slots but not expression. A copy of a key that has an expression therefore
     * has a null expression and is not equal to its source.
     */
    public IndexArrayKey(final IndexArrayKey key)

    {

	this.site = key.site;

	this.from = key.from;

	this.to = key.to;

	this.product = key.product;

	this.period = key.period;

	this.iple = key.iple;

    }



    /**
     * CQEngine attribute named "site". FROM, TO, PRODUCT, PERIOD and IPLE below follow the same
     * pattern for their own slots.
     */
    public static final Attribute<IndexArrayKey, Object> SITE = new SimpleAttribute<IndexArrayKey, Object>("site") {

        public Object getValue(IndexArrayKey object, QueryOptions queryOptions) {

            return object.getSite();

        }

        

    };

    

    public static final Attribute<IndexArrayKey, Object> FROM = new SimpleAttribute<IndexArrayKey, Object>("from") {

        public Object getValue(IndexArrayKey object, QueryOptions queryOptions) {

            return object.getFrom();

        }

        

    };

    

    public static final Attribute<IndexArrayKey, Object> TO = new SimpleAttribute<IndexArrayKey, Object>("to") {

        public Object getValue(IndexArrayKey object, QueryOptions queryOptions) {

            return object.getTo();

        }

        

    };

    

    public static final Attribute<IndexArrayKey, Object> PRODUCT = new SimpleAttribute<IndexArrayKey, Object>("product") {

        public Object getValue(IndexArrayKey object, QueryOptions queryOptions) {

            return object.getProduct();

        }

    };

    

    public static final Attribute<IndexArrayKey, Object> PERIOD = new SimpleAttribute<IndexArrayKey, Object>("period") {

        public Object getValue(IndexArrayKey object, QueryOptions queryOptions) {

            return object.getPeriod();

        }

    };



    public static final Attribute<IndexArrayKey, Object> IPLE = new SimpleAttribute<IndexArrayKey, Object>("iple") {

        public Object getValue(IndexArrayKey object, QueryOptions queryOptions) {

            return object.getIple();

        }

    };

}
