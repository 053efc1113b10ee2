/*
 * Executes the roads variant of a GFA experiment, using extra managers and configuration that are
 * handed to the experiment. execute resolves custom types in the scenario and builds a
 * GFAWithRoadsExperiment with a callback through which the experiment asks for GIS data
 * preparation. It then binds the experiment to the run and runs it unless stopped. The experiment
 * is kept in a field so stop can interrupt it. Saving is inherited from AGFAExecutor.
 */
package com.garlania.service.execution.executors;

import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.experiment.gfa.GFAWithRoadsExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.localization.LocalizedMessages;

public class GFAWithRoadsExecutor extends AGFAExecutor<GFAWithRoadsData, GFAWithRoadsRun> {

  /**
   * Set by execute; it is null before that, which stop checks for.
   */
  private GFAWithRoadsExperiment gfaWithRoadsExperiment;
  /**
   * These four are passed unchanged to the experiment built in execute.
   */
  private final ProjectUnitManager projectUnitManager;
  private final BusinessConfiguration businessConfiguration;
  private final TableManager tableManager;
  private final PersistableManager persistableManager;

  public GFAWithRoadsExecutor(
      GFAWithRoadsData experimentData,
      LocalizedMessages localizedMessages,
      ProjectUnitManager projectUnitManager,
      ExecutionPersistenceManager executionPersistenceManager,
      ALXOnlineRouteProvider alxOnlineRouteProvider,
      BusinessConfiguration businessConfiguration,
      TableManager tableManager,
      PersistableManager persistableManager,
      ExecutorSettings executorSettings) {
    super(
        experimentData,
        localizedMessages,
        executionPersistenceManager,
        alxOnlineRouteProvider,
        executorSettings);
    this.projectUnitManager = projectUnitManager;
    this.businessConfiguration = businessConfiguration;
    this.persistableManager = persistableManager;
    this.tableManager = tableManager;
  }

  @Override
  protected GFAWithRoadsRun createRun() {
    Container statisticsContainer = new Container();

    statisticsContainer.setSettings(this.experimentData.getStatisticsSettings());
    return new GFAWithRoadsRun(experimentData, statisticsContainer);
  }

  @Override
  protected boolean execute() {
    executionManager.getCustomTypeManager().resolveScenario(experimentData.getScenario());

    this.gfaWithRoadsExperiment =
        new GFAWithRoadsExperiment(
            experimentData,
            executionManager.getScenarioManager(),
            executionManager.getExperimentManager(),
            projectUnitManager,
            getLocalizedMessages(),
            getAlxOnlineRouteProvider(),
            businessConfiguration,
            tableManager,
            persistableManager,
            getUsername(),
            (data, toDownload) -> {
              // The experiment calls this with data and an optional download argument. A null
              // second argument selects the two-argument GIS preparation; otherwise both are
              // forwarded.
              if (null != toDownload) {
                initGisData(true, data, toDownload);
              } else {
                initGisData(true, data);
              }
            });
    this.gfaWithRoadsExperiment.setRun(experimentRun);

    try {
      // Checked after construction, so a stop requested earlier still builds the experiment but
      // skips run and returns true.
      if (this.stopped) {
        return true;
      }
      this.gfaWithRoadsExperiment.run();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Runs the inherited stop first, then interrupts the experiment if execute has built it.
   */
  @Override
  public void stop() {
    super.stop();
    if (this.gfaWithRoadsExperiment != null) {
      this.gfaWithRoadsExperiment.interrupt();
    }
  }

}
