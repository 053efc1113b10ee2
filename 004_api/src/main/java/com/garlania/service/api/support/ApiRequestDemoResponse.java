/*
 * Outcome of a demo request; success is false unless set, and errorText is only meaningful then.
 */
package com.garlania.service.api.support;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the request-demo service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApiRequestDemoResponse {
    private boolean success;
    /**
     * Reason of the failure when success is false
     */
    private String errorText;
}
