/*
 * Undoable command that adds a batch of items to a collection property of a model object through
 * JPA. execute merges the owner and each item, then appends the managed items to the managed
 * owner's collection. undo removes the original items from the unmerged owner's collection and
 * merges the owner back. Both steps flag the map connection cache for clearing when the owner is a
 * map-affected type, and processChanges lists the owner as unmergeable.
 */
package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.util.ITableDataSource;

import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.Objects;

/**
 * Needed to add the actions using JPA merge() to the history of actions.
 * @see EntityManager#merge(Object)
 */
public class AddAllToCollectionCommand<T> extends AbstractCommand {

	private final EntityManager em;
	private final IModelObject owner;
	private final String propertyName;
	private final Collection<T> addedItems;

	public AddAllToCollectionCommand(EntityManager em, IModelObject owner, String propertyName, Collection<T> addedItems) {
		this.em = Objects.requireNonNull(em);
		this.owner = Objects.requireNonNull(owner);
		this.propertyName = Objects.requireNonNull(propertyName);
		this.addedItems = Objects.requireNonNull(addedItems);
	}

	@Override
	public void execute() {
		// The collection is read from this managed copy, so the additions are tracked by the
		// persistence context.
		IModelObject managedOwner = em.merge(owner);
		// Each item is cast to ITableDataSource before merge, so any item of another type throws
		// ClassCastException.
		@SuppressWarnings("unchecked")
        Collection<T> mergedItems = addedItems.stream()
				.map(i -> (T) em.merge((ITableDataSource)i))
				.toList();

		Collection<T> ownerCollection = (Collection<T>) PropertyUtil.getPropertyValue(managedOwner, propertyName);

		// A null collection throws rather than silently dropping the additions.
		if(ownerCollection == null)
			throw new IllegalStateException("Property '" + propertyName + "' is null");

		ownerCollection.addAll(mergedItems);
		invalidateConnectionsCache();
	}

	@Override
	public void undo() {
		// Undo works on the original owner and removes the original items by equals, not their
		// merged copies.
		Collection<T> ownerCollection = (Collection<T>) PropertyUtil.getPropertyValue(owner, propertyName);

		if (ownerCollection == null || addedItems.isEmpty())
			return;

		for (T item : addedItems) {
			ownerCollection.remove(item);
		}
		invalidateConnectionsCache();
		em.merge(owner);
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

	@Override
	public String toString() {
		return String.format(Messages.AddToCollectionCommand_toStringValue, this.owner, this.propertyName, this.addedItems);
	}
}
