/*
 * Carries a username and creation time set through the generated all-arguments constructor and
 * returns them unchanged from the two getters.
 */
package com.garlania.service.services.administration;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AdministrationProcessInfo implements IAdministrationProcessInfo {

    String username;
    LocalDateTime creationTime;

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public LocalDateTime getCreationDateTime() {
        return creationTime;
    }
}
