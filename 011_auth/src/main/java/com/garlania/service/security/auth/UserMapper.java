/*
 * Converts between the User entity, the security UserDto and the ApiUser view. mapFromEntity feeds
 * authentication, and mapFromEntityToView copies fields out for API responses without the
 * password. mapToEntity builds a new entity from an API request, hashing the password with the
 * injected PasswordEncoder. Groups and roles are translated by two private switches.
 */
package com.garlania.service.security.auth;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.auth.UserStatus;
import com.garlania.service.api.user.ApiUser;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class UserMapper {

    private final PasswordEncoder passwordEncoder;

    public UserDto mapFromEntity(User user) {

        return UserDto.builder()
                .username(user.getUsername())
                .password(user.getPassword())
                .email(user.getEmail())
                .role(
                        mapRoleFrom(user.getGroup())
                )
                .enabled(
                        UserStatus.Active == user.getStatus()
                ).build();
    }

    public ApiUser mapFromEntityToView(User entity) {

        // Copies fields one by one; the password is not copied to the view.
        var view = new ApiUser();

        view.setId(entity.getId());
        view.setFirstName(entity.getFirstName());
        view.setLastName(entity.getLastName());
        view.setEmail(entity.getEmail());
        view.setUsergroup(entity.getGroup());
        view.setUsername(entity.getUsername());
        view.setPhone(entity.getPhone());
        view.setCountry(entity.getCountry());
        view.setOrganization(entity.getOrganization());
        view.setProfessionalField(entity.getProfessionalField());
        view.setJobTitle(entity.getJobTitle());
        view.setReferralSource(entity.getReferralSource());
        view.setStatus(entity.getStatus());
        view.setFeedbackRating(entity.getFeedbackRating());

        return view;
    }

    public String encode(String password) {
        return passwordEncoder.encode(password);
    }

    public User mapToEntity(ApiUser newUser) {

        var entity = new User();

        entity.setFirstName(newUser.getFirstName());
        entity.setLastName(newUser.getLastName());
        // The username is set from the email address, not from a separate username field.
        entity.setUsername(newUser.getEmail());
        // The raw request password is hashed here before it reaches the entity.
        entity.setPassword(
                passwordEncoder.encode(newUser.getPassword())
        );
        entity.setEmail(newUser.getEmail());
        entity.setGroup(newUser.getUsergroup());
        // New users always start with default settings rather than any taken from the request.
        entity.setSettings(UserSettings.DEFAULT);
        entity.setPhone(newUser.getPhone());
        entity.setCountry(newUser.getCountry());
        entity.setOrganization(newUser.getOrganization());
        entity.setProfessionalField(newUser.getProfessionalField());
        entity.setJobTitle(newUser.getJobTitle());
        entity.setReferralSource(newUser.getReferralSource());
        entity.setStatus(newUser.getStatus());
        // A missing feedback rating becomes 0.
        entity.setFeedbackRating(Optional.ofNullable(newUser.getFeedbackRating()).orElse(0));

        return entity;
    }

    /**
     * Maps each role to its matching group. A null role throws NullPointerException from the
     * switch, and the default arm covers any role not listed.
     */
    private UserGroup mapRoleTo(UserRole role) {

        return switch (role) {
            case UNKNOWN_USER -> UserGroup.UnknownUser;
            case USER -> UserGroup.User;
            case SERVER_ADMIN -> UserGroup.ServerAdmin;
            case PLE -> UserGroup.Ple;
            case TRIAL -> UserGroup.Trial;
            default -> UserGroup.UnknownUser;
        };

    }

    /**
     * Inverse of mapRoleTo. A null group throws NullPointerException here, so mapFromEntity needs
     * every user to have a group.
     */
    private UserRole mapRoleFrom(UserGroup role) {

        return switch (role) {
            case UnknownUser -> UserRole.UNKNOWN_USER;
            case User -> UserRole.USER;
            case ServerAdmin -> UserRole.SERVER_ADMIN;
            case Ple -> UserRole.PLE;
            case Trial -> UserRole.TRIAL;
            default -> UserRole.UNKNOWN_USER;
        };

    }

}
