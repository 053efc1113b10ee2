package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.location.Location;
import com.garlania.data.no.period.TimePeriod;

/**
 * A connection between two locations in one period, without the straight flag; equal triples are
 * the same key.
 */
record PeriodPathKey(Location from, Location to, TimePeriod period) {
}
