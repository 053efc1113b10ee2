/*
 * Entity for a chosen set of periods, stored through the TimePeriodGroup_list join table.
 */
package com.garlania.data.no.period;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.IGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user-defined group of time periods.
 */
@Entity(name = "TimePeriodGroup")
@Getter
@Setter
@NoArgsConstructor
public class TimePeriodGroup extends ATimePeriod implements IGroup {

	@ManyToMany
	@JoinTable(name = "TimePeriodGroup_list")
	private List<TimePeriod> list = new ArrayList<>();

	public TimePeriodGroup(Scenario scenario) {
		super(scenario);
	}

	@Override
	public List<TimePeriod> list() {
		// Returns a copy, so changing the result leaves the group's members untouched; the Lombok
		// getter getList gives the stored list itself.
		return new ArrayList<>(list);
	}
}
