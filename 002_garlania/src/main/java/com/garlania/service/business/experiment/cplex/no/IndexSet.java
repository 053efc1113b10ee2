/*
 * Collects, for each LinearIndex, the distinct concrete values seen in IndexArrayKeys, so each
 * index ends up with its observed domain.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.no.constraint.index.LinearIndex;
import com.garlania.data.no.constraint.index.LinearIndexArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

@Getter

public class IndexSet

{

    /*

     * Index item to its set of possible values

     */

    private final Map<LinearIndex, Set<Object>> itemsSetByIndex = new HashMap<>();

    

    /**
     * A null index or the ANY wildcard is ignored, so wildcards never enter a set. Repeated values
     * collapse in the HashSet.
     */
    public void addItem(final LinearIndex index, final Object item)

    {

	if (index == null || item == Key.ANY)

	    return;

	    Set<Object> itemsSet = itemsSetByIndex.computeIfAbsent(index, i -> new HashSet<>());

	    itemsSet.add(item);

    }

    

    /**
     * Records five slots through the array's S, F, T, P and Tp indices; the key's iple slot is not
     * recorded.
     */
    public void addKey(final LinearIndexArray index, final IndexArrayKey item)

    {

	if (index == null)

	    return;

	    addItem(index.getS(), item.getSite());

	    addItem(index.getF(), item.getFrom());

	    addItem(index.getT(), item.getTo());

	    addItem(index.getP(), item.getProduct());

	    addItem(index.getTp(), item.getPeriod());

    }

}
