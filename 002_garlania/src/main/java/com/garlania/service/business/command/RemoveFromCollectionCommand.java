/*
 * Removes elements from a collection property of an owner object and puts them back on undo.
 * Elements are matched by the id of a Variation, a model object or a last mile optimization hash,
 * and execute leaves owner elements of any other type in place. For list properties, init records
 * each element's position before removal, and undo reinserts the elements in ascending index
 * order. For other collections, undo adds every removed element back. Both execute and undo then
 * merge the owner through the entity manager and may flag the map connections cache.
 */
package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.data.experiment.lmo.ALastMileOptimizationHash;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.util.Pair;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class RemoveFromCollectionCommand<T> extends AbstractCommand {

	private final EntityManager entityManager;
	protected final IModelObject owner;
	private final String propertyName;

	/**
	 * These are the elements to remove, as passed in. execute matches them by id, so they need not
	 * be the same instances that the owner holds.
	 */
	private Collection<T> removedCollection;
	/**
	 * Each pair holds an element's original list position and the element. init builds this list
	 * only when the property is a List.
	 */
	private List<Pair<Integer, T>> indexesAndElements;
	
	public RemoveFromCollectionCommand(EntityManager entityManager, IModelObject owner, String propertyName, T element) {
		this(entityManager, owner, propertyName, Collections.singleton(element));
	}
	
	public RemoveFromCollectionCommand(EntityManager entityManager, IModelObject owner, String propertyName, Collection<T> removedCollection) {
		this.entityManager = entityManager;
		this.owner = owner;
		this.propertyName = propertyName;
		this.removedCollection = removedCollection;
	}
	
	@Override
	public void init() {
		Collection<T> ownerCollection = (Collection<T>) PropertyUtil.getPropertyValue(owner, this.propertyName);
				
		boolean ownerCollectionIsList = ownerCollection instanceof List;
		
		if(ownerCollectionIsList) {
			List<T> ownerList = (List<T>) ownerCollection;
			// init must run before execute so the indexes are positions before removal. Positions
			// are found by id, as execute matches, and an element not in the list gives -1, and
			// duplicates all get the first index.
			indexesAndElements = this.removedCollection.stream()
							.map(o -> new Pair<Integer, T>(indexOfById(ownerList, o), o))
							.collect(Collectors.toList());
			// Ascending order keeps positions correct on undo. Example: removing b and d from
			// [a,b,c,d,e] leaves [a,c,e]. Inserting b at 1 gives [a,b,c,e], and then inserting d
			// at 3 gives [a,b,c,d,e].
			indexesAndElements.sort(Comparator.comparing(Pair::getFirst));
		}
	}
	
	@Override
	public void execute() {
		Collection<T> ownerCollection = (Collection<T>) PropertyUtil.getPropertyValue(owner, this.propertyName);
		List<Serializable> idToRemove = this.removedCollection.stream().map(RemoveFromCollectionCommand::idOf).collect(Collectors.toList());
		// Every owner element whose id is in the removal list goes, so several owner elements
		// sharing one id are all removed.
		ownerCollection.removeIf(item -> {
			if(item instanceof Variation variationObject) {
				return idToRemove.contains(variationObject.getId());
			}
			if(item instanceof IModelObject modelObject) {
				return idToRemove.contains(modelObject.getId());
			}
			if(item instanceof ALastMileOptimizationHash hash) {
				return idToRemove.contains(hash.getId());
			}
			return false;
		});
		mergeProperties();
	}
	
	@Override
	public void undo() {
		Collection<T> ownerCollection = (Collection<T>) PropertyUtil.getPropertyValue(owner, this.propertyName);
		
		boolean ownerCollectionIsList = ownerCollection instanceof List;
		
		if(ownerCollectionIsList) {
			List<T> ownerList = (List<T>) ownerCollection;
			for(Pair<Integer, T> element : indexesAndElements) {
				Integer index = element.getFirst();
				// An index equal to the current size inserts at the end. A larger index, which can
				// happen when the list shrank after init, appends instead.
				if(index <= ownerList.size()) {
					ownerList.add(index, element.getSecond());
				} else {
					ownerList.add(element.getSecond());
				}
			}
		} else {
			// Without list order there are no positions to restore, so the removed elements are
			// simply added back.
			ownerCollection.addAll(this.removedCollection);
		}
		
		mergeProperties();
	}
	
	/**
	 * Returns the first position whose element has the same id. An element without an id falls
	 * back to equals through indexOf.
	 */
	private int indexOfById(List<T> list, T element) {
		Serializable id = idOf(element);
		if(id == null) {
			return list.indexOf(element);
		}
		for(int i = 0; i < list.size(); i++) {
			if(id.equals(idOf(list.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for any type other than the three listed here.
	 */
	private static Serializable idOf(Object obj) {
		if(obj instanceof Variation variationObject) {
			return variationObject.getId();
		}
		if(obj instanceof IModelObject modelObject) {
			return modelObject.getId();
		}
		if(obj instanceof ALastMileOptimizationHash hash) {
			return hash.getId();
		}
		return null;
	}

	private void invalidateConnectionsCache() {
		if(isMapAffected(this.owner)) {
			setClearMapConnectionsCache();
		}
	}

	private void mergeProperties() {
		invalidateConnectionsCache();
		// The owner is merged after every execute and undo, whether or not its property is a list.
		entityManager.merge(owner);
	}

	@Override
	public void processChanges() {
	    // The owner always goes on the unmergeable list, never on the merge list.
	    unmergeable.add(this.owner);
	}
	
	@Override
	public String toString() {
		return String.format(Messages.RemoveFromCollectionCommand_toString, this.owner, this.propertyName, this.removedCollection);
	}

}
