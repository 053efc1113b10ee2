/*
 * Holds settings as a plain data object, created through Lombok's generated builder or
 * constructors and read or changed through generated getters and setters. The fields cover startup
 * behavior, validation skipping, number formatting, chart updates, license server address, export
 * path and the current project and scenario.
 */
package com.garlania.service.api.table;

import com.garlania.data.auth.UpdateStatisticsSpeed;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.ApiIdNameObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's all-arguments constructor takes the fields in declaration order, so moving or adding a
 * field changes its parameter list and breaks callers that pass arguments by position.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiUserSettings {

  @Getter
  @Setter
  public boolean showWelcomeScreenOnStartup;

  @Getter
  @Setter
  public boolean skipFeasibilityCheck;

  @Getter
  @Setter
  public boolean skipValidationOnExperimentStart;

  /**
   * Boxed fields such as this one can hold null, while the primitive boolean flags fall back to
   * false when never set.
   */
  @Getter
  @Setter
  public Long currentProjectId;

  @Getter
  @Setter
  private ApiIdNameObject fractionSeparator;

  @Getter
  @Setter
  private ApiIdNameObject thousandSeparator;

  @Getter
  @Setter
  private Integer maxFractionDigits;

  @Getter
  @Setter
  private Integer minFractionDigits;

  @Getter
  @Setter
  private Boolean systemNumberFormat;

  @Getter
  @Setter
  private String localeId;

  @Getter
  @Setter
  private Boolean updateChartsDuringSimulation;

  @Getter
  @Setter
  private UpdateStatisticsSpeed speedOfUpdateCharts;

  @Getter
  @Setter
  private Boolean showAdvancedSettings;

  @Getter
  @Setter
  private String licenseServer;

  @Getter
  @Setter
  private Integer licenseServerPort;

  @Getter
  @Setter
  private boolean updateOnStartup;

  @Getter
  @Setter
  public String exportPath;

  @Getter
  @Setter
  private Long currentScenarioId;

  @Getter
  @Setter
  private ScenarioType currentScenarioType;

  @Getter
  @Setter
  private boolean showExternalServicesAvailabilityPanel;

  @Getter
  @Setter
  private boolean sandboxDisclaimerAgree;
}
