/*
 * Embeddable composite key of the hash entities; @Data supplies equals and hashCode over hash and
 * rcId, and JPA requires such key classes to be Serializable.
 */
package com.garlania.data.experiment.lmo;

import jakarta.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Key of an excluded-item hash: the hash and the id of the run configuration holding it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class LastMileOptimizationHashId implements Serializable {

	private String hash;

	private Long rcId;
}
