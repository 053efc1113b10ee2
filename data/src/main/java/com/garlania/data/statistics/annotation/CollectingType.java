/*
 * Enum of collection modes. Drawable reads per-item samples only for Detailed statistics; every
 * other type is read one value per step.
 */
package com.garlania.data.statistics.annotation;

/**
 * How the values of a statistic are collected: a series per time step, a detailed series (several
 * samples per step) or one single value.
 */
public enum CollectingType {
	Simple,
	Detailed,
	Single
}
