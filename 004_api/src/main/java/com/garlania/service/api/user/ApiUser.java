/*
 * Represents a user in both directions: read from registration and update requests, and written in
 * responses. Jackson's WRITE_ONLY access lets password be read from incoming JSON but leaves it
 * out of JSON written by Jackson. Lombok's Data still includes password in toString and equality.
 */
package com.garlania.service.api.user;

import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserStatus;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as shown to clients and as received at registration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiUser {
    public Long id;
    public String username;
    /**
     * Raw password: only read from requests (registration, password change), never written out
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String password;
    public String firstName;
    public String lastName;
    public String email;
    public UserGroup usergroup;
    public String phone;
    public String country;
    public String organization;
    public String professionalField;
    public String jobTitle;
    public String referralSource;
    public UserStatus status;
    /**
     * Boxed, so null when no rating is set.
     */
    public Integer feedbackRating;
    /**
     * Id of the user's current session (administration list); null when not logged in
     */
    public String sessionId;
}
