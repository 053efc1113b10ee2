/*
 * Export request that adds database connection properties to the scenario list and folder name
 * inherited from ApiExportRequest.
 */
package com.garlania.service.api.import_export;

import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.service.api.ApiIdNameObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok's equality here does not include superclass fields by default, so it compares only
 * dbConnectionProperties; the all-args constructor likewise takes only that field.
 */
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiExportToDatabaseRequest extends ApiExportRequest {

    public DBConnectionProperties dbConnectionProperties;

    /**
     * Sets scenarios through the parent constructor and leaves folderName null.
     */
    public ApiExportToDatabaseRequest(List<ApiIdNameObject> scenarios, DBConnectionProperties dbConnectionProperties) {
        super(scenarios);
        this.dbConnectionProperties = dbConnectionProperties;
    }
}
