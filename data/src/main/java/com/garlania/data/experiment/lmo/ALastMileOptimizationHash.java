/*
 * Shared mapping of the excluded-item hash entities. The key combines the hash string with the
 * owning configuration's id, so the same hash may appear once per configuration. The self-typed
 * parameter lets toBuilder return the concrete subclass's builder.
 */
package com.garlania.data.experiment.lmo;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * A hash of an item (order, milk run, scheduled order) that the user excluded in a last-mile
 * optimization run configuration. The key is the hash together with the configuration's id.
 *
 * @param <T> the concrete hash type
 */
@Getter
@Setter
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@MappedSuperclass
public abstract class ALastMileOptimizationHash<T extends ALastMileOptimizationHash<T>> {

	@EmbeddedId
	private LastMileOptimizationHashId id;

	@ManyToOne
	@MapsId("rcId")
	private LastMileOptimizationData rc;

	/** A builder filled with this hash's values (made by each concrete hash). */
	public abstract ALastMileOptimizationHashBuilder<T, ?, ?> toBuilder();

	/** The hash of the excluded item. */
	public String getHash() {
		return id == null ? null : id.getHash();
	}
}
