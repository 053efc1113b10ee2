/*
 * Carries user feedback as an optional integer rating plus free text, with Lombok-generated
 * accessors and builder.
 */
package com.garlania.service.api.support;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApiFeedbackRequest {
    private Integer rating;
    private String text;
}
