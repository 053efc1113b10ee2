/*
 * Enum of measured quantities. Number is the default of ALXStatistics and UnresolvedStatistics;
 * CustomTable is the default of the CustomTable annotation.
 */
package com.garlania.data.statistics.annotation;

/**
 * What a statistic measures; decides the unit a value is shown in (see the statistics settings)
 * and whether the statistic is a table instead of a numeric series.
 */
public enum ValueType {
	Number,
	Products,
	Money,
	Cash,
	Distance,
	Time,
	Percent,
	CustomTable,
	ObjectiveMemberBased
}
