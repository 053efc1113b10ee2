/*
 * Immutable parameters that carry a notification-disabled flag and the imported scenario's name,
 * built through the Lombok builder.
 */
package com.garlania.service.business.command.custom_params;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class ImportScenarioNotificationCustomParams extends CustomParams {
    public final boolean disabledNotification;
    public final String importedScenarioName;
}
