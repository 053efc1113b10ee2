/*
 * Display state of a facility's source (icon name, message, origin flag, color), produced by three
 * static factories that wrap the Lombok builder.
 */
package com.garlania.service.api.structure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FacilitySourceParams {
    private static final String COLOR_ERROR = "#DE3E26";
    private static final String COLOR_WARNING = "#F08621";
    private static final String COLOR_OK = "#00FF00";
    private String icon;
    private String message;
    private Boolean hasOrigin;
    private String color;

    /**
     * Sets only hasOrigin; icon, message and color stay null.
     */
    public static FacilitySourceParams linkable() {
        return FacilitySourceParams.builder()
                .hasOrigin(true)
                .build();
    }

    public static FacilitySourceParams changed(String difference) {
        return FacilitySourceParams.builder()
                .icon("about-filled")
                .hasOrigin(true)
                .message(difference)
                .color(COLOR_WARNING)
                .build();
    }

    /**
     * Unlike changed, hasOrigin is false and the error color is used.
     */
    public static FacilitySourceParams removed(String sourceParamMessage) {
        return FacilitySourceParams.builder()
                .icon("attention")
                .message(sourceParamMessage)
                .hasOrigin(false)
                .color(COLOR_ERROR)
                .build();
    }
}
