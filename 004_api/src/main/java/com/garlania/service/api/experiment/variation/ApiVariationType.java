/*
 * Lists five kinds of variation, each paired with a display-name string of the form
 * i18n-Variation_ followed by the kind, which the constructor stores and Lombok exposes through a
 * getter.
 */
package com.garlania.service.api.experiment.variation;

import lombok.Getter;

@Getter
public enum ApiVariationType {
    NUMBER_RANGE("i18n-Variation_NumberRange"),
    LINK_LIST("i18n-Variation_LinkList"),
    MULTIPLE_LINK_LIST("i18n-Variation_MultipleLinkList"),
    SOURCING_SPLIT("i18n-Variation_SourcingSplit"),
    SCENARIO("i18n-Variation_Scenario");

    private final String displayName;

    ApiVariationType(String displayName) {
        this.displayName = displayName;
    }
}
