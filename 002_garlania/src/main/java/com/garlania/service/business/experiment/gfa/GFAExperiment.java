/*
 * Runs a GFA experiment on a GFARun: the constructor prepares the run state and the distance limit
 * in meters, runInternal writes the computed result into sites and source-destination sourcings,
 * and getDistance supplies distances to the base class.
 */
package com.garlania.service.business.experiment.gfa;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.localization.LocalizedMessages;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GFAExperiment extends AGFAExperiment<GFARun> {

    public GFAExperiment(GFAData gfaData, GFARun gfaRun, ScenarioManager scenarioManager, LocalizedMessages localizedMessages) {
        super(gfaData, scenarioManager, localizedMessages);
        minimizeSiteNumber = gfaData.isMinimizeSitesNumber();
        this.gfaRun = gfaRun;
        this.statisticsContainer = gfaRun.getStatisticsContainer();

        // Declared outside the try so the error message can name the unit; if reading it fails,
        // the name stays empty.
        String dataDistanceUnitName = "";
        try {
            dataDistanceUnitName = gfaData.getStatisticsSettings().getDistanceUnit().getName();
            // The converted value is multiplied by 1000 into maxDistMeters, e.g. 5 becomes 5000.
            maxDistMeters = 1000d * scenario.getUnitConverter().convertToKM(
                    gfaData.getMaxDist(),
                    gfaData.getStatisticsSettings().getDistanceUnit()
            );
        } catch (Exception e) {
            // Any failure is recorded on the experiment data as a HAS_ERRORS property and logged,
            // and construction continues with maxDistMeters not set here.
            gfaData.setProperty(
                    RunStatusDetailsHelper.createPropertyError(
                            RunStatus.HAS_ERRORS,
                            "Cannot convert experiment distance unit " + dataDistanceUnitName + " to any default distance unit."
                    )
            );

            log.warn("Cannot convert experiment distance unit to any default distance unit.");
        }
    }

    @Override
    protected void runInternal() {
        // Sites are set before source-destination sourcings, each from getResult().
        setSitesStraight(getResult());
        setSDSstraight(getResult());
    }

    @Override
    protected GFARun createRun() {
        return new GFARun((GFAData) data, statisticsContainer);
    }

    @Override
    protected double getDistance(SourceDestinationSourcing sds, ISourceData sd, IDestinationData dd, Product prd)
    {
        // Divides the DistanceUtils value by 1000, the reverse of the factor of 1000 applied to
        // the limit in the constructor.
        return DistanceUtils.distance(dd, sd) / 1000d;
    }

    /**
     * Replaces the run and switches the statistics container to the new run's, keeping both in
     * step as the constructor does.
     */
    public void setRun(GFARun run) {
        gfaRun = run;
        statisticsContainer = run.getStatisticsContainer();
    }
}
