/*
 * Response holding an import job id and an error string, with Lombok builder, constructors,
 * getters, equality and toString.
 */
package com.garlania.service.api.import_export;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Builder
public class ApiImportResponse {

    public long jobId;
    public String error;

    /**
     * Sets only jobId, leaving error null.
     */
    public ApiImportResponse(long jobId) {
        this.jobId = jobId;
    }
}
