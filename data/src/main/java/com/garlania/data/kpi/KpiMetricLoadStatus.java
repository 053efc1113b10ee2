package com.garlania.data.kpi;

public class KpiMetricLoadStatus {

	public static class NOT_LOADED {
	}
}
