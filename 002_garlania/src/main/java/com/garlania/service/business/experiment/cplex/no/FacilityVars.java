package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;

import ilog.concert.IloNumExpr;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * The Class FacilityVars.
 */
public abstract class FacilityVars {

	/** The period. */
	TimePeriod period;

	/** The scenario. */
	Scenario scenario;

	/** The opening variable for site */
	IloNumExpr openVar;

	IloNumExpr changeState;

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	abstract ISourceData getData();

	/**
	 * Gets the days.
	 *
	 * @return the days
	 */
	int getDays() {
		// The end day is exclusive. With a start on the 1st and getNextToEndDay on the 8th, the
		// result is 7 days.
		LocalDateTime start = period.getStartDate().atStartOfDay();
		LocalDateTime end = period.getNextToEndDay().atStartOfDay();
		return (int) start.until(end, ChronoUnit.DAYS);
	}
}
