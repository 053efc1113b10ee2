/*
 * Lombok-generated accessors, builder and constructors make this a mutable holder for one banner
 * button's style, action, action parameters, label and icons.
 */
package com.garlania.service.api.banner.button;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiBannerButton {
    private ApiBannerButtonType buttonType;
    private ApiBannerButtonActionData actionData;
    private ApiBannerButtonActionType actionType;
    private String buttonSize;
    private String label;
    private String prefixIcon;
    private String suffixIcon;
}
