/*
 * Serializable value object of user preferences with Lombok accessors, equals and a builder;
 * toBuilder copies an instance so a few fields can be changed.
 */
package com.garlania.data.auth;

import com.garlania.data.scenario.ScenarioType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Preferences of a user. Stored as JSON in the user row; replaced as a whole when changed.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class UserSettings implements Serializable {

	/** Settings of a new user. */
	public static final UserSettings DEFAULT = UserSettings.builder()
			.showWelcomeScreenOnStartup(true)
			.fractionSeparator("point")
			.thousandSeparator("comma")
			.minFractionDigits(0)
			.maxFractionDigits(2)
			.systemNumberFormat(true)
			.speedOfUpdateCharts(UpdateStatisticsSpeed.MEDIUM)
			.updateChartsDuringSimulation(true)
			.showAdvancedSettings(false)
			.showExternalServicesAvailabilityPanel(true)
			.build();

	/**
	 * Fields the builder leaves unset are false for primitives and null for boxed types; for
	 * example, DEFAULT has no localeId, currentProjectId or licenseServerPort.
	 */
	private boolean showWelcomeScreenOnStartup;
	private boolean skipValidation;
	private boolean skipFeasibilityCheck;
	/**
	 * This is the value that User.getCurrentProjectId returns.
	 */
	private Long currentProjectId;
	/** Id of the separator: "point", "comma" or "space". */
	private String thousandSeparator;
	/**
	 * Uses the same separator ids as thousandSeparator; DEFAULT uses "point".
	 */
	private String fractionSeparator;
	/**
	 * DEFAULT shows from 0 to 2 fraction digits.
	 */
	private Integer minFractionDigits;
	private Integer maxFractionDigits;
	private Boolean systemNumberFormat;
	private String localeId;
	/**
	 * DEFAULT uses MEDIUM, a five-second refresh delay.
	 */
	private UpdateStatisticsSpeed speedOfUpdateCharts;
	private Boolean updateChartsDuringSimulation;
	private Boolean showAdvancedSettings;
	private String licenseServer;
	private Integer licenseServerPort;
	private boolean updateOnStartup;
	private String exportPath;
	private Long currentScenarioId;
	private ScenarioType currentScenarioType;
	private boolean showExternalServicesAvailabilityPanel;
	/**
	 * Primitive flag, so a user who never answered reads as false.
	 */
	private boolean sandboxDisclaimerAgree;
}
