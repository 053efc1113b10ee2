package com.garlania.data.kpi;

public class KpiMetricDestinationType {

	public static class DASHBOARD {
	}

	public static class RESULT_OPTIONS {
	}

	public static class RESULT_OPTIONS_COMPARISON {
	}

	public static class SELECTION {
	}
}
