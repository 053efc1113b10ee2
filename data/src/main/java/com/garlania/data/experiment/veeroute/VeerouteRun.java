/*
 * Persists a multi-run result whose experiment data is a VeerouteExperimentData, adding no fields
 * of its own to MultiRun.
 */
package com.garlania.data.experiment.veeroute;

import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.veeroute.VeerouteExperimentData;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of an advanced vehicle routing run.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class VeerouteRun extends MultiRun<VeerouteExperimentData> {

	/**
	 * Passes both arguments unchanged to MultiRun; the no-argument constructor is there for JPA.
	 */
	public VeerouteRun(String name, VeerouteExperimentData experimentData) {
		super(name, experimentData);
	}
}
