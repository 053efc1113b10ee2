/*
 * Runs GFA once for each site count from nSites1 to nSites2 inclusive. Each GFA result is turned
 * into a scenario by GFAResultConverter, and every site in it gets an other-cost expense of
 * otherCost. The scenario is then simulated for total costs, and the result is saved under a label
 * holding the site count. The range is checked before the loop, and a stop takes effect only
 * between iterations.
 */
package com.garlania.service.business.experiment.custom;

import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.experiment.custom.ACustomExperiment;
import com.garlania.data.experiment.simulation.ISimulationResult;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.business.experiment.convert.gfa.GFAResultConverter;
import com.garlania.service.localization.LocalizedMessages;

@CustomTypeClass(name="i18n-Experiment-chain-name")
public class ExperimentChain extends ACustomExperiment {
	private boolean stopped;
	@Parameter(name="i18n-Parameter-Min-number-of-sites-for-GFA", type=EditorType.IntEditor)
	private int nSites1;
	@Parameter(name="i18n-Parameter-Max-number-of-sites-for-GFA", type=EditorType.IntEditor)
	private int nSites2;
	@Parameter(name="i18n-Parameter-Default-site-other-cost", type=EditorType.DoubleEditor)
	private double otherCost;

	@Override
	public void run() {
		log("Custom experiment started");
		// Both bounds are zero only when nSites1 is 0 and equals nSites2.
		if( nSites1 == 0 && nSites1 == nSites2 ) {
			log("Both minimum and maximum number of sites are 0. Change the values and run the experiment again.");
			return;
		}
		// A negative minimum or a minimum above the maximum ends the run, e.g. nSites1 5 and
		// nSites2 3.
		if(nSites1 < 0 || nSites1 > nSites2) {
			log("The data is incorrect. Terminating the experiment.");
			return;
		}
		// Only a warning, given when the bounds differ by more than 10; the loop still runs the
		// difference plus one times, e.g. 2..15 gives 14 runs.
		if(nSites2 - nSites1 > 10) log(nSites2 - nSites1 + " Sites? Really? Ok. Prepare to a long wait...");
		for(int i = nSites1; i <= nSites2; i++) {
			// The stopped flag and the inherited shutdown flag are checked only here, so a stop
			// during GFA or simulation still lets the current iteration finish and save.
			if(stopped || shutdown) return;
			log("Running GFA for " + i + " sites");
		    GFAResultConverter resultsConverter = GFAResultConverter.getInstance(
		    		null,
		    		runGFA(i), 
		    		ScenarioType.SIM,
		    		(LocalizedMessages)null,
		    		null, 
		    		null,
		    		null, 
		    		null
				);
		    Scenario s = null;
			// A conversion failure logs its message and ends the whole experiment, not just this
			// site count.
			try {
				s = resultsConverter.getScenario((LocalizedMessages)null);
			} catch (Exception e) {
				log(e.getMessage());
				return;
			}
		    log("Running simulation for GFA results");
		    // The lambda needs an effectively final copy, because s is reassigned above.
		    Scenario finalScenario = s;
		    finalScenario.getPersistables(true, SiteData.class).forEach(site -> {
		    	// This local name shadows the field, which is why the value is read through
		    	// this.otherCost.
		    	FacilityExpense otherCost = new FacilityExpense(finalScenario);
		    	otherCost.setFacility(site);
		    	otherCost.setExpenseType(FacilityExpenseType.FACILITY_EXPENSE_OTHER_COST);
		    	otherCost.setValue(this.otherCost);
				ALXWorkspace.getInstance().getPersistableManager().addPersistable(finalScenario, otherCost, null);
		    });
			ISimulationResult simRes = runSimulation(s, true, new String[] {"i18n-StatisticsNames_TotalCosts"});
		    log("Saving Simulations results");
		    // Results are labelled by site count, e.g. "Sites:4".
		    saveSimulationResult("Sites:" + i, simRes);
		}					
		log("Experiment finished");
	}

	@Override
	public void stop() {
		this.stopped = true;
		log("Custom experiment stopped");
	}

	public int getnSites1() {
		return nSites1;
	}

	public int getnSites2() {
		return nSites2;
	}
	
	public double getOtherCost() {
		return this.otherCost;
	}

}
