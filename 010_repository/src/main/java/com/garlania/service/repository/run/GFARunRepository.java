package com.garlania.service.repository.run;

import com.garlania.data.experiment.gfa.GFARun;

import org.springframework.stereotype.Repository;

/**
 * The GFARunRepository interface serves as an access layer for operations concerning GFA 
 * runs. As an extension of ExperimentRunRepository, it specifically handles GFA runs.
 *
 * @see ExperimentRunRepository
 * @see GFARun
 */
@Repository
public interface GFARunRepository extends ExperimentRunRepository<GFARun> {
}
