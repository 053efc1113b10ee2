/*
 * Common entity for every run configuration type, persisted with one joined table per subclass. It
 * links a configuration to its scenario, statistics, dashboard, KPI settings, time window choices
 * and optional pre- and post-processor custom types. The time window is resolved on demand:
 * timeTypeStart and timeTypeEnd pick which of the explicit dates, periods, initial state or the
 * scenario's periods supplies the start and the stop. Runs copy that result when their
 * configuration is set. The two processors are reached through several lookups keyed by interface
 * class or by property name, and all of them map onto the same two fields.
 */
package com.garlania.data.experiment;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.auth.AccessRule;
import com.garlania.data.auth.User;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.data.experiment.processing.IExperimentPreProcessor;
import com.garlania.data.import_export.ExportSettings;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.options.ExperimentResultsCompareTablePreferences;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.dashboard.DashboardData;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Base of all run configurations. One subclass per {@link ExperimentType}; the hierarchy is
 * stored with one table per class joined on the id.
 */
@Getter
@Setter
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "DTYPE", length = 63)
public abstract class ExperimentData implements IExperimentData, IGenericMultiCustomizedObject {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Set by the subclass constructor. getName and getText both derive from it, and it is stored
	 * by enum name.
	 */
	@Enumerated(EnumType.STRING)
	private ExperimentType type;

	/**
	 * Left out of export, so an exported configuration does not carry its scenario link.
	 */
	@ExportSettings(isExcluded = true)
	@ManyToOne
	private Scenario scenario;

	@Enumerated(EnumType.STRING)
	private AccessRule accessRule;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private User creator;

	/**
	 * Each rule applies only to the experiment types listed with it, so the same field is checked
	 * differently for simulation-like and last-mile configurations.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EXPERIMENT_STATISTICS_PRODUCT_UNIT_CONVERSIONS_VALIDATION, experimentType = {ExperimentType.SIMULATION, ExperimentType.RISK_ANALYSIS, ExperimentType.SAFETY_STOCK, ExperimentType.VARIATION, ExperimentType.COMPARISON})
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_TIME_STATS_UNIT_CONVERTIBLE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_DISTANCE_STATS_UNIT_CONVERTIBLE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_FINANCE_STATS_UNIT_CONVERTIBLE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ExportSettings(isSeparatePage = true, isKeyValue = true, whiteListProperties = {"details", "filters"})
	@OneToOne(cascade = CascadeType.ALL)
	private Settings statisticsSettings;

	@ExportSettings(isSeparatePage = true, isKeyValue = true, whiteListProperties = {"name", "chartType", "layoutData", "statistics", "detailKeys", "filters", "accumulative"})
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private DashboardData dashboardData;

	/**
	 * mappedBy "rc" means each KpiMetric owns the foreign key through its rc property. Adding to
	 * this list alone does not link a metric unless its rc is also set.
	 */
	@ExportSettings(isSeparatePage = true, isKeyValue = true)
	@OneToMany(mappedBy = "rc", cascade = CascadeType.ALL)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private List<KpiMetric> metrics = new ArrayList<>();

	/**
	 * As with metrics, KpiSettings holds the foreign key through its rc property.
	 */
	@OneToOne(mappedBy = "rc", cascade = CascadeType.ALL)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private KpiSettings kpiSettings;

	/** Stored as JSON by the type's converter. */
	@ExportSettings(isExcluded = true)
	@Column(columnDefinition = "text")
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Convert(converter = ExperimentResultsCompareTablePreferences.Converter.class)
	private ExperimentResultsCompareTablePreferences resultsCompareTablePreferences;

	/**
	 * Both ends default to AllPeriods, so a new configuration spans the whole scenario horizon.
	 */
	@Enumerated(EnumType.STRING)
	private ExperimentTimeType timeTypeStart = ExperimentTimeType.AllPeriods;

	@Enumerated(EnumType.STRING)
	private ExperimentTimeType timeTypeEnd = ExperimentTimeType.AllPeriods;

