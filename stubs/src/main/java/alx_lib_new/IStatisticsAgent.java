// Stand-in for the outside compiled simulation model: an agent that collects one statistic of a run.
package alx_lib_new;

import com.garlania.data.statistics.IStatistics;

/**
 * A statistics-collecting agent: a numeric statistic or a custom table. Model classes declare them as
 * annotated fields; the statistics registry reads those annotations by reflection.
 */
public interface IStatisticsAgent {

	/** The statistic the agent collects. */
	IStatistics getData();

	/** Whether the run's statistics settings collect the statistic. */
	boolean isEnabled();
}
