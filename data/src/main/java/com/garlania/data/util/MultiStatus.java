/*
 * Composite IStatus that keeps child statuses in insertion order and answers each query from them.
 * It is OK only if every child is OK, and it takes the detail methods from the first child that is
 * not OK. Its sources come from all children.
 */
package com.garlania.data.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Status made of several statuses. It is OK when all its children are OK; otherwise it reports
 * the first failing child.
 */
public class MultiStatus implements IStatus {

	private final List<IStatus> statuses = new ArrayList<>();

	public void add(IStatus status) {
		statuses.add(status);
	}

	public List<IStatus> getStatuses() {
		return statuses;
	}

	@Override
	public boolean isOK() {
		// An empty MultiStatus is OK, since allMatch is true on an empty stream.
		return statuses.stream().allMatch(IStatus::isOK);
	}

	private IStatus firstFailing() {
		return statuses.stream().filter(s -> !s.isOK()).findFirst().orElse(null);
	}

	@Override
	public Object getSeverity() {
		IStatus s = firstFailing();
		// With no failing child, the severity of the first child is reported; with no children at
		// all, null.
		return s != null ? s.getSeverity() : statuses.isEmpty() ? null : statuses.get(0).getSeverity();
	}

	@Override
	public String getMessageCode() {
		IStatus s = firstFailing();
		// When every child is OK there is nothing to report: an empty code here and empty
		// arguments below.
		return s != null ? s.getMessageCode() : "";
	}

	@Override
	public Object[] getArgs() {
		IStatus s = firstFailing();
		return s != null ? s.getArgs() : new Object[0];
	}

	@Override
	public List<?> getSources() {
		List<Object> sources = new ArrayList<>();
		// The sources of every child, OK or not, are joined in child order.
		statuses.forEach(s -> sources.addAll(s.getSources()));
		return sources;
	}

	@Override
	public Class<?> getSourceClazz() {
		IStatus s = firstFailing();
		return s != null ? s.getSourceClazz() : null;
	}
}
