/*
 * Request body naming the scenarios to export as id/name pairs, plus a folder name, with Lombok
 * getters, equality, toString and an empty constructor.
 */
package com.garlania.service.api.import_export;

import com.garlania.service.api.ApiIdNameObject;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class ApiExportRequest {

    /**
     * Sets only scenarios, leaving folderName null.
     */
    public ApiExportRequest(List<ApiIdNameObject> scenarios) {
        this.scenarios = scenarios;
    }

    public List<ApiIdNameObject> scenarios;
    public String folderName;
}