	/**
	 * Read only when timeTypeStart is SelectedDates.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EXPERIMENT_START_END_DATES_VALIDATION, experimentType = {ExperimentType.SIMULATION, ExperimentType.RISK_ANALYSIS, ExperimentType.SAFETY_STOCK, ExperimentType.VARIATION, ExperimentType.COMPARISON})
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private LocalDateTime startDate;

	/**
	 * Read only when timeTypeEnd is SelectedDates.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private LocalDateTime stopDate;

	/**
	 * Read only when timeTypeStart is SelectedPeriods. endPeriod is the matching value for
	 * timeTypeEnd.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EXPERIMENT_PERIODS_VALIDATION, experimentType = {ExperimentType.NETWORK_OPTIMIZATION, ExperimentType.COST_TO_SERVE})
	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private TimePeriod startPeriod;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private TimePeriod endPeriod;

	/**
	 * Supplies both ends when either time type is InitialState, which gives a zero-length window
	 * if both are.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.SIM_EXP_INITIAL_STATE_EMPTY_VALUE, experimentType = {ExperimentType.SIMULATION, ExperimentType.RISK_ANALYSIS, ExperimentType.SAFETY_STOCK, ExperimentType.VARIATION, ExperimentType.COMPARISON})
	@ValidationField(rule = ValidationFieldRuleEnum.EXPERIMENT_INITIAL_STATE_DATE_VALIDATION, experimentType = {ExperimentType.SIMULATION, ExperimentType.RISK_ANALYSIS, ExperimentType.SAFETY_STOCK, ExperimentType.VARIATION, ExperimentType.COMPARISON})
	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private InitialState initialState;

	@ExportSettings(isSeparatePage = true, isKeyValue = true)
	@OneToOne(cascade = CascadeType.ALL)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private CustomType<IExperimentPreProcessor> preProcessor;

	@ExportSettings(isSeparatePage = true, isKeyValue = true)
	@OneToOne(cascade = CascadeType.ALL)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private CustomType<IExperimentPostProcessor> postProcessor;

	/** Set when the configuration was saved since it was loaded; not stored. */
	@Transient
	private boolean changed;

	/** Status of the last run; kept in memory only. */
	@Transient
	private RunStatusDetails property;

	/**
	 * Subclasses pass their own constant, and that constant fixes the type for the life of the
	 * instance.
	 */
	protected ExperimentData(ExperimentType type) {
		this.type = type;
	}

	@Override
	public String getName() {
		// Returns the message code of the type, not a translated name.
		return type == null ? null : type.getShortName();
	}

	@Override
	public String getText() {
		return getName();
	}

	@Override
	public Long getScenarioId() {
		return scenario == null ? null : scenario.getId();
	}

	@Override
	public Long getProjectId() {
		return scenario == null ? null : scenario.getProjectId();
	}

	/** First day of the experiment, derived from {@link #getTimeTypeStart()}. */
	@Override
	public LocalDateTime getActualStartDate() {
		// No time type means no start, and the switch below is never reached with null.
		if (timeTypeStart == null) {
			return null;
		}
		return switch (timeTypeStart) {
			case SelectedDates -> startDate;
			// The period's start date is turned into midnight at the beginning of that day.
			case SelectedPeriods -> startPeriod == null ? null : startPeriod.getStartDate().atStartOfDay();
			case InitialState -> initialState == null ? null : initialState.getDateTime();
			// Takes the earliest non-null start date among the scenario's periods, at midnight.
			// For example, periods starting on days d2 and d1, with d1 earlier, give d1 00:00.
			// With no dated periods it falls back to the scenario's own start date time, or null
			// without a scenario.
			case AllPeriods -> scenarioPeriods().stream()
					.map(TimePeriod::getStartDate)
					.filter(Objects::nonNull)
					.min(Comparator.naturalOrder())
					.map(d -> d.atStartOfDay())
					.orElse(scenario == null ? null : scenario.getStartDateTime());
		};
	}

	/** Last day of the experiment, derived from {@link #getTimeTypeEnd()}. */
	@Override
	public LocalDateTime getActualStopDate() {
		if (timeTypeEnd == null) {
			return null;
		}
		return switch (timeTypeEnd) {
			case SelectedDates -> stopDate;
			// The end period's end date also becomes midnight at the beginning of that day, not
			// the day's close.
			case SelectedPeriods -> endPeriod == null ? null : endPeriod.getEndDate().atStartOfDay();
			case InitialState -> initialState == null ? null : initialState.getDateTime();
			// Takes the latest non-null period end date. Unlike the start there is no scenario
			// fallback, so with no dated periods the stop is null.
			case AllPeriods -> scenarioPeriods().stream()
					.map(TimePeriod::getEndDate)
					.filter(Objects::nonNull)
					.max(Comparator.naturalOrder())
					.map(d -> d.atStartOfDay())
					.orElse(null);
		};
	}

	private List<TimePeriod> scenarioPeriods() {
		// Treats a missing scenario or a null period list as empty, so the stream code above never
		// sees null.
		return scenario == null || scenario.getPeriods() == null ? List.of() : scenario.getPeriods();
	}

	/** Copies the time window settings of another configuration. */
	public void copyTimeSettingsFrom(IExperimentData other) {
		// Copies references only. The periods and initial state are shared with other, not
		// duplicated, and other must not be null.
		this.timeTypeStart = other.getTimeTypeStart();
		this.timeTypeEnd = other.getTimeTypeEnd();
		this.startDate = other.getStartDate();
		this.stopDate = other.getStopDate();
		this.startPeriod = other.getStartPeriod();
		this.endPeriod = other.getEndPeriod();
		this.initialState = other.getInitialState();
	}

