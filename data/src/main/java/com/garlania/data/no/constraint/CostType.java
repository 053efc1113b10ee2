package com.garlania.data.no.constraint;

public enum CostType {
	CLOSE, CO2, CUSTOMER_TARIFF, FIXED, IN, OPEN, OUT, PENALTY, PRODUCTION, REVENUE, STORAGE, SUPPLY, TARIFF, TRANSPORT;
}
