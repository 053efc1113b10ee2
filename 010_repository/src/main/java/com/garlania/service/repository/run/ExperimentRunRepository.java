package com.garlania.service.repository.run;

import com.garlania.data.experiment.IExperimentRun;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * ExperimentRunRepository is an interface responsible for managing data storage operations 
 * associated with IExperimentRun objects.
 * It extends the JpaRepository interface specialized for IExperimentRun.
 *
 * @see JpaRepository
 * @see IExperimentRun
 */
@NoRepositoryBean
public interface ExperimentRunRepository<T extends IExperimentRun> extends JpaRepository<T, Integer> {
}
