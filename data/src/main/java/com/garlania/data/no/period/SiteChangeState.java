package com.garlania.data.no.period;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.experiment.snapshot.PersistableSnapshot;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.experiment.snapshot.SdsAdditionalParametersConverter;
import com.garlania.data.no.ANOPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A facility (or group) opens or closes at the start of a period. As a scenario object it is an
 * input of simulation and optimization; as part of an optimization result (no scenario) it is a
 * change the solution makes. A snapshot of the facility and period ({@link #getAdditionalInfo()})
 * is kept, so a result can still show them ("wrappers") after they were renamed or deleted.
 */
@Entity(name = "SiteChangeState")
@Getter
@Setter
@NoArgsConstructor
public class SiteChangeState extends ANOPersistable {

	@ValidationField(rule = ValidationFieldRuleEnum.SITE_STATE_CHANGE_FACILITY_CHECK)
	@ManyToOne
	private AFacilityData facilityData;

	@ManyToOne
	private TimePeriod period;

	/** true: opens, false: closes. */
	private boolean open;

	private String description;

	/**
	 * Converted to text by SdsAdditionalParametersConverter; it starts empty so that the snapshot
	 * methods have an object to fill.
	 */
	@Convert(converter = SdsAdditionalParametersConverter.class)
	@Column(columnDefinition = "text")
	private SdsAdditionalParameters additionalInfo = new SdsAdditionalParameters();

	/**
	 * Cache of the restored facility; it is not stored. It is typed Object because the snapshot's
	 * restore result is untyped, and the getter checks its type.
	 */
	@Transient
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private Object facilityDataWrapper;

	@Transient
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private Object periodWrapper;

	public SiteChangeState(Scenario scenario) {
		super(scenario);
	}

	/** A change of a result (no scenario), with the snapshot of the facility and period. */
	public SiteChangeState(AFacilityData facilityData, TimePeriod period, boolean open) {
		this.facilityData = facilityData;
		this.period = period;
		this.open = open;
		// Fills the snapshot at once from the given facility and period.
		initBeforePersist();
	}

	/** Forgets the stand-ins, so they are built again from the (changed) snapshot. */
	public void init() {
		facilityDataWrapper = null;
		periodWrapper = null;
	}

	/** Records the current facility and period in the snapshot before storing. */
	public void initBeforePersist() {
		// The field can be set to null through its setter, so it is recreated before filling.
		if (additionalInfo == null) {
			additionalInfo = new SdsAdditionalParameters();
		}
		// Only source facilities are snapshotted; for other facility types, any earlier source
		// snapshot is left as it was.
		if (facilityData instanceof ISourceData source) {
			additionalInfo.initSource(source);
		}
		if (period != null) {
			additionalInfo.initPeriod(period);
		}
		init();
	}

	/** Stand-in of the facility built from the snapshot; null without one. */
	public ISourceData getFacilityDataWrapper() {
		if (facilityDataWrapper == null && additionalInfo != null) {
			facilityDataWrapper = restore(additionalInfo.getSource());
		}
		// If the restored object is not an ISourceData, this returns null but the field stays set,
		// so restoring is not retried until init() runs.
		return facilityDataWrapper instanceof ISourceData s ? s : null;
	}

	/** Stand-in of the period built from the snapshot; null without one. */
	public TimePeriod getPeriodWrapper() {
		if (periodWrapper == null && additionalInfo != null) {
			periodWrapper = restore(additionalInfo.getPeriod());
		}
		return periodWrapper instanceof TimePeriod p ? p : null;
	}

	/** The facility, or its stand-in when it is gone. */
	public AFacilityData getFacilityDataOrWrapper() {
		if (facilityData != null) {
			return facilityData;
		}
		return getFacilityDataWrapper() instanceof AFacilityData a ? a : null;
	}

	/** The period, or its stand-in when it is gone. */
	public TimePeriod getPeriodOrWrapper() {
		return period != null ? period : getPeriodWrapper();
	}

	/** Whether the change concerns the facility: it is the facility or a group holding it. */
	public boolean isAppliable(IFacilityData data) {
		if (facilityData == null || data == null) {
			return false;
		}
		// Uses an identity comparison, so an equal but distinct instance does not match. For a
		// group, data must be among its flat facilities.
		return facilityData == data
				|| facilityData instanceof IFacilityGroup g && g.getFlatFacilities().contains(data);
	}

	private static Object restore(PersistableSnapshot snapshot) {
		return snapshot == null ? null : snapshot.restore();
	}
}
