/*
 * Stores a row period as its own entity holding a start and an end date, which rows reference.
 */
package com.garlania.data.statistics;

import java.time.LocalDate;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The period a custom table row belongs to, by its dates (so it outlives the scenario periods).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class CustomTableDataRowEntityTimePeriod {

	@Id
	@GeneratedValue
	private Long id;

	private LocalDate startDate;

	private LocalDate endDate;

	/**
	 * Both dates are stored as given; their order and nulls are not checked here.
	 */
	public CustomTableDataRowEntityTimePeriod(LocalDate startDate, LocalDate endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}
}
