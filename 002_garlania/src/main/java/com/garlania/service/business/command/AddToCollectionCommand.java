/*
 * Undoable command that inserts one item into a collection property of a model object and merges
 * both through JPA. execute swaps the stored item for its merged copy. It inserts that copy at the
 * given index when the property is a List and the index is in range, and otherwise appends it,
 * then merges the owner. undo removes the item and merges the owner again. Both steps flag the map
 * connection cache when the owner is map-affected.
 */
package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;

import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Needed to add the actions using JPA merge() to the history of actions.
 * @see EntityManager#merge(Object)
 */
public class AddToCollectionCommand<T> extends AbstractCommand {

	private final EntityManager entityManager;
	protected final IModelObject owner;
	private final String propertyName;
	/**
	 * Replaced by the managed copy in execute, so undo and getAdded see the merged instance.
	 */
	private T addedItem;
	/**
	 * The short constructor passes -1, which always leads to an append.
	 */
	private final int index;
	
	/**
	 * Tells undo whether the item was inserted by position, so it removes by that same position.
	 */
	private boolean addedInList;

	public AddToCollectionCommand(EntityManager entityManager, IModelObject owner, String propertyName, T addedItem) {
		this(entityManager, owner, propertyName, addedItem, -1);
	}

	public AddToCollectionCommand(EntityManager entityManager, IModelObject owner, String propertyName, T addedItem, int index) {
		this.owner = owner;
		this.propertyName = propertyName;
		this.addedItem = addedItem;
		this.index = index;
		this.entityManager = entityManager;
	}

	@Override
	public void execute() {
		this.addedItem = this.entityManager.merge(this.addedItem);
		
		@SuppressWarnings("unchecked")
		Collection<T> ownerCollection = (Collection<T>) PropertyUtil.getPropertyValue(owner, propertyName);
		boolean ownerCollectionIsList = ownerCollection instanceof List; 
		
		// Example: with a list of size 3, index 1 inserts at position 1, while index 3 appends,
		// because the upper bound is exclusive.
		if (ownerCollectionIsList && (this.index >= 0) && (this.index < ownerCollection.size())) {
			@SuppressWarnings("unchecked")
			List<T> ownerList = (List<T>)ownerCollection;
			ownerList.add(this.index, this.addedItem);
			this.addedInList = true;
		} else {
			ownerCollection.add(this.addedItem);
		}
		invalidateConnectionsCache();
		this.entityManager.merge(this.owner);
	}

	@Override
	public void undo() {
		Collection<T> ownerCollection = (Collection<T>) PropertyUtil.getPropertyValue(owner, propertyName);
		
		if (this.addedInList) {
			this.addedInList = false;
			@SuppressWarnings("unchecked")
			List<T> ownerList = (List<T>)ownerCollection;
			// Removes exactly one element at the stored index, which assumes the list has not been
			// reordered since execute.
			ownerList.subList(this.index, this.index + 1).clear();
		} else {
			// Removes every matching element. Model objects match by id and other items by equals,
			// so duplicates are all removed.
			ownerCollection.removeIf(entity -> {
				if (entity instanceof IModelObject entityModelObject && this.addedItem instanceof IModelObject addedItemModelObject) {
					return Objects.equals(entityModelObject.getId(), addedItemModelObject.getId());
				}

				return Objects.equals(entity, this.addedItem);
			});
		}
		
		invalidateConnectionsCache();
		this.entityManager.merge(this.owner);
	}

	private void invalidateConnectionsCache() {
		if (isMapAffected(this.owner)) {
			setClearMapConnectionsCache();
		}
	}

	@Override
	public void processChanges() {
		this.unmergeable.add(this.owner);
	}
	
	public T getAdded() {
		return this.addedItem;
	}
	
	@Override
	public String toString() {
		return String.format(Messages.AddToCollectionCommand_toStringValue, this.owner, this.propertyName, this.addedItem);
	}

}
