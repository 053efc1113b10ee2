/*
 * ExperimentRunRepository for GFAWithRoadsRun entities, declared without a @Repository annotation.
 */
package com.garlania.service.repository.run;

import com.garlania.data.experiment.gfa.GFAWithRoadsRun;

public interface GFAWithRoadsRunRepository extends ExperimentRunRepository<GFAWithRoadsRun> {
}
