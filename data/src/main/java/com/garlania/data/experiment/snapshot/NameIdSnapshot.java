package com.garlania.data.experiment.snapshot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Name and id of a scenario object (e.g. a facility group) as they were when a result was made. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NameIdSnapshot {

	private String name;

	private Long id;
}
