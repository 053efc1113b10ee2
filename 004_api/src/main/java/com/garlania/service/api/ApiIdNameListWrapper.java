/*
 * Turns a JSON array string into a list of ApiIdNameObject entries with Jackson when the wrapper
 * is built. A parse error is logged as a warning and leaves the list empty instead of being
 * thrown.
 */
package com.garlania.service.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Capsule for the import idName list
 */
@Getter
@Setter
@NoArgsConstructor
@Slf4j
public class ApiIdNameListWrapper {

    private List<ApiIdNameObject> idNames;

    public ApiIdNameListWrapper(String scenarioList) {
        idNames = bindToScenarioIdNameList(scenarioList);
    }

    private List<ApiIdNameObject> bindToScenarioIdNameList(String scenarioList) {
        List<ApiIdNameObject> sourceScenarioIdNameList = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // Arrays.asList returns a fixed-size list, so later add or remove calls on idNames
            // throw UnsupportedOperationException.
            sourceScenarioIdNameList = Arrays.asList(objectMapper.readValue(
                    scenarioList, ApiIdNameObject[].class));

        } catch (JsonProcessingException e) {
            log.warn("i18n-AnErrorDuringImportOccurred {}", e.getMessage());
        }

        return sourceScenarioIdNameList;
    }

}
