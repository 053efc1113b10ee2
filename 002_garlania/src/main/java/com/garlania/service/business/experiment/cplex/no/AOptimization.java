package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Container;
import com.garlania.service.business.validation.IFeasibleCheckStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Class Optimization.
 * 
 * @param T
 */
public abstract class AOptimization<T extends ExperimentData> {

	/** Listeners */
	protected final Set<IOptimizationListener> listeners;

	/** progress listeners */
	protected final Set<IOptimizationListener> progressListeners;

	/** Flag if process was interrupted by user */
	protected boolean interrupted;

	// Experiment data object
	protected T noData;

	/** The Scenario */
	protected Scenario scenario;

	protected final IRouteProvider routeProvider;

	protected final String initializedUsername;

	/**
	 * Instantiates a new optimization.
	 *
	 * @param noData
	 * @param scenario
	 * @param routeProvider
	 * @param initializedUsername
	 */
	public AOptimization(T noData, Scenario scenario, IRouteProvider routeProvider, String initializedUsername) {
		this.noData = noData;
		this.scenario = scenario;
		// Both sets are HashSets, so notification order is unspecified and a listener added twice
		// is notified once.
		listeners = new HashSet<>();
		progressListeners = new HashSet<>();
		this.routeProvider = routeProvider;
		this.initializedUsername = initializedUsername;
	}

	public abstract void init();

	public abstract void optimize();

	/**
	 * The flag is written under the lock on this and is not volatile, so code that reads it from
	 * another thread should also synchronize on this to be sure it sees the change.
	 */
	public void interrupt() {
		// set interrupted to true
		synchronized (this) {
			interrupted = true;
		}
	}

	/**
	 * Get estimated time of optimization
	 *
	 * @return new int
	 */
	public abstract int getEstimatedTime();

	protected void onIterationFinished(final List<SiteChangeState> siteChangeState,
			final List<SourceDestinationSourcing> sdSourcing, final Container result, final long rcId) {

		// Listeners run while the set's lock is held. A listener that adds or removes a listener
		// from another thread blocks until the loop ends. Doing so from the same thread changes
		// the set during forEach and throws ConcurrentModificationException.
		synchronized (listeners) {
			listeners
					.forEach(l -> l.onIterationFinished(siteChangeState, sdSourcing, result, rcId, initializedUsername));
		}
	}

	/**
	 * Optimization listeners may be notified
	 *
	 * @param status
	 *            new boolean[]
	 * @param result
	 *            new container
	 * @param rcId
	 *            new long
	 * @param username
	 *            new string
	 */
	protected void onUpdateStatus(boolean[] status, Container result, long rcId, String username) {
		synchronized (progressListeners) {
			progressListeners.forEach(l -> l.onUpdateStatus(status, result, rcId, username));
		}
	}

	protected void onUpdateStatusMessage(String message) {
		synchronized (progressListeners) {
			progressListeners.forEach(l -> l.updateText(message));
		}
	}

	/**
	 * listeners may be added here
	 *
	 * @param e
	 *            new listener
	 * @return boolean value
	 */
	public boolean addListener(IOptimizationListener e) {
		// Returns false when an equal listener is already registered.
		boolean result;
		synchronized (listeners) {
			result = listeners.add(e);
		}
		return result;
	}

	public boolean addProgressListener(IOptimizationListener e) {
		boolean result;
		synchronized (progressListeners) {
			result = progressListeners.add(e);
		}
		return result;
	}

	/**
	 * listeners may be removed here
	 *
	 * @param o
	 *            listener to remove
	 * @return boolean value
	 */
	public boolean removeListener(Object o) {
		// The listener is removed from both sets. Only the progress-listener removal decides the
		// return value.
		synchronized (listeners) {
			listeners.remove(o);
		}
		boolean result;
		synchronized (progressListeners) {
			result = progressListeners.remove(o);
		}
		return result;
	}

	/**
	 * Performs feasibility check
	 *
	 * @return IFeasibleCheckStatus
	 */
	public abstract IFeasibleCheckStatus performFeasibilityCheck();

	/**
	 * Terminate
	 */
	public abstract void terminate();

	/**
	 * Gets the no data.
	 *
	 * @return the no data
	 */
	public T getNoData() {
		return noData;
	}

	/**
	 * Gets the route provider.
	 *
	 * @return the route provider
	 */
	public IRouteProvider getRouteProvider() {
		return routeProvider;
	}

	/**
	 * Get estimated time for the experiment to run
	 *
	 * @return expected experiment time
	 */
	public abstract double getExpectedExperimentTime();

}
