/*
 * Keeps an in-memory log that starts with an initialization line. Each call to log appends a
 * timestamped line and pushes that same line to every registered listener. getLog returns the
 * whole text gathered so far.
 */
package com.garlania.service.business.experiment.custom;

import com.garlania.data.experiment.IExperimentLogger;
import com.garlania.data.experiment.custom.IExperimentLogListener;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

public class ExperimentLogger implements IExperimentLogger {
	private final StringBuffer log;

	/**
	 * Kept as a set, so registering the same listener twice notifies it once, and notification
	 * order is not fixed.
	 */
	private final Set<IExperimentLogListener> listeners = new HashSet<>();

	public ExperimentLogger() {
		this.log = new StringBuffer();
		this.log.append("Logger initialized\n");
	}
	
	@Override
	public void log(String text) {
		// Each entry reads "current local date-time: text" and ends in a newline.
		String newText = LocalDateTime.now()+ ": " + text + "\n";
		log.append(newText);
		listeners.forEach(l -> l.append(newText));
	}

	@Override
	public String getLog() {
		return log.toString();
	}

	@Override
	public void addListener(IExperimentLogListener experimentLogView) {
		listeners.add(experimentLogView);		
	}

	@Override
	public void removeListener(IExperimentLogListener experimentLogView) {
		listeners.remove(experimentLogView);		
	}


}
