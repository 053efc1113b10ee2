/*
 * Callback for optimisation progress. Only onIterationFinished must be implemented; the status and
 * text hooks default to doing nothing, and getSettings defaults to null.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.Settings;

import java.util.List;

public interface IOptimizationListener

{

    public void onIterationFinished(List<SiteChangeState> siteToExclude,

				    List<SourceDestinationSourcing> best,

				    Container c,

				    long rcId,

				    String userName);

    default void onUpdateStatus(boolean[] cplexStatus,

				Container c,

				long rcId,

				String userName)

    {

    }

    default void updateText(final String text)

    {

    }

    default Settings getSettings()

    {

	// The default is null, so callers must handle a listener that supplies no settings.
	return null;

    }

}
