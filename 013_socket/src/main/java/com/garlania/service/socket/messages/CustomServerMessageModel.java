/*
 * Holds a notification pushed to clients: an i18n message key, an optional title and parameters, a
 * severity and an auto-close flag. The builder defaults the severity to ERROR and the flag to
 * false, and NON_NULL drops unset fields from the JSON.
 */
package com.garlania.service.socket.messages;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CustomServerMessageModel {

    //i18n
    private String i18nMessage;

    //i18n
    private String i18nTitle;

    private List<String> messageParamList;

    @Builder.Default
    private CustomServerMessageNotificationType notificationType = CustomServerMessageNotificationType.ERROR;
    /**
     * Because this field is final and initialized, Lombok gives it no setter and leaves it out of
     * the builder, so every instance serializes the same type value.
     */
    private final String type = "custom-server-message";

    @Builder.Default
    private boolean withoutAutoClose = false;

    /**
     * Only the message key and the severity are required. The builder sets a default severity, but
     * the setter can still clear it to null.
     */
    public boolean valid() {
        return i18nMessage != null &&
                notificationType != null;
    }
}
