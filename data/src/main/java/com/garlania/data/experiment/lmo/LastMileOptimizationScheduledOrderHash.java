package com.garlania.data.experiment.lmo;

import jakarta.persistence.Entity;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/** Hash of a scheduled order excluded from the update. */
@Entity
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class LastMileOptimizationScheduledOrderHash extends ALastMileOptimizationHash<LastMileOptimizationScheduledOrderHash> {
}
