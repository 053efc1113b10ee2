/*
 * Exposes the user who owns a process and when it was created.
 */
package com.garlania.service.services.administration;

import java.time.LocalDateTime;

public interface IAdministrationProcessInfo {

    String getUsername();

    LocalDateTime getCreationDateTime();
}
