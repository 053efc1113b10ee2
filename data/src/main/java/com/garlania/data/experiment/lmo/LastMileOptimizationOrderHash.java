package com.garlania.data.experiment.lmo;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/** Hash of an excluded order. */
@Entity
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class LastMileOptimizationOrderHash extends ALastMileOptimizationHash<LastMileOptimizationOrderHash> {
}
