/*
 * Holds only the job id, a primitive long that is 0 when the no-argument constructor is used.
 */
package com.garlania.service.api.import_export;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The id of the export job that was started.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiExportResponse {

    public long jobId;
}
