package com.garlania.data.kpi;

public class KpiMetricTypeCTS {
}
