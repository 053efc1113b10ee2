package com.garlania.service.api;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Object containing flag if all elements are checked.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class ApiCheckUncheckResponse {

    /**
     * Indicates if all records are checked
     */
    private boolean allChecked;

}
