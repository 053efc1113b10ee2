package com.garlania.data.kpi;

public class KpiUnitConversionException {
}
