/*
 * Nine plain strings, any of which may be null when the profile lacks the value; none is checked
 * here.
 */
package com.garlania.service.api.support;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the demo request posted to the request-demo service, filled from the user's profile.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApiRequestDemoRequest {
    private String firstname;
    private String lastname;
    private String email;
    private String country;
    private String company;
    private String title;
    private String organization;
    private String phone;
    private String professionalfield;
}
