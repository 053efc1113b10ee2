/*
 * Embeddable value of five nullable index slots. @Data bases equals and hashCode on all five
 * slots. Each slot is stored by constant name, so reordering LinearIndex does not change stored
 * rows.
 */
package com.garlania.data.no.constraint.index;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The dimensions an expression is expanded over, one slot per kind of key (site, from, to,
 * product, period); an empty slot is not expanded. The empty array means a single, unexpanded
 * expression. Used as a map key, so equal arrays are interchangeable.
 */
@Embeddable
@Data
@NoArgsConstructor
public class LinearIndexArray {

	@Enumerated(EnumType.STRING)
	private LinearIndex s;

	@Enumerated(EnumType.STRING)
	private LinearIndex f;

	@Enumerated(EnumType.STRING)
	private LinearIndex t;

	@Enumerated(EnumType.STRING)
	private LinearIndex p;

	@Enumerated(EnumType.STRING)
	private LinearIndex tp;
}
