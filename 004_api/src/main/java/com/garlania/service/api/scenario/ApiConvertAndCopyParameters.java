/*
 * Holds options for a convert-and-copy operation; the flags default to true, tables starts as an
 * empty list, and the other fields start null.
 */
package com.garlania.service.api.scenario;

import java.util.ArrayList;
import java.util.List;

public class ApiConvertAndCopyParameters {
    public String resultName;
    public Long projectId;
    public Boolean needToImportExperiments = true;
    public List<String> experimentResultIdList;
    public List<String> tables = new ArrayList<>();
    public boolean exportExternalTables = true;
    public boolean exportEmptyAndDefaultData = true;
    public boolean isContainFormulas = true;
    public boolean overrideExistingProjectConversionRules = true;
}
