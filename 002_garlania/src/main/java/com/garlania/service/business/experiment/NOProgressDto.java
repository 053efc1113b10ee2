/*
 * Holds the progress state of one run: site change states, source–destination sourcings, a
 * per-step result container, a flag array for sites and a growing list of per-iteration results,
 * each pairing a Container with its facility list. Two separate throttles decide when a progress
 * notification may be sent. Each throttle gives at most one true answer per 4000 ms and records
 * when it did. Iteration and step notifications are therefore limited independently. Ask a
 * throttle only when ready to notify, because a true answer uses up its window.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.statistics.Container;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class NOProgressDto {
    /**
     * Minimum gap in milliseconds between two true answers from the same throttle; a gap of
     * exactly 4000 is enough.
     */
    private final static long DELAY = 4000;
    private List<SiteChangeState> siteChangeStates = new ArrayList<>();
    private List<SourceDestinationSourcing> sdSourcings= new ArrayList<>();
    private List<Iteration> iterationsResult;
    private long previousIterationNotificationUpdateTime;
    private long previousStepNotificationUpdateTime;
    private Container stepsResult;
    private boolean [] sites;

    public NOProgressDto() {
        iterationsResult = new ArrayList<>();
        // Starting at zero makes the first throttle check pass, since current epoch time is far
        // more than 4000 ms past zero.
        previousIterationNotificationUpdateTime = 0L;
        previousStepNotificationUpdateTime = 0L;
    }

    public List<SiteChangeState> getSiteChangeStates() {
        return siteChangeStates;
    }

    public void setSiteChangeStates(List<SiteChangeState> siteChangeStates) {
        this.siteChangeStates = siteChangeStates;
    }

    public List<SourceDestinationSourcing> getSdSourcings() {
        return sdSourcings;
    }

    public void setSdSourcings(List<SourceDestinationSourcing> sdSourcings) {
        this.sdSourcings = sdSourcings;
    }

    public List<Iteration> getIterationsResult() {
        return iterationsResult;
    }
    public void addIterationsResult(Container result, List<FacilityData<?>> sites) {
        // An empty list is replaced by a fresh one, so a list fetched earlier from
        // getIterationsResult while it was empty does not receive this addition or any later ones.
        if (iterationsResult.isEmpty()) iterationsResult = new ArrayList<>();
        iterationsResult.add(new Iteration(result,sites));
    }

    public boolean[] getSites() {
        return sites;
    }

    public void setSites(boolean[] sites) {
        this.sites = sites;
    }

    public Container getStepsResult() {
        return stepsResult;
    }
    public void setStepsResult(Container result) {
        this.stepsResult = result;
    }

    public boolean isEnableToNotifyIteration() {
        long localTime = new Timestamp(System.currentTimeMillis()).getTime();
        // Math.abs also lets a clock that moved back by 4000 ms or more pass. Example: checks at
        // 10000, 12000 and 14000 answer true, false and true. Only the first and third are at
        // least 4000 past the last recorded true.
        if (Math.abs(localTime - previousIterationNotificationUpdateTime) >= DELAY) {
            previousIterationNotificationUpdateTime = localTime;
            return true;
        }

        return false;
    }

    public boolean isEnableToNotifyStep() {
        long localTime = new Timestamp(System.currentTimeMillis()).getTime();
        // Same rule as the iteration throttle but with its own timestamp, so a true answer here
        // leaves iteration checks unaffected.
        if (Math.abs(localTime - previousStepNotificationUpdateTime) >= DELAY) {
            previousStepNotificationUpdateTime = localTime;
            return true;
        }

        return false;
    }
    /**
     * Result of one iteration: its result container together with the facilities it was computed
     * for.
     */
    public static class Iteration{
        private Container container;
        private List<FacilityData<?>> facilities;

        public Iteration(Container container, List<FacilityData<?>> facilities) {
            this.container = container;
            this.facilities = facilities;
        }

        public Container getContainer() {
            return container;
        }

        public List<FacilityData<?>> getFacilities() {
            return facilities;
        }
    }
}
