/*
 * Copies a User entity's profile fields one by one into a new ApiUser view, as a Spring-managed
 * component that holds no state of its own.
 */
package com.garlania.service.api.mapper.user;

import com.garlania.data.auth.User;
import com.garlania.service.api.user.ApiUser;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@NoArgsConstructor
public class UserToApiMapper {

    /**
     * The argument must not be null, since the first getter call would throw a
     * NullPointerException; each call returns a fresh ApiUser.
     */
    public ApiUser mapFromEntityToView(User user) {
        ApiUser user1 = new ApiUser();
        user1.setId(user.getId());
        user1.setFirstName(user.getFirstName());
        user1.setLastName(user.getLastName());
        user1.setEmail(user.getEmail());
        // The entity's group is copied into the view's usergroup property.
        user1.setUsergroup(user.getGroup());
        user1.setUsername(user.getUsername());
        user1.setPhone(user.getPhone());
        user1.setCountry(user.getCountry());
        user1.setOrganization(user.getOrganization());
        user1.setProfessionalField(user.getProfessionalField());
        user1.setJobTitle(user.getJobTitle());
        user1.setReferralSource(user.getReferralSource());
        user1.setStatus(user.getStatus());
        user1.setFeedbackRating(user.getFeedbackRating());
        return user1;
    }
}
