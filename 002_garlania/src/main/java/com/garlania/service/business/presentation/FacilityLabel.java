/*
 * Base for a map marker that groups one or more facilities. The constructor classifies the label
 * from the flattened facility set, and addFacility grows the group and rewrites the title.
 * Subclasses place the marker in updateXY, which update calls only when the zoom changes and
 * clearCache calls every time. The type decides the image size and the default size.
 */
package com.garlania.service.business.presentation;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.project.PresentationFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FacilityLabel<T extends IFacilityData> {

	private final static int CUSTOMER_DEFAULT_SIZE = 3;
	private final static int SUPPLIER_DEFAULT_SIZE = 5;
	private final static int DC_DEFAULT_SIZE = 5;
	private final static int FACTORY_DEFAULT_SIZE = 5;
	public final static int SITE = 1;
	public final static int CLIENT = 2;
	public final static int SUPPLIER = 3;
	public final static int FACTORY = 4;
	public final static int GFA_SITE = 5;
	public final static int MIX = 6;

	private int type;

	/**
	 * Keeps the given items in order, duplicates included; only addFacility rejects duplicates.
	 */
	private final List<T> facilityDatas;
	private boolean visible = true;
	private final String description;
	private String title;
	private boolean selected = false;
	private boolean filtered;

	/**
	 * Starts at -1 so the first update call always positions the label.
	 */
	protected int cachedZoom = -1;

	private int imageSize = 0;

	protected int locationX = 0;
	protected int locationY = 0;

	protected int imageWidth;
	protected int imageHeight;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public FacilityLabel(String title, String description, List<T> fDatas) {
		this.title = title;
		this.description = description;
		facilityDatas = new ArrayList<>();

		// A set, so a facility reached through several inputs is counted once.
		Set<FacilityData> flatFacilities = new HashSet<>();
		fDatas.forEach(d -> flatFacilities.addAll(PersistableUtilities.getFlatFacilitiesList(d)));

		facilityDatas.addAll(fDatas);

		int hasCustomers = 1;
		int hasSites = 1;
		int hasFactories = 1;
		int hasSuppliers = 1;

		// Distinct primes per facility kind: the product identifies a single-kind label
		for (FacilityData fData : flatFacilities) {
			if (fData instanceof SiteData) {
				SiteData site = (SiteData) fData;
				if (site.getFacilityType() == FacilityType.FACTORY) {
					hasFactories = 7;
				} else {
					hasSites = 5;
				}
			} else if (fData instanceof CustomerData) {
				hasCustomers = 3;
			} else if (fData instanceof SupplierData) {
				hasSuppliers = 11;
			}
		}

		// Example: customers only gives 3, which is CLIENT; customers plus sites gives 15 and an
		// empty input gives 1, and both of those are MIX.
		int mult = hasCustomers * hasSites * hasFactories * hasSuppliers;
		switch (mult) {

		case 3:
			type = CLIENT;
			break;

		case 11:
			type = SUPPLIER;
			break;

		case 5:
			type = SITE;
			break;

		case 7:
			type = FACTORY;
			break;

		default:
			type = MIX;
			break;
		}

		// Client markers get 20; every other type, MIX included, gets 40.
		imageSize = type == CLIENT ? 20 : 40;
	}

	public FacilityLabel(String title, String description, T fData) {
		this(title, description, Collections.singletonList(fData));
	}

	public String getTitle() {
		return title;
	}

	public List<T> getFacilityDatas() {
		return facilityDatas;
	}

	/**
	 * Rebuilt on each call, and the order is not defined because it passes through a HashSet.
	 */
	public List<FacilityData> getFlatFacilityDatas() {
		Set<FacilityData> flatSet = new HashSet<>();
		facilityDatas.forEach(d -> flatSet.addAll(PersistableUtilities.getFlatFacilitiesList(d)));
		return new ArrayList<>(flatSet);
	}

	protected abstract void updateXY();

	@Override
	public String toString() {
		return title;
	}

	/**
	 * GFA_SITE can only be set through setType; MIX falls back to the customer size.
	 */
	public int getDefaultSize() {

		if (type == SITE || type == GFA_SITE) {
			return DC_DEFAULT_SIZE;
		} else if (type == CLIENT) {
			return CUSTOMER_DEFAULT_SIZE;
		} else if (type == SUPPLIER) {
			return SUPPLIER_DEFAULT_SIZE;
		} else if (type == FACTORY) {
			return FACTORY_DEFAULT_SIZE;
		} else {
			return CUSTOMER_DEFAULT_SIZE;
		}
	}

	/**
	 * Repositions at the current cachedZoom without checking whether the zoom changed.
	 */
	public void clearCache() {
		updateXY();
	}

	public void update(int selectedZoom) {
		if (cachedZoom != selectedZoom) {
			cachedZoom = selectedZoom;
			updateXY();
		}
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Title example for a label built from one facility titled "A": adding B gives "A, B", adding
	 * C gives "A, B...(3)" without C's name, and adding D replaces the count to give "A, B...(4)".
	 * The count step relies on the "(" written by the size-3 step.
	 */
	public void addFacility(T data) {
		if (facilityDatas.contains(data)) {
			return;
		}
		facilityDatas.add(data);
		if (facilityDatas.size() > 3) {
			this.title = title.substring(0, this.title.lastIndexOf("(")) + "(" + facilityDatas.size() + ")";
		} else if (facilityDatas.size() == 3) {
			this.title = title + "..." + "(" + facilityDatas.size() + ")";
		} else {
			this.title = title + ", " + data.getName();
		}

	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Shifts locationX by half the width change so the marker keeps its centre; going from 0 to 20
	 * moves x from 100 to 90. Integer division drops half a pixel on odd changes.
	 */
	public void setImageWidth(int imageWidth) {
		this.locationX -= ((imageWidth - this.imageWidth) / 2);
		this.imageWidth = imageWidth;
	}

	/**
	 * Same centring rule as setImageWidth, applied to y.
	 */
	public void setImageHeight(int imageHeight) {
		this.locationY -= ((imageHeight - this.imageHeight) / 2);
		this.imageHeight = imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageSize() {
		return imageSize;
	}

	public int getLocationX() {
		return locationX;
	}

	public int getLocationY() {
		return locationY;
	}

	public void setLocationX(int locationX) {
		this.locationX = locationX;
	}

	public void setLocationY(int locationY) {
		this.locationY = locationY;
	}

	public boolean isFiltered() {
		return filtered;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	/**
	 * True when any flattened facility passes the filter; a label with no facilities never
	 * matches.
	 */
	public boolean match(PresentationFilter filter) {
		return getFlatFacilityDatas().stream().anyMatch(f -> filter.facilityMatches(f));
	}
}
