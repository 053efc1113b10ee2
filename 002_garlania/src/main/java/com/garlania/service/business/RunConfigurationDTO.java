/*
 * Carries a run configuration id and its list of named parameters, and can build a name-to-value
 * map limited to a given set of names.
 */
package com.garlania.service.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RunConfigurationDTO  {

    private long id;
    /**
     * Starts empty so addParameter works without setParameters being called first.
     */
    private List<RunConfigurationParameterDTO> parameters = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<RunConfigurationParameterDTO> getParameters() {
        return parameters;
    }

    public void setParameters(List<RunConfigurationParameterDTO> parameters) {
        this.parameters = parameters;
    }

    public void addParameter(String parameterName, Object parameter) {
        parameters.add(new RunConfigurationParameterDTO(parameterName, parameter));
    }

    public void addParameter(String parameterName, String entityPropertyName, Object parameter) {
        parameters.add(new RunConfigurationParameterDTO(parameterName, entityPropertyName, parameter));
    }

    /**
     * Keeps parameters whose name is in the whitelist and whose value is non-null, since
     * Collectors.toMap rejects null values. Two kept parameters with the same name make toMap
     * throw IllegalStateException. For example, a=1, b=null and c=2 with whitelist {a, b} give
     * {a=1}.
     */
    public Map<String, Object> getParameterNameToParameterMap(Set<String> whitelistPropertyNames) {
        return getParameters().stream()
                .filter(p -> whitelistPropertyNames.contains(p.getParameterName()) && Objects.nonNull(p.getParameter()))
                .map(p -> Map.entry(p.getParameterName(), p.getParameter()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