	/**
	 * A clone has not been saved yet, so it is not marked changed; the processors it copied are
	 * owned by the clone.
	 */
	@Override
	public void postClone(IExperimentData source, boolean rcToRun, EntityManager entityManager) {
		// Both owners are reset so that the copied custom types point at the clone instead of at
		// source. rcToRun and entityManager are not used here.
		changed = false;
		if (preProcessor != null) {
			preProcessor.setOwner(this);
		}
		if (postProcessor != null) {
			postProcessor.setOwner(this);
		}
	}

	public void setPreProcessorClass(Class<?> cls) {
		// asSubclass throws ClassCastException when cls does not implement the processor
		// interface. A null class clears the processor.
		this.preProcessor = cls == null ? null : new CustomType<>(cls.asSubclass(IExperimentPreProcessor.class), this);
	}

	public void setPostProcessorClass(Class<?> cls) {
		this.postProcessor = cls == null ? null : new CustomType<>(cls.asSubclass(IExperimentPostProcessor.class), this);
	}

	@Override
	public String getPreProcessorClsName() {
		return preProcessor == null ? null : preProcessor.getClsName();
	}

	@Override
	public String getPostProcessorClsName() {
		return postProcessor == null ? null : postProcessor.getClsName();
	}

	/** The custom-type classes this configuration can hold. */
	@Override
	public List<Class<?>> getCTClasses() {
		// Lists only the two processor interfaces. getCustomType and setCustomType accept exactly
		// these.
		return List.of(IExperimentPreProcessor.class, IExperimentPostProcessor.class);
	}

	/** The custom type held for the given custom-type interface, or null. */
	@Override
	@SuppressWarnings("unchecked")
	public <T> CustomType<T> getCustomType(Class<T> ctClass) {
		// The comparison is by class identity, so a sub-interface of either processor interface
		// yields null.
		if (ctClass == IExperimentPreProcessor.class) {
			return (CustomType<T>) preProcessor;
		}
		if (ctClass == IExperimentPostProcessor.class) {
			return (CustomType<T>) postProcessor;
		}
		return null;
	}

	@Override
	public void setCustomType(CustomType ct, Class<?> ctClass) {
		if (ctClass == IExperimentPreProcessor.class) {
			preProcessor = ct;
		} else if (ctClass == IExperimentPostProcessor.class) {
			postProcessor = ct;
		} else {
			// Any class other than the two processor interfaces is rejected, rather than ignored
			// as the getter does.
			throw new IllegalArgumentException("No custom type for " + ctClass);
		}
	}

	@Override
	public String[] getCTFieldNames() {
		// These names must match the cases in getCustomType(String), or the by-name lookups return
		// null.
		return new String[] { "preProcessor", "postProcessor" };
	}

	@Override
	public CustomType<?> getCustomTypeOfField(String fieldName) {
		return getCustomType(fieldName);
	}

	/** The custom type stored in the named property ("preProcessor", "postProcessor", ...). */
	public CustomType<?> getCustomType(String propertyName) {
		// A switch on a null String throws NullPointerException. Unknown names yield null.
		return switch (propertyName) {
			case "preProcessor" -> preProcessor;
			case "postProcessor" -> postProcessor;
			default -> null;
		};
	}

	@Override
	public CustomType<?> getCustomTypeInstance(String propertyName) {
		return getCustomType(propertyName);
	}

	/** A new instance of the class held for the given custom-type interface, or null. */
	@Override
	public <T> T getCustomTypeInstance(Class<T> ctClass) {
		CustomType<T> ct = getCustomType(ctClass);
		return ct == null ? null : ct.getInstance();
	}

	@Override
	public boolean isCustomTypeEmpty(Class<?> ctClass) {
		CustomType<?> ct = getCustomType(ctClass);
		// A missing custom type counts as empty.
		return ct == null || ct.isEmpty();
	}

	@Override
	public boolean isCustomTypeResolved(Class<?> ctClass) {
		CustomType<?> ct = getCustomType(ctClass);
		// A missing custom type counts as unresolved.
		return ct != null && ct.isResolved();
	}

	public String getCustomTypeClassName(Class<?> ctClass) {
		CustomType<?> ct = getCustomType(ctClass);
		return ct == null ? null : ct.getClsName();
	}

	@SuppressWarnings("unchecked")
	public <T> Class<? extends T> getCustomTypeClass(Class<T> ctClass) {
		CustomType<T> ct = getCustomType(ctClass);
		// Unchecked cast of the held class to a subtype of ctClass. The check is only as sound as
		// the class stored through the setters.
		return ct == null ? null : (Class<? extends T>) ct.getCls();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
