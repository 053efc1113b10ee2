package com.garlania.data.basic.facility;

/**
 * Kind of facility. The declaration order of the first four constants follows the facility tables
 * of an imported document (DCs, factories, customers, suppliers).
 */
public enum FacilityType {
	DC, FACTORY, CUSTOMER, SUPPLIER, GROUP;

	public String getI18nKey() {
		return "i18n-FacilityType-" + name();
	}
}
