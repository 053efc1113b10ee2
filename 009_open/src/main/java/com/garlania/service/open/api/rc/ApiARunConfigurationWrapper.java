/*
 * Wraps each concrete ApiARunConfiguration subtype in a matching wrapper class so that a run
 * configuration can be written as JSON and read back as the right type, with the className
 * property naming the wrapper. The static factory finds the wrapper class from the configuration's
 * exact runtime class, creates it by reflection, sets className and passes the configuration to
 * the subclass through setGenericConfiguration. Each subclass keeps one typed configuration field
 * and exposes it through the two abstract accessors. The subtype annotation and the lookup map
 * list the same twelve wrappers, so adding a subtype means adding an entry to both.
 */
package com.garlania.service.open.api.rc;

import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiCTORC;
import com.garlania.service.api.experiment.ApiComparisonRC;
import com.garlania.service.api.experiment.ApiCostToServeRc;
import com.garlania.service.api.experiment.ApiGfaRunConfiguration;
import com.garlania.service.api.experiment.ApiGfaWithRoadsRunConfiguration;
import com.garlania.service.api.experiment.ApiLastMileOptimizationRunConfiguration;
import com.garlania.service.api.experiment.ApiNORC;
import com.garlania.service.api.experiment.ApiRARC;
import com.garlania.service.api.experiment.ApiSSRC;
import com.garlania.service.api.experiment.ApiSimulationRunConfiguration;
import com.garlania.service.api.experiment.ApiTORC;
import com.garlania.service.api.experiment.ApiVariationRC;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * With EXISTING_PROPERTY, Jackson reads the type id from className but relies on the ordinary
 * className getter to write it, so className must already be set when an instance is serialized.
 */
@Data

@NoArgsConstructor
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "className")
@JsonSubTypes({
        // These entries carry no explicit name, so each type id defaults to the wrapper's
        // unqualified class name, which is the same string the factory stores in className.
        @JsonSubTypes.Type(value = ApiComparisonRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiGfaRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiGfaWithRoadsRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiNORunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiRiskAnalysisRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiSimulationRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiSafetyStockRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiVariationRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiLastMileOptimizationRunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiTORunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiCTORunConfigurationWrapper.class),
        @JsonSubTypes.Type(value = ApiCostToServeRunConfigurationWrapper.class)
})
@AllArgsConstructor
public abstract class ApiARunConfigurationWrapper {
    private String className;

    // Ignored by Jackson, so this generic accessor adds no extra property and only the subclass's
    // typed configuration field is serialized.
    @JsonIgnore
    public abstract ApiARunConfiguration getGenericConfiguration();

    @JsonIgnore
    public abstract void setGenericConfiguration(ApiARunConfiguration rc);

    // Keyed by exact runtime class; Map.ofEntries rejects duplicate keys when the class initializes.
    private static Map<Class<? extends ApiARunConfiguration>,Class<? extends ApiARunConfigurationWrapper>> alxRCToOpenapiRCClassesMap = Map.ofEntries(
            Map.entry(ApiComparisonRC.class, ApiComparisonRunConfigurationWrapper.class),
            Map.entry(ApiGfaRunConfiguration.class, ApiGfaRunConfigurationWrapper.class),
            Map.entry(ApiGfaWithRoadsRunConfiguration.class, ApiGfaWithRoadsRunConfigurationWrapper.class),
            Map.entry(ApiNORC.class, ApiNORunConfigurationWrapper.class),
            Map.entry(ApiRARC.class, ApiRiskAnalysisRunConfigurationWrapper.class),
            Map.entry(ApiSimulationRunConfiguration.class, ApiSimulationRunConfigurationWrapper.class),
            Map.entry(ApiSSRC.class, ApiSafetyStockRunConfigurationWrapper.class),
            Map.entry(ApiVariationRC.class, ApiVariationRunConfigurationWrapper.class),
            Map.entry(ApiLastMileOptimizationRunConfiguration.class, ApiLastMileOptimizationRunConfigurationWrapper.class),
            Map.entry(ApiTORC.class, ApiTORunConfigurationWrapper.class),
            Map.entry(ApiCTORC.class, ApiCTORunConfigurationWrapper.class),
            Map.entry(ApiCostToServeRc.class, ApiCostToServeRunConfigurationWrapper.class));


    // Lookup matches the exact runtime class. A subclass of a mapped type, or any unmapped type,
    // finds no entry, and newInstance then throws NullPointerException. A null rc fails earlier,
    // at getClass.
    public static ApiARunConfigurationWrapper createApiRunConfiguration(ApiARunConfiguration rc) {

        Class<? extends ApiARunConfigurationWrapper> clazz =  alxRCToOpenapiRCClassesMap.get(rc.getClass());
        try {
            var configuration = clazz.newInstance();
            // Sets the id that Jackson writes out. For example, an ApiNORC produces the className
            // "ApiNORunConfigurationWrapper".
            configuration.className = configuration.getClass().getSimpleName();
            configuration.setGenericConfiguration(rc);
            return configuration;
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures, such as a wrapper with no accessible no-argument constructor,
            // are rethrown unchecked, so callers do not have to handle checked exceptions.
            throw new RuntimeException(e);
        }

    }


}
