/*
 * Visual styles for banner buttons, each bound to a fixed lowercase string that Jackson writes in
 * place of the constant name.
 */
package com.garlania.service.api.banner.button;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public enum ApiBannerButtonType {
    DEFAULT("default"),
    LINK("link"),
    TEXT_LINK("text-link"),
    SUBTLE("subtle"),
    ACCENT_ORANGE("accent-orange"),
    ACCENT_BLUE("accent-blue"),
    DARK("dark"),
    LIGHT_GREY("light-grey"),
    WHITE("white");

    @JsonValue
    private final String description;

    ApiBannerButtonType(final String description) {
        this.description = description;
    }

    /**
     * Does a linear, case-sensitive scan, so null or unknown input returns null; for example,
     * "Accent-Orange" finds nothing.
     */
    public static ApiBannerButtonType findByDescription(String description) {
        return Arrays.stream(ApiBannerButtonType.values())
                .filter(btnType -> StringUtils.equals(btnType.getDescription(), description))
                .findFirst().orElse(null);
    }
}
