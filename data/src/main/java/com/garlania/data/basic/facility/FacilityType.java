/*
 * Names the facility kinds, builds each kind's i18n key from the constant name and maps each kind
 * to its facility class.
 */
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

	/** The class of the facilities of this type; none for groups, which carry no icon. */
	public Class<? extends FacilityData<?>> getFacilityClass() {
		// The switch expression must cover every constant, so a new constant does not compile
		// until it is given a case here.
		return switch (this) {
			case DC -> DCData.class;
			case FACTORY -> FactoryData.class;
			case CUSTOMER -> CustomerData.class;
			case SUPPLIER -> SupplierData.class;
			case GROUP -> null;
		};
	}
}
